/*
 * Stand-in for the host platform's bill show parameter (kd.bos): a form show parameter for one
 * bill of an app, new or by primary key, with its status and tab caption.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    /** App the bill belongs to. */
    private String appId;
    /** Primary key of the bill opened; null for a new one. */
    private Object pkId;
    /** Whether the bill is new or edited. */
    private OperationStatus status;
    /** Tab caption. */
    private String caption;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
