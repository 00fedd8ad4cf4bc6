/*
 * Stand-in for the host platform: the view of an open form.
 */
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showErrorNotification(String message, Integer duration, String detail);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration, String detail);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void updateView();
}
