/*
 * Stand-in for the host platform: the view of one open form. It records and prints what it is
 * told (notifications, visibility, forms shown, updates) and holds the controls whose content the
 * host sets. close() plays the host closing a shown form with its return data.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;

public class HostView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Object> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    public HostView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void setControl(String key, Object control) {
        controls.put(key, control);
    }

    /** Visibility last set for the key, or null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** Each notification as "error: text", "tip: text" or "success: text". */
    public List<String> getNotifications() {
        return notifications;
    }

    /** Forms shown and not closed yet, the latest last. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /**
     * Closes a shown form and calls back its plugin with the return data.
     */
    public void close(FormShowParameter parameter, Object returnData) {
        shownForms.remove(parameter);
        print("close " + parameter.getFormId() + " -> " + returnData);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        print("show form " + parameter.getFormId() + " \"" + parameter.getCaption() + "\"");
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showErrorNotification(String message, Integer duration, String detail) {
        showErrorNotification(message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer duration, String detail) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        print("visible " + value + " " + String.join(",", keys));
    }

    @Override
    public void updateView() {
        print("update view");
    }

    private void notify(String kind, String message) {
        notifications.add(kind + ": " + message);
        print(kind + ": " + message);
    }

    private void print(String line) {
        System.out.println("[view] " + line);
    }
}
