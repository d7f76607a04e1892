/*
 * Stand-in for the host platform's form control (kd.bos): a keyed control on a view; it is
 * invisible once the view hides its key.
 */
package kd.bos.form.control;

import kd.bos.form.FormView;

public class Control {

    private final String key;
    private FormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public FormView getView() {
        return view;
    }

    /** Called by the view the control is added to. */
    public void setView(FormView view) {
        this.view = view;
    }

    public boolean isInvisible() {
        return view != null && !view.isVisible(key);
    }
}
