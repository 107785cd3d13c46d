// Stand-in for the host platform: a form view as plug-ins and operations see it (model, controls, messages, shown forms, operations).
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();
    FormShowParameter getFormShowParameter();
    String getPageId();
    String getEntityId();
    <T extends Control> T getControl(String key);
    IFormView getParentView();
    IFormView getMainView();
    IFormView getViewNoPlugin(String pageId);
    IPageCache getPageCache();
    void activate();
    void showForm(FormShowParameter parameter);
    void showMessage(String msg);
    void showErrorNotification(String msg);
    void showTipNotification(String msg);
    void showSuccessNotification(String msg);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);
    default void showSuccessNotification(String msg, Integer duration) { showSuccessNotification(msg); }
    void showOperationResult(OperationResult result);
    void showOperationResult(OperationResult result, String operateName);
    void executeClientCommand(String command, Object... args);
    void updateView();
    void updateView(String key);
    OperationResult invokeOperation(String operateKey);
    OperationResult invokeOperation(String operateKey, OperateOption option);
    void returnDataToParent(Object data);
    void close();

    void showMessage(String msg, String msgDesc, MessageTypes type);
    void updateView(String key, int row);
    IFormView getView(String pageId);
    void setEnable(Boolean enable, int row, String... keys);
    <T> T getService(Class<T> type);
    void setVisible(Boolean visible, String... keys);
    void openUrl(String url);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String customValue);
    void updateControlMetadata(String key, Map<String, Object> config);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames);
    void sendFormAction(IFormView view);
    void showTipNotification(String msg, Integer millis);
}
