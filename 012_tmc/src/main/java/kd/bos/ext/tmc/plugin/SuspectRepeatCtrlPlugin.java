/*
 * Guards bill operations against suspected duplicate records, on both a single-bill view and a
 * list view. beforeDoOperation reads the rule status carried in the operation option and looks up
 * the enabled suspect-repeat settings for the entity. For warning-type operations it shows a tip;
 * for landing-type operations it hands the selected ids to showConfirmForm, which cancels or trims
 * the operation and opens a confirmation form. The operation variables and updated status are kept
 * in the page cache, so closedCallBack can rebuild an option and re-invoke the same operation
 * after the user confirms, with isCheck set so the landing check is skipped.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.tmc.bizrule.entity.OpBizRuleExecStatus;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SuspectRepeatCtrlPlugin extends AbstractFormPlugin {
    /**
     * Matched against the operation type, not the operation key; any other type leaves the
     * operation untouched.
     */
    private static final List<String> opTypeList = Arrays.asList("submit","audit","donothing","committobe", "push","pushandsave");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!(source instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate op = (AbstractOperate) source;
        OperateOption option = op.getOption();
        if(!opTypeList.contains(op.getType())){
            return;
        }
        // The status travels between plugins as JSON in the option variables; when it is absent, a
        // fresh status object decides through needCheckSuspectRepeat whether to go on.
        String opStatus = option.getVariableValue("opBizRuleExecStatus", null);
        OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus) ? SerializationUtils.fromJsonString(opStatus, OpBizRuleExecStatus.class) : new OpBizRuleExecStatus();
        if(!ruleExecStatus.needCheckSuspectRepeat()){
            return;
        }
        IFormView view = this.getView();
        List<Long> selId = new ArrayList<>(16);
        String entityName;
        // A bill view contributes only its own id, while a list contributes every selected row's
        // primary key from the billlistap control.
        if(view instanceof BillView){
            entityName = view.getModel().getDataEntityType().getName();
            selId.add((Long) this.getModel().getDataEntity().getLong("id"));
        }else{
            BillList billList = (BillList)view.getControl("billlistap");
            entityName = billList.getEntityId();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 0) {
                List<Long> collect = selectedRows.stream().map(s->(Long)s.getPrimaryKeyValue()).collect(Collectors.toList());
                selId.addAll(collect);
            }
        }
        // An empty map means no enabled setting targets this entity, so the check is marked
        // successful.
        Map<String, Set<String>> map = getSuspectSetByEntityName(entityName);
        if(!map.isEmpty()){
            String operateKey = op.getOperateKey();
            Set<String> warningOp = map.get("warning");
            // Warning-type operations only show a tip and never cancel the operation.
            if(EmptyUtil.isNoEmpty(warningOp) && warningOp.contains(operateKey)){
                showWarnIngMessage(selId);
            }
            Set<String> landingOp = map.get("landing");
            if(EmptyUtil.isNoEmpty(landingOp) && landingOp.contains(operateKey)){
                String isCheck = op.getOption().getVariables().get("isCheck");
                String isPandaCheck = op.getOption().getVariables().get("isPandaCheck");
                // Either flag skips the confirmation, which is how the re-invoked operation from
                // closedCallBack gets through.
                if((EmptyUtil.isNoEmpty(isPandaCheck) && "false".equals(isPandaCheck))  || "true".equals(isCheck)){
                    //isPandaCheck 为 false 或 isCheck 为 true 时，不走重复记录校验
                }else {
                    Map<String, String> variables = op.getOption().getVariables();
                    // Cached because closedCallBack builds a new option and copies these variables
                    // into it.
                    this.getView().getPageCache().put("opvariables",SerializationUtils.toJsonString(variables));
                    showConfirmForm(operateKey, args, selId);
                    // Must follow showConfirmForm, because the flag depends on whether it
                    // cancelled the operation: cancelled gives FLAG_HANDING, otherwise
                    // FLAG_SUCCESS.
                    ruleExecStatus.setSuspectRepeatCheck(args.isCancel() ? OpBizRuleExecStatus.FLAG_HANDING : OpBizRuleExecStatus.FLAG_SUCCESS);
                    this.getView().getPageCache().put("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
                }
            }
        }else{
            ruleExecStatus.setSuspectRepeatCheck(OpBizRuleExecStatus.FLAG_SUCCESS);
        }
        // Written back on every path that reaches here, so later plugins of the same operation see
        // the updated flag.
        option.setVariableValue("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
    }

    /**
     *   获取疑似规则
     * @param entityName
     */
    private Map<String,Set<String>> getSuspectSetByEntityName(String entityName){
        // Holds the keys landing and warning, both present when any setting is found and both
        // absent otherwise.
        Map<String, Set<String>> returnOp =new HashMap<String,Set<String>>(16);
        QFilter qFilter = new QFilter("ctrltype", "in", Arrays.asList("landing","warning"));
        qFilter.and("destentity.number", "=", entityName);
        qFilter.and("enable","=","1");
        // Only enabled settings of the two control types whose target entity number equals
        // entityName are read.
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache("fcs_suspectset", "checkop,landingop,ctrltype,openmq",
                qFilter.toArray());
        if(!setBills.isEmpty()){
            Set<String> landingSet =new HashSet<String>(16);
            Set<String> warningSet =new HashSet<String>(16);
            for (DynamicObject setBill : setBills.values()) {
                // Any record whose control type is not landing goes to the warning set, which the
                // filter limits to warning.
                if("landing".equals(setBill.getString("ctrltype"))){
                    // The stored list starts with a comma that replaceFirst drops:
                    // ",submit,audit," becomes "submit,audit," and split yields submit and audit,
                    // since trailing empty strings are discarded.
                    landingSet.addAll(Arrays.stream(setBill.getString("landingop").replaceFirst(",","").split(",")).collect(Collectors.toList()));
                }else{
                    warningSet.addAll(Arrays.stream(setBill.getString("checkop").replaceFirst(",","").split(",")).collect(Collectors.toList()));
                }
            }
            returnOp.put("landing",landingSet);
            returnOp.put("warning",warningSet);
        }
        return returnOp;
    }

    /**
     *  显示确认界面
     */
    private void showConfirmForm(String operateKey,BeforeDoOperationEventArgs args,List<Long> selId) {
        // Only unconfirmed landing-type suspect records for the selected bills can block the
        // operation.
        QFilter qFilter = new QFilter("billid", "in", selId);
        qFilter.and("confirm", "=", false);
        qFilter.and("ctrltype", "=", "landing");
        Set<Long> dealId =new HashSet<Long>(16);
        DynamicObject[] bills = BusinessDataServiceHelper.load("fcs_suspectbill", "id,suspectset.landingop,billid,billentity,suspectentry.suspectbillid,suspectentry.suspectbillentity",
                qFilter.toArray());
        if (EmptyUtil.isNoEmpty(bills)) {
            // The helper returns the array used from here on, and the loop below reads that
            // returned array.
            bills=SuspectRepeatHelper.deleteInValidSuspectbill(qFilter,bills);
        }
        for (DynamicObject bill : bills) {
            List<String> collect = Arrays.stream(bill.getString("suspectset.landingop").replaceFirst(",","").split(",")).collect(Collectors.toList());
            // A suspect record blocks this operation only when its setting lists the current
            // operation key among its landing operations.
            if(collect.contains(operateKey)){
                dealId.add(bill.getLong("billid"));
            }
        }
        //存在待确认的疑似重复单据时：开启参数则将其移出本次操作，否则取消操作；随后弹出确认界面
        if (dealId.size() > 0) {
            // With the helper's parameter on, blocked bills are taken out of the operation and the
            // rest go ahead; otherwise the whole operation is cancelled.
            if (SuspectRepeatHelper.suspectPayParamterISTure()) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Rows are matched by primary key against the Long bill ids collected above.
                listSelectedData.removeIf(s->dealId.contains(s.getPrimaryKeyValue()));
                // Cancels when every selected row was blocked; for example, with three selected
                // rows of which all three are blocked, nothing remains to run.
                if(listSelectedData.size() == 0){
                    args.setCancel(true);
                }
                BillList billList = (BillList)this.getControl("billlistap");
                if(billList!=null){
                    billList.refresh();
                }
            } else {
                args.setCancel(true);
            }
            FormOperate source = (FormOperate) args.getSource();
            IFormView view = source.getView();
            // The parent view is found by page id without plugins so that its entity id can be
            // checked.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (parentView != null) {
                // 来自下推转换结果界面
                String entityId = parentView.getEntityId();
                // When the operation comes from the push conversion result page, a cancel message
                // is set asking the user to confirm the suspect records first.
                if ("botp_convertresult".equals(entityId)) {
                    args.setCancelMessage(ResManager.loadKDString("存在疑似重复记录请先确认。", "SuspectRepeatCtrlPlugin_0", "bos-ext-tmc",
                            new Object[0]));
                }

            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getCustomParams().put("billid", dealId);
            parameter.getCustomParams().put("executeOperate",operateKey);
            // bills is non-empty here, because dealId has at least one entry taken from it.
            parameter.getCustomParams().put("billentity",bills[0].getString("billentity"));
            parameter.setStatus(OperationStatus.VIEW);
            String style = ParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(),
                    RequestContext.get().getOrgId(), "suspectconfirmstyle");
            parameter.setFormId("fcs_suspectconfirm_f7");
            parameter.getOpenStyle().setShowType(ShowType.Floating);
            // The application parameter picks the form: detail opens the full confirmation page in
            // a new main tab, and any other value opens the floating form.
            if ("detail".equals(style)) {
                parameter.setFormId("fcs_suspectconfirm");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            }
            // The action id must match the one checked in closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "showConfirmFormCallBack"));
            this.getView().showForm(parameter);
        }
    }


    /**
     *   显示告警提示信息
     * @param selId
     */
    private void showWarnIngMessage(List<Long> selId) {
        // The helper builds the message for these bills from warning-type records; a null result
        // means no tip is shown.
        String warning = SuspectRepeatHelper.getMessageInfo(new HashSet<>(selId), Collections.singletonList("warning"));
        if (warning != null) {
            this.getView().showTipNotification(warning);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equals("showConfirmFormCallBack", evt.getActionId())) {
            Object returnDataObject = evt.getReturnData();
            if (returnDataObject != null) {
                Map<String,Object> returnData = SerializationUtils.fromJsonString(returnDataObject.toString(), Map.class);
                // Only returns that carry the operation to re-run continue, and a close action
                // stops here.
                if(!returnData.containsKey("executeOperate")) {
                    return;
                }
                if ("close".equals(returnData.get("operate"))) {
                    return;
                }
                // A new option is built, because the original operation was cancelled or trimmed
                // in beforeDoOperation.
                OperateOption option= OperateOption.create();
                String opStatus = this.getView().getPageCache().get("opBizRuleExecStatus");
                OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus) ? SerializationUtils.fromJsonString(opStatus, OpBizRuleExecStatus.class) : new OpBizRuleExecStatus();
                ruleExecStatus.setSuspectRepeatCheck(OpBizRuleExecStatus.FLAG_SUCCESS);
                // With isCheck set to true, beforeDoOperation skips the landing confirmation when
                // the operation runs again.
                option.setVariableValue("isCheck","true");
                option.setVariableValue("isStrict","false");
                option.setVariableValue("ishasright","true");
                Map<String, String> variables=SerializationUtils.fromJsonString(this.getView().getPageCache().get("opvariables"),Map.class);
                // The cached variables are copied after the fixed flags, so a cached key of the
                // same name replaces them.
                for (Map.Entry<String, String> entry : variables.entrySet()) {
                    option.setVariableValue(entry.getKey(), entry.getValue());
                }
                String executeOperate = (String) returnData.get("executeOperate");
                List<Long> notConfirmBilllIds = (List<Long>)returnData.get("notConfirmBilllIds");
                IFormView view = this.getView();
                // Set after the copy loop so the successful status replaces any status held in the
                // cached variables.
                option.setVariableValue("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
                if(SuspectRepeatHelper.suspectPayParamterISTure()){
                    List<Long> allSuspectBilllIds = (List<Long>)returnData.get("allSuspectBilllIds");
                    ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
                    // On a list, the selection is replaced by the suspect bill ids returned from
                    // the form before the operation is re-invoked.
                    if(!(view instanceof BillView)){
                        BillList billList = (BillList)this.getControl("billlistap");
                        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                        for (Long SuspectBilllId : allSuspectBilllIds) {
                            ListSelectedRow row = new ListSelectedRow();
                            row.setPrimaryKeyValue(SuspectBilllId);
                            listSelectedRows.add(row);
                        }
                        selectedRows.clear();
                        selectedRows.addAll(listSelectedRows);
                    }
                    // When no suspect bill was confirmed, nothing is re-run; for example, four
                    // suspect ids and four unconfirmed ids return here.
                    if(allSuspectBilllIds.size() == notConfirmBilllIds.size()){
                        return;
                    }
                    // The unconfirmed ids go along with the operation as JSON under
                    // notConfirmBilllIds.
                    option.setVariableValue("notConfirmBilllIds", SerializationUtils.toJsonString(notConfirmBilllIds));
                    this.getView().invokeOperation(executeOperate, option);
                }else{
                    // Without the parameter, unconfirmed ids only matter when there are some;
                    // otherwise the operation is re-run for everything.
                    if (EmptyUtil.isNoEmpty(notConfirmBilllIds)) {
                        Set<Long> allBillIds = new HashSet<>(16);
                        if (view instanceof BillView) {
                            allBillIds.add((Long) this.getModel().getDataEntity().getLong("id"));
                        } else {
                            BillList billList = (BillList) this.getControl("billlistap");
                            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                            if (selectedRows.size() > 0) {
                                Set<Long> collect = selectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toSet());
                                allBillIds.addAll(collect);
                            }
                        }
                        // Compared with the current selection: two selected bills with two
                        // unconfirmed ids return without running, while three selected bills run
                        // with the two ids passed along.
                        if (allBillIds.size() == notConfirmBilllIds.size()) {
                            return;
                        }
                        option.setVariableValue("notConfirmBilllIds", SerializationUtils.toJsonString(notConfirmBilllIds));
                    }
                    this.getView().invokeOperation(executeOperate,option);
                }
                // The list is refreshed after the re-invoked operation when the view has a
                // billlistap control.
                BillList billList = (BillList)this.getControl("billlistap");
                if(billList!=null){
                    billList.refresh();
                }
             }
         }
    }
}
