/*
 * Stand-in for the host platform's form view (kd.bos). A view is opened for a show parameter
 * (or a form id), gets its page id (random unless setPageId is called), its controls (addControl)
 * and plug-ins (addPlugin). Events are fired by calling the plug-ins' methods. What the view is
 * asked to do is kept for a run to read: field visibility (isVisible), notifications and
 * messages shown (getNotifications), forms shown (getShownForms), data returned to the parent
 * (getReturnedData) and whether it was closed (isClosed). Custom-control data is kept by each
 * CustomControl. Open views are found by page id (getViewNoPlugin) until closed.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {

    private static final Map<String, FormView> OPEN_VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter formShowParameter;
    private final DataModel model;
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final Map<String, Boolean> visible = new ConcurrentHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<Notice> notifications = Collections.synchronizedList(new ArrayList<>());
    private final List<FormShowParameter> shownForms = Collections.synchronizedList(new ArrayList<>());
    private String pageId;
    private PageCache pageCache;
    private Object returnedData;
    private boolean closed;

    public FormView(String formId) {
        this(showParameterOf(formId));
    }

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        this.model = new DataModel(formShowParameter.getFormId());
        setPageId(UUID.randomUUID().toString().replace("-", ""));
    }

    private static FormShowParameter showParameterOf(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /** A message the view was asked to show: its kind (tip, error, success, errMessage, confirm) and text. */
    public static class Notice {
        private final String type;
        private final String text;

        public Notice(String type, String text) {
            this.type = type;
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return type + ": " + text;
        }
    }

    public synchronized void setPageId(String pageId) {
        if (this.pageId != null) {
            OPEN_VIEWS.remove(this.pageId, this);
        }
        this.pageId = pageId;
        this.pageCache = new PageCache(pageId);
        OPEN_VIEWS.put(pageId, this);
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public <T extends Control> T addControl(T control) {
        control.setView(this);
        controls.put(control.getKey(), control);
        return control;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** Only the page cache is served. */
    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(pageCache) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : OPEN_VIEWS.get(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, Boolean.TRUE.equals(visible));
        }
    }

    /** Fields and controls are visible until hidden. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new Notice("tip", message));
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new Notice("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new Notice("success", message));
    }

    @Override
    public void showErrMessage(String message, String title) {
        notifications.add(new Notice("errMessage", title + " " + message));
    }

    /**
     * Only the message is recorded. The options and the listener are ignored, and no answer ever
     * comes back, unlike the platform, which calls the listener's plug-in when the user answers
     * the box.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        notifications.add(new Notice("confirm", message));
    }

    public List<Notice> getNotifications() {
        return notifications;
    }

    /**
     * Only records the parameter for a run to read. No form is opened, unlike the platform, which
     * shows the form to the user.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedData = data;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    /**
     * Only marks the view closed and drops its page id from the open views. No close callback runs
     * here, whereas the platform tells the plug-in named in this view's CloseCallBack when the
     * view closes.
     */
    @Override
    public void close() {
        closed = true;
        OPEN_VIEWS.remove(pageId, this);
    }

    public boolean isClosed() {
        return closed;
    }
}
