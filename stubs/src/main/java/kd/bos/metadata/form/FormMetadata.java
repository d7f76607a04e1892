/*
 * Stand-in for the host platform's form metadata (kd.bos): a form's number and the layout items
 * of its controls.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {

    /** Form number. */
    private final String key;
    /** Layout items of the form's controls. */
    private final List<ControlAp<?>> items;

    public FormMetadata(String key, List<ControlAp<?>> items) {
        this.key = key;
        this.items = new ArrayList<>(items);
    }

    public String getKey() {
        return key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
