/*
 * Makes the user acknowledge a disclaimer before a workflow task submit goes ahead on certain
 * bills. On a before-submit event, it looks for an existing "know" record for the bill's
 * disclaimer and the current user. If there is none, it cancels the submit and opens a modal
 * disclaimer form chosen by the bill entity name. When that form returns data, it saves a record
 * in fcs_disclaimer_record. It then sets a page-cache flag and fires the submit callback event
 * again with doSubmitTask on. While the flag is true, later before-submit events on this page
 * return at once.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

public class DisclaimerWorkFlowShowFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(DisclaimerWorkFlowShowFormPlugin.class);
    /**
     * A page-cache key whose value "true" means the disclaimer was confirmed on this page. Only
     * closedCallBack sets it.
     */
    private final String PAGECACHEKEY_CALLBACK = "DisclaimerWorkFlowShowFormPlugin_PageKey";
    public static final String DISCLAIMER = "disclaimer";
    public static final String HEAD_ID = "id";
    public static final String TYPE = "type";
    public static final String FCS_DISCLAIMER_RECORD = "fcs_disclaimer_record";
    public static final String OPKEY = "opkey";
    public static final String BILLID = "billid";
    public static final String DISCLAIMER_CONFIRM_BACK = "DISCLAIMER_CONFIRM_BACK";
    public static final String BILLENTITY = "billentity";
    public static final String SIGNTIME = "signtime";
    public static final String CREATER = "creater";
    public static final String CREATETIME = "createtime";


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 继承自统一工作流
        if (e instanceof BeforeSubmitCustomEventArgs) {
            // Any value other than "true", including a missing one, leads on to the disclaimer
            // check.
            String result = getPageCache().get(PAGECACHEKEY_CALLBACK);
            if (Boolean.parseBoolean(result)) {
                return;
            }
            BeforeSubmitCustomEventArgs be = (BeforeSubmitCustomEventArgs) e;
            // 获取业务标识。
            String bizIdentifyKey = getPageCache().get("bizIdentifyKey");
            logger.info("业务标识-bizIdentifyKey:" + bizIdentifyKey);
            // Only pages whose cached bizIdentifyKey is NEED_DISCLAIMER_CONFIRM_FORM are checked.
            // Every other submit is left untouched.
            if ("NEED_DISCLAIMER_CONFIRM_FORM".equals(bizIdentifyKey)) {
                String pageId = getPageCache().get("billPageId");
                // The bill page is found through the billPageId in the page cache. It is read
                // without its plugins, and only its model data is used.
                IFormView billPageView = getView().getViewNoPlugin(pageId);
                IDataModel billPageModel = billPageView.getModel();
                // 获取业务单据id
                Long pkValue = (Long) billPageModel.getDataEntity().getPkValue();
                DynamicObject disclaimer = billPageModel.getDataEntity().getDynamicObject(DISCLAIMER);
                // The lookup filters on disclaimer id, type "know" and the current user, but not
                // on the bill id. Once a user has acknowledged a disclaimer, any bill that uses
                // the same disclaimer passes without the form.
                QFilter recordFilter = new QFilter(DISCLAIMER, "=", disclaimer.getLong(HEAD_ID));
                recordFilter.and(TYPE, "=", "know");
                recordFilter.and(CREATER, "=", RequestContext.get().getCurrUserId());
                boolean exists = QueryServiceHelper.exists(FCS_DISCLAIMER_RECORD, recordFilter.toArray());
                if (!exists) {
                    String name = billPageModel.getDataEntity().getDynamicObjectType().getName();
                    // 阻断平台提交
                    be.setCancel(true);
                    FormShowParameter showParameter = new FormShowParameter();
                    // The form id comes from the bill entity name. The opkey "audit" and the bill
                    // id are passed as custom parameters, and the close callback id routes the
                    // result back to closedCallBack.
                    showParameter.setFormId(getShowFormId(name));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParam(OPKEY,"audit");
                    showParameter.setCustomParam(BILLID, String.valueOf(pkValue));
                    showParameter.setCloseCallBack(new CloseCallBack(this, DISCLAIMER_CONFIRM_BACK));
                    getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 根据当期单据动态获取表单id,后续如果有新增表单,在此配置
     *
     * @param name 业务单据标识
     */
    private String getShowFormId(String name) {
        // Returns an empty string for any entity name not in the switch. A new bill type needs a
        // case here to get a disclaimer form.
        String formId = "";
        switch (name) {
            case "fcs_sensitiveparam_change":
                formId = "fcs_param_disclaimer";
                break;
            case "bei_paybillupdatestatus":
                formId = "bei_updatestat_disclaimer";
                break;
            case "fcs_suspectconfrmbill":
                formId = "fcs_susconfrim_disclaimer";
                break;
            case "fcs_suspectset_chgbill":
                formId = "fcs_suspectchg_disclaimer";
                break;
            default:
                break;
        }
        return formId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (null == e) {
            return;
        }
        String callBackId = e.getActionId();
        // Null return data means the form closed without confirming. In that case no record is
        // saved and the submit stays cancelled.
        if (DISCLAIMER_CONFIRM_BACK.equals(callBackId)) {
            Object returnData = e.getReturnData();
            if (null != returnData) {
                // 创建免责记录
                creatDisclaimerRecord(returnData);
                // 重新触发工作流
                BeforeSubmitCustomEventArgsClosedCallBack args = new BeforeSubmitCustomEventArgsClosedCallBack(getView(), null, null, null);
                args.setDoSubmitTask(true);
                // The flag is set before the event is fired, so a before-submit check triggered on
                // this page afterwards returns at once instead of opening the form again.
                getPageCache().put(PAGECACHEKEY_CALLBACK, "true");
                FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
                proxy.fireCustomEvent(args);
            }
        }
    }

    /**
     * 创建免责声明记录
     *
     * @param returnData 免责声明表单返回数据
     */
    private void creatDisclaimerRecord(Object returnData) {
        // The return data must be a map whose disclaimer entry is a numeric string. Long.parseLong
        // throws NumberFormatException for anything else, and nothing is saved then.
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        String disclaimerId = (String) returnMap.get(DISCLAIMER);
        DynamicObject disclaimerRecord = BusinessDataServiceHelper.newDynamicObject(FCS_DISCLAIMER_RECORD);
        // 获取当前单据view
        String pageId = getPageCache().get("billPageId");
        IFormView billPageView = getView().getViewNoPlugin(pageId);
        IDataModel billPageModel = billPageView.getModel();
        // 获取业务单据id
        Long pkValue = (Long) billPageModel.getDataEntity().getPkValue();
        // 获取当前业务单据名称
        String name = billPageModel.getDataEntity().getDynamicObjectType().getName();
        // The record stores the disclaimer, the bill id, the entity name, type "know" and the
        // current user, which the customEvent lookup filters on. The sign time and create time
        // each take the current time.
        disclaimerRecord.set(DISCLAIMER, Long.parseLong(disclaimerId));
        disclaimerRecord.set(BILLID, pkValue);
        disclaimerRecord.set(BILLENTITY, name);
        disclaimerRecord.set(TYPE, "know");
        disclaimerRecord.set(SIGNTIME, new Date());
        disclaimerRecord.set(CREATER, RequestContext.get().getCurrUserId());
        disclaimerRecord.set(CREATETIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{disclaimerRecord});
    }

}
