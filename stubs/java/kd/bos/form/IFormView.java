// Stand-in for the host platform's view of an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    Control getRootControl();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    boolean existView(String pageId);

    java.util.List<Object> getActionResult();

    void activate();

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void updateView();

    void setStatus(OperationStatus status);

    void cacheFormShowParameter();

    <T> T getService(Class<T> type);

    void addClientCallBack(String name);

    /** A client callback after a delay (the stand-in's come back after the step). */
    default void addClientCallBack(String name, int milliseconds) {
        addClientCallBack(name);
    }

    void showMessage(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    /**
     * The milliseconds are dropped here and the plain success notification is shown, whereas the
     * platform's overload keeps the notification up for that many milliseconds.
     */
    default void showSuccessNotification(String message, Integer milliseconds) {
        showSuccessNotification(message);
    }

    /** An error dialog: its message and its title. */
    default void showErrMessage(String message, String title) {
        kd.bos.standin.Out.print(this, "error: " + title + " " + message);
    }

    /** A message box: its title and message. */
    default void showMessage(String title, String message, MessageTypes type) {
        kd.bos.standin.Out.print(this, "message: " + title + " " + message);
    }

    void showTipNotification(String message, Integer milliseconds);

    void showFieldTip(FieldTip fieldTip);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    kd.bos.entity.operate.result.OperationResult invokeOperation(String opKey);

    void download(String url);

    void openUrl(String url);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames, String customValue);

    void showLoading(kd.bos.dataentity.entity.LocaleString text, int delay);

    void hideLoading();

    void executeClientCommand(String command, Object... args);

    /** The view finds these controls by their keys from now on (e.g. editors a plug-in made for fields it added). */
    void createControlIndex(java.util.List<Control> controls);
}
