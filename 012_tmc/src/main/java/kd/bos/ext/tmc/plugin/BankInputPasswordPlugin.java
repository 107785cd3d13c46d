/*
 * Asks for a payment password before configured form operations on bills and bill lists.
 * beforeDoOperation cancels a matching operation and opens the password form. closedCallBack
 * re-runs it with the option restored from the page cache and marked as validated, so the second
 * pass is not stopped again. It also shows the outcome of setting, resetting or changing the
 * password. Which operations are covered comes from cas_showppwdconfig rows. Whether the check
 * applies at all comes from the fi.cas.pass.ca switch in cas_extend_config.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.BankPasswordHelper;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BankInputPasswordPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 当前操作的source
        FormOperate operate = (FormOperate) args.getSource();
        OperateOption option = operate.getOption();
        String operateKey = operate.getOperateKey();
        IFormView view = this.getView();
        String entityName;
        // On a bill form the entity comes from the data model. Any other view is treated as a list
        // and read from its billlistap list control.
        if (view instanceof BillView) {
            entityName = view.getModel().getDataEntityType().getName();
        } else {
            BillList billList = view.getControl("billlistap");
            entityName = billList.getEntityId();
        }

        // 构造单据编码和控制操作的映射关系，若有多个操作以英文逗号分隔
        Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("cas_showppwdconfig", new QFilter[0]);
        // Config rows are grouped by bill type number, and their opkeys are joined with commas.
        // For example, rows (bill X, "submit") and (bill X, "pay") give X -> "submit,pay". A
        // single row whose value is "submit,pay" gives the same string.
        Map<String, String> data = config.values().stream().collect(Collectors.groupingBy(s -> s.getString("billtype.number"), Collectors.mapping(s -> s.getString("opkey"), Collectors.joining(","))));
        // contains on the joined string only finds substrings. The split set below needs an exact
        // key, so "submit" matches "submit,pay" but not "unsubmit". isValidated, which
        // closedCallBack sets, lets the re-invoked operation through.
        if (isNeedPassword() && !option.containsVariable("isValidated") && data.containsKey(entityName) && data.get(entityName).contains(operateKey)) {
            // 单据类型编码 -> 操作key映射
            Set<String> opKeys = Arrays.stream(data.get(entityName).split(",")).collect(Collectors.toSet());

            // 若操作key含有在映射中
            if (opKeys.contains(operateKey)) {
                // 取消该次操作
                args.setCancel(true);
                // 弹出密码框
                BankPasswordHelper.checkBankPwd(null, this, this.getView(), operateKey, option);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals(evt.getActionId(), "KEY_PWD_CALLBACK")) {
            Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
            // The random index and the real opkey are read from this plugin's own page cache,
            // where the password helper stored them. The returned randomIdx must match before the
            // operation is repeated.
            String randomIdx = this.getView().getPageCache().get("randomIdx");
            String opkey = this.getView().getPageCache().get("realopkey");
            if (data != null && "1".equals(data.get("loginpass")) && randomIdx.equals(data.get("randomIdx"))) {
                //重取Option
                OperateOption option;
                // The option taken when the operation was cancelled is rebuilt from its Base64
                // form in the page cache, so that its variables carry over. If nothing was cached,
                // a new option is used.
                if (EmptyUtil.isEmpty(this.getView().getPageCache().get("oldoption"))) {
                    option = OperateOption.create();
                } else {
                    option = (OperateOption) SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("oldoption"));
                }
                // Both markers are set: isValidated skips the check in beforeDoOperation, and
                // isCheckPassCA skips the one in CommitToBe.beforeInvokeOperation if that
                // operation runs.
                option.setVariableValue("isCheckPassCA", "isCheckPassCA");
                // 本次操作已经成功验证密码
                option.setVariableValue("isValidated", "1");
                // 调用操作
                this.getView().invokeOperation(opkey, option);
            }
        } else if (StringUtils.equals(evt.getActionId(), "KEY_NEWPWD_CALLBACK")) {
            Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
            if (data != null && "1".equals(data.get("initpass"))) {
                this.getView().showSuccessNotification(ResManager.loadKDString("设置密码成功。", "CommitToBe_1", "bos-ext-tmc", new Object[0]), 2000);
            }
        } else if (StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK") || StringUtils.equals(evt.getActionId(), "KEY_UPDATEPWD_CALLBACK")) {
            Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
            // Only a resetsuccess value of "1" counts as success. The message depends on which
            // action id closed the form, and the user is then sent to the entry form to type the
            // new password.
            if (data != null && "1".equals(data.get("resetsuccess"))) {
                String mesage = StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK") ? ResManager.loadKDString("密码重置成功。", "CommitToBe_6", "bos-ext-tmc", new Object[0]) : ResManager.loadKDString("密码修改成功。", "CommitToBe_7", "bos-ext-tmc", new Object[0]);

                evt.getView().showSuccessNotification(mesage, 2000);
                //跳转至输入框
                BankPasswordHelper.showPwdForm(BankInputPasswordPlugin.class.getName(), "cas_bankinputpwd", evt.getView());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Yes on the "updatePwd" prompt opens the change-password form. No goes straight to
        // password entry, and other results are ignored.
        if ("updatePwd".equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                //跳转至修改登录密码表单
                BankPasswordHelper.showPwdForm(BankInputPasswordPlugin.class.getName(), "cas_bankupdatepwd", this.getView());
            } else if (MessageBoxResult.No.equals(result)) {
                //跳转至密码输入框
                BankPasswordHelper.showPwdForm(BankInputPasswordPlugin.class.getName(), "cas_bankinputpwd", this.getView());
            }
        }
    }

    protected Boolean isNeedPassword() {
        // Unlike CommitToBe, no per-operation flag is used. The only switch is the fi.cas.pass.ca
        // row, and the answer is true only when its configvalue is the string "true".
        Boolean isNeedPassWord = Boolean.FALSE;// 是否弹出输入密码框根据数据中心配置为准
        QFilter payWriteNumber = new QFilter("number", "=", "fi.cas.pass.ca");
        DynamicObject payWriteConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{payWriteNumber});
        if (payWriteConfig != null && "true".equals(payWriteConfig.getString("configvalue"))) {// 支付密码
            isNeedPassWord = Boolean.TRUE;
        }
        return isNeedPassWord;
    }
}
