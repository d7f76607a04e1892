/*
 * Stand-in for the host platform's list show parameter (kd.bos): a form show parameter for a
 * list of bills, with the list's options.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    /** Bill form whose rows are listed. */
    private String billFormId;
    /** Filters of the list. */
    private ListFilterParameter listFilterParameter;
    /** Whether the user's rights are checked. */
    private boolean hasRight;
    /** Whether several rows may be picked. */
    private boolean multiSelect;
    /** Whether approved rows are shown. */
    private boolean showApproved;
    /** Whether the title is shown. */
    private boolean showTitle;
    /** Whether the quick filter is shown. */
    private boolean showQuickFilter;
    /** Whether rows in use are shown. */
    private boolean showUsed;
    /** Whether the list is a look-up (pick) list. */
    private boolean lookUp;
    /** Page mode of the list. */
    private int pageMode;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * Apart from billFormId, the values set here are only stored and no getter reads them back, so
     * in this stub they change nothing, while the platform's list applies them when it is shown.
     */
    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }
}
