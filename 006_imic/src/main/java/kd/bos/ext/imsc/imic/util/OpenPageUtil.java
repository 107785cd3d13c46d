package kd.bos.ext.imsc.imic.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens an initialisation item's configuration page.
 */
public class OpenPageUtil {

    private OpenPageUtil() {
    }

    /**
     * Opens map.formnumber in map.view: parametertype "list" opens its list, "bill" the bill, anything else the form;
     * opentype "modal" opens it as a dialog, anything else in a new tab. map.parameter gives the custom parameters (its
     * caption the page's caption), appNumber the app.
     */
    @SuppressWarnings("unchecked")
    public static void openConfigPage(String appId, Map<String, Object> map) {
        IFormView view = (IFormView) map.get("view");
        String formNumber = (String) map.get("formnumber");
        String parameterType = (String) map.get("parametertype");
        FormShowParameter parameter;
        if ("list".equals(parameterType)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(formNumber);
            list.setFormId("bos_list");
            parameter = list;
        } else {
            parameter = "bill".equals(parameterType) ? new BillShowParameter() : new FormShowParameter();
            parameter.setFormId(formNumber);
        }
        String appNumber = (String) map.get("appNumber");
        parameter.setAppId(appNumber == null ? appId : appNumber);
        Map<String, Object> customParams = (Map<String, Object>) map.get("parameter");
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
            parameter.setCaption((String) customParams.get("caption"));
        }
        parameter.getOpenStyle().setShowType("modal".equals(map.get("opentype")) ? ShowType.Modal : ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
