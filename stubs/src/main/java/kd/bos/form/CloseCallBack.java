/*
 * Stand-in for the host platform's close callback of a shown form (kd.bos): the plug-in class
 * told when the form closes, and the action id it is told with.
 */
package kd.bos.form;

public class CloseCallBack {

    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
