/*
 * Stand-in for the host platform's open style of a shown form (kd.bos).
 */
package kd.bos.form;

public class OpenStyle {

    /** How the form is shown. */
    private ShowType showType;
    /** The form's inline style. */
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
