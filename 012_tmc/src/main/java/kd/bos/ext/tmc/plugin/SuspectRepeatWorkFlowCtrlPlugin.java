/*
 * Holds back a workflow task submission while the bill under review has unconfirmed landing-type
 * suspect duplicate records. customEvent reacts to the before-submit event when the page cache
 * carries the NEED_FCS_CONFIRM_FORM key: it cancels the submission and opens the confirmation
 * form. After the user confirms, closedCallBack sets a page-cache flag and fires a new
 * before-submit event that asks to submit the task. customEvent then finds the flag and lets that
 * event pass.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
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
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

/**
 *    工作流提交前的疑似重复确认控制
 */
public class SuspectRepeatWorkFlowCtrlPlugin  extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(SuspectRepeatWorkFlowCtrlPlugin.class);

    /**
     * Page-cache key for the flag that lets the re-fired submit event through.
     */
    private final String PAGECACHEKEY_CALLBACK = "SuspectRepeatWorkFlowCtrlPlugin_PageKey";
    private final String CALLBACKID = "SuspectRepeatWorkFlowCtrlPlugin_Callback";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (e instanceof BeforeSubmitCustomEventArgs) {
            // The flag is put in the cache by closedCallBack before it fires the event again.
            String result = this.getPageCache().get(PAGECACHEKEY_CALLBACK);
            if(Boolean.parseBoolean(result)){
                return;
            }
            BeforeSubmitCustomEventArgs be = (BeforeSubmitCustomEventArgs)e;
            String bizIdentifyKey = this.getPageCache().get("bizIdentifyKey");
            logger.info("业务标识-bizIdentifyKey:" + bizIdentifyKey);
            if ("NEED_FCS_CONFIRM_FORM".equals(bizIdentifyKey)) {
                String pageId = this.getPageCache().get("billPageId");
                // The bill being approved sits on another page, found by the page id kept in this
                // page's cache.
                IFormView billPageView = this.getView().getViewNoPlugin(pageId);
                IDataModel billPageModel = billPageView.getModel();
                Long pkValue = (Long)billPageModel.getDataEntity().getPkValue();
                // Only unconfirmed landing-type records for this one bill are read; unlike the
                // bill-operation plugin, their landing operations are not checked.
                QFilter qFilter = new QFilter("billid", "=", pkValue);
                qFilter.and("confirm", "=", false);
                qFilter.and("ctrltype", "=", "landing");
                DynamicObject[] suspectBills = BusinessDataServiceHelper.load("fcs_suspectbill", "id,suspectset.landingop,billid,billentity,suspectentry.suspectbillid,suspectentry.suspectbillentity", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(suspectBills)) {
                    suspectBills = SuspectRepeatHelper.deleteInValidSuspectbill(qFilter, suspectBills);
                }
                // Each id equals pkValue because of the filter, so the list can repeat the same
                // id.
                List<Long> dealids = Arrays.stream(suspectBills).map(s ->s.getLong("billid")).collect(Collectors.toList());
                if (dealids.size() > 0) {
                    logger.info("dealids" + dealids);
                    // The submission is cancelled before the form opens, and only a confirm in
                    // closedCallBack brings it back.
                    be.setCancel(true);
                    FormShowParameter parameter = new FormShowParameter();
                    String style = ParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), RequestContext.get().getOrgId(), "suspectconfirmstyle");
                    parameter.setFormId("fcs_suspectconfirm_f7");
                    parameter.getOpenStyle().setShowType(ShowType.Floating);
                    if ("detail".equals(style)) {
                        parameter.setFormId("fcs_suspectconfirm");
                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    }
                    parameter.setCustomParam("billid", dealids);
                    // workflow is passed as the operation to re-run, and this callback does not
                    // read it back.
                    parameter.setCustomParam("executeOperate", "workflow");
                    // suspectBills has at least one element here, because dealids was built from
                    // it.
                    parameter.getCustomParams().put("billentity", suspectBills[0].getString("billentity"));
                    parameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID));
                    this.getView().showForm(parameter);
                }
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (null == e) {
            return;
        }
        String callBackId = e.getActionId();
        if (CALLBACKID.equals(callBackId)) {
            Object returnDataObject = e.getReturnData();
            if (null != returnDataObject) {
                Map<String,Object> returnData = SerializationUtils.fromJsonString(returnDataObject.toString(), Map.class);
                // Closing the form or any return other than confirm leaves the submission
                // cancelled.
                if("confirm".equals(returnData.get("operate"))){
                    BeforeSubmitCustomEventArgsClosedCallBack args = new BeforeSubmitCustomEventArgsClosedCallBack(this.getView(), null, null, null);
                    args.setDoSubmitTask(true);
                    // Must be cached before fireCustomEvent, because the event reaches customEvent
                    // again at once and would otherwise reopen the form.
                    this.getPageCache().put(PAGECACHEKEY_CALLBACK,"true");
                    FormViewPluginProxy proxy =
                            this.getView().getService(FormViewPluginProxy.class);
                    proxy.fireCustomEvent(args);
                }
            }
        }
    }

}
