/*
 * Stand-in for the host platform's inline style of a shown form (kd.bos).
 */
package kd.bos.form;

public class StyleCss {

    /** CSS width, e.g. "960px". */
    private String width;
    /** CSS height, e.g. "99%". */
    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
