/*
 * Stand-in for the host platform's tab container (kd.bos): its pages and the current one.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private final List<Control> items = new ArrayList<>();
    private String currentTab;

    public Tab(String key, List<Control> items) {
        super(key);
        this.items.addAll(items);
        this.currentTab = items.isEmpty() ? null : items.get(0).getKey();
    }

    public List<Control> getItems() {
        return items;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
