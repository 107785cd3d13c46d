/*
 * Checks the current user's stored bank password and opens the matching modal form: set a password
 * when none exists, change it when it has expired, or enter it before continuing. Expiry and
 * reminder rules come from the "bei" application parameters of the root organization and apply
 * only when the password table has an effective-date column. Before a form or confirm dialog is
 * shown, the operation key and serialized option are stored in the page cache. showPwdForm picks a
 * close-callback id from the form id and passes a time-based marker to both the form and the page
 * cache.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.tmc.operate.CommitToBe;
import kd.bos.ext.tmc.plugin.BankInputPasswordPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BankPasswordHelper {
    /**
     * 检验银行密码<br>
     * 根据实际情况(密码是否存在、密码是否过期等)展示对应的密码操作界面<br>
     *
     * @param operate       当前操作，为null时以BankInputPasswordPlugin作为回调类并以界面插件监听确认框;
     * @param formPlugin    当前界面插件，operate为null时用于监听确认框;
     * @param view          当前界面;
     * @param operateKey    需要重新执行的操作key;
     * @param option        参数
     */
    public static void checkBankPwd(AbstractOperate operate,
                                    IFormPlugin formPlugin,
                                    IFormView view,
                                    String operateKey,
                                    OperateOption option){
        // Chooses the close-callback class: CommitToBe when an operation is supplied,
        // BankInputPasswordPlugin otherwise.
        final String className = operate != null ? CommitToBe.class.getName() : BankInputPasswordPlugin.class.getName();
        Long userPK = RequestContext.get().getCurrUserId();

        QFilter[] qFilters = new QFilter[1];
        QFilter qFilter = new QFilter("user", "=", userPK);
        qFilters[0] = qFilter;

        // 检测表字段是否存在
        MainEntityType type = EntityMetadataCache.getDataEntityType("cas_banketppwd");
        // The effective-date column is optional in the metadata; without it no expiry check runs
        // and the flow goes straight to password entry.
        final boolean containDate = type.getProperties().containsKey("psweffectivedate");
        // 获取银行密码信息
        final String selectField = containDate ? "id,user,password,psweffectivedate" : "id,user,password";
        DynamicObjectCollection bankPassword = QueryServiceHelper.query("cas_banketppwd", selectField, qFilters);
        // With no row for the user, the user is sent to set a password and nothing is cached for
        // re-running the operation.
        if (bankPassword == null || bankPassword.isEmpty()) {//未设置银行密码，直接引导设置新密码
            showPwdForm(className, "cas_bankpwdsetting", view);
        } else {
            boolean checkPass = true;
            // Parameters are read at the root organization, so the expiry policy is the same for
            // every organization.
            String appId = AppMetadataCache.getAppInfo("bei").getId();
            //获取参数并转换成 Map形式
            Map<String,Object> params= SystemParamServiceHelper.loadAppParameterFromCache(
                    new AppParam(appId,"08", OrgUnitServiceHelper.getRootOrgId(),0L));
            boolean bei017= (boolean)params.getOrDefault("bei017",false);//密码过期策略

            if(containDate && bei017){
                int bei023= (int)params.getOrDefault("bei023",90);// 密码有效期 (单位天)
                // Only the first row returned for the user is checked.
                Date pswEffectiveDate = bankPassword.get(0).getDate("psweffectivedate");
                if(bei023>0 && pswEffectiveDate!=null){
                    // Integer division drops partial days; a password set 89 days and 23 hours ago
                    // counts as 89 days.
                    long days =(new Date().getTime() - pswEffectiveDate.getTime())/(1000*60*60*24);
                    // With bei023 = 90, a password 90 or more days old is expired; the operation
                    // is held and the change-password form opens.
                    if(days >= bei023){
                        view.showTipNotification(ResManager.loadKDString("密码已过期，请修改密码，密码控制策略参数位于【基础服务云】-【公共设置】-【银企互联】-“启用银企密码控制策略”。", "CommitToBe_2", "bos-ext-tmc"));
                        view.getPageCache().put("realopkey", operateKey);
                        view.getPageCache().put("oldoption", SerializationUtils.serializeToBase64(option));
                        showPwdForm(className, "cas_bankupdatepwd", view);
                        checkPass = false;
                    }else {
                        int bei024= (int)params.getOrDefault("bei024",7);// 密码到期提醒 (单位天)
                        if(bei024>0){
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(pswEffectiveDate);
                            // The expiry date is the effective date plus bei023 days, not the
                            // check time plus the remaining days.
                            calendar.add(Calendar.DAY_OF_MONTH, bei023);
                            //密码的到期日期
                            Date expireDate=calendar.getTime();

                            // The +1 rounds a partial remaining day up. If expiry is 4.5 days
                            // away, this gives 4 + 1 = 5; with bei024 = 7, 7 >= 5 shows the
                            // reminder.
                            days =(expireDate.getTime() - new Date().getTime())/(1000*60*60*24)+1;
                            if(bei024>=days){
                                // 6、7 分别对应确认框的是、否按钮
                                Map<Integer, String> btnNameMaps = new HashMap<>(6);
                                btnNameMaps.put(6,ResManager.loadKDString("修改密码", "CommitToBe_4", "bos-ext-tmc"));
                                btnNameMaps.put(7,ResManager.loadKDString("继续提交", "CommitToBe_5", "bos-ext-tmc"));
                                // 密码即将到期，提醒请尽快修改密码
                                ConfirmCallBackListener updatePwdListener;
                                // 无操作时由界面插件监听确认结果
                                if (operate == null) {
                                    // With no operation, the form plugin receives the "updatePwd"
                                    // confirm result.
                                    updatePwdListener = new ConfirmCallBackListener("updatePwd", formPlugin);
                                }else {
                                    updatePwdListener = new ConfirmCallBackListener("updatePwd", operate);
                                }
                                // The dialog takes the place of the password form; checkPass is
                                // cleared so the input form is not also opened.
                                view.showConfirm(ResManager.loadKDString("密码即将于%s天后到期，请尽快修改密码。","CommitToBe_3", "bos-ext-tmc", days ),"",
                                        MessageBoxOptions.YesNo,
                                        ConfirmTypes.Default,
                                        updatePwdListener,
                                        btnNameMaps);
                                view.getPageCache().put("realopkey", operateKey);
                                view.getPageCache().put("oldoption", SerializationUtils.serializeToBase64(option));
                                checkPass = false;
                            }
                        }
                    }
                }
            }

            // Reached when no expiry rule applied, or the password is still valid and outside the
            // reminder window.
            if(checkPass){
                view.getPageCache().put("realopkey", operateKey);
                view.getPageCache().put("oldoption", SerializationUtils.serializeToBase64(option));
                showPwdForm(className, "cas_bankinputpwd", view);
            }
        }
    }

    /**
     * 显示密码操作页面<br>
     *
     * @param callbackClassName 弹框关闭回调类名
     * @param formId            密码操作页面标识
     * @param view              当前界面
     */
    public static void showPwdForm(String callbackClassName, String formId, IFormView view) {
        // An unknown form id leaves the callback id empty, but the form still opens.
        String callbackId = "";
        long currentTimeMillis = System.currentTimeMillis();
        switch (formId) {
            case "cas_bankinputpwd": //输入密码界面
                callbackId = "KEY_PWD_CALLBACK";
                // Only the password-input form stores the marker in the page cache; the other
                // forms receive it only as a custom parameter.
                view.getPageCache().put("randomIdx",String.valueOf(currentTimeMillis));
                break;
            case "cas_bankpwdsetting": //设置密码界面
                callbackId = "KEY_NEWPWD_CALLBACK";
                break;
            case "cas_bankresetpwd": //重置密码界面
                callbackId = "KEY_RESETPWD_CALLBACK";
                break;
            case "cas_bankupdatepwd": //修改密码界面
                callbackId = "KEY_UPDATEPWD_CALLBACK";
                break;
            default:
                break;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        //随机标识，与页面缓存中的randomIdx对应
        parameter.setCustomParam("randomIdx",String.valueOf(currentTimeMillis));

        // The close callback carries both the handler class name and the callback id chosen above.
        CloseCallBack closeCallBack = new CloseCallBack(callbackClassName, callbackId);
        parameter.setCloseCallBack(closeCallBack);

        view.showForm(parameter);
    }
}
