/*
 * Requests budget for a bill operation and records any warnings on the bills. It loads every bill
 * field, rejects an empty batch when the transaction begins, and hands the bills to doAction from
 * BgControlOpAction with the method name "requestBudget" and the operation key. If the operation
 * rolls back, rollBack is called with "budgetRollBack". After the transaction, a "requestSuccess"
 * notice is sent with the entity name and bill ids. setBillWarningFlag takes a result that is
 * either a HashMap or a ControlResult, pulls out its warning map and writes each item onto the
 * bill as a boolean field.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 预算业务流程 前操作 申请事务
 */
public class BgRequestBudgetOpAction extends AbstractOpBizRuleAction implements BgControlOpAction {

    private static final Log log = LogFactory.getLog(BgRequestBudgetOpAction.class);

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //因为会对单据的字段进行赋值，所以必须加载回全量字段，否则会出现校验错误(赋值会让字段变成脏，然后需要全量值)
        List<String> fields = e.getFieldKeys();
        // The list returned by getFieldKeys is changed in place, so it must be mutable. Every key
        // from billEntityType's field map is appended to it.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //没有单据数据包
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            // Thrown before doAction, so a null or empty batch never reaches the budget request.
            throw new KDBizException(ResManager.loadKDString("单据数据包为空，请检查。",
                    "BgRequestBudgetOpAction_0", "bos-ext-fi"));
        }
        // 调用控制组件申请接口
        this.doAction(e.getDataEntities(), getMethodName(), e.getOperationKey());
    }


    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // The base rollback runs first, then rollBack with "budgetRollBack", which pairs with the
        // "requestBudget" call made in beginOperationTransaction.
        super.rollbackOperation(e);
        //事务执行失败进行回滚
        this.rollBack(e.getDataEntitys(), getRollBackMethod());
    }

    /**
     * Must stay paired with getRollBackMethod: "requestBudget" is applied when the transaction
     * begins and "budgetRollBack" undoes it.
     */
    private String getMethodName() {
        return "requestBudget";
    }

    @Override
    public String getRollBackMethod() {
        return "budgetRollBack";
    }


    @Override
    public void setBillWarningFlag(Object result, DynamicObject bill) {
        //参数不完整
        if (result == null || bill == null) {
            // A missing result or bill leaves the bill unchanged and raises no error.
            return;
        }
        Class<? extends Object> resultClass = result.getClass();
        try {
            //结果集可能是hashmap，也可能是控制组件的ControlResult对象
            String resultClassName = resultClass.getName();
            log.info("has get resultClass name:" + resultClassName);
            // The instanceof test also accepts HashMap subclasses such as LinkedHashMap. Other Map
            // types, such as TreeMap, fail both checks and fall through to the log-only branch.
            if ("java.util.HashMap".equalsIgnoreCase(resultClassName) || result instanceof HashMap) {
                //result为hashmap时，结果集中key值warningResult对应的值为Map<String, Object>则表明存在预警
                @SuppressWarnings("unchecked")
                Map<String, Object> resultMap = (Map<String, Object>) result;
                if (resultMap != null && resultMap.containsKey("warningResult")) {
                    Object warningObj = resultMap.get("warningResult");
                    String warningClassName = warningObj == null ? null : warningObj.getClass().getName();
                    // A null warningObj gives a null class name and fails instanceof, so a present
                    // but null "warningResult" is skipped.
                    if ("java.util.HashMap".equalsIgnoreCase(warningClassName) || warningObj instanceof HashMap) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> warningMap = (Map<String, Object>) warningObj;
                        if (warningMap != null && warningMap.size() > 0) {
                            setBillWarningStatus(warningMap, bill);
                        }
                    }
                }
            } else if ("kd.epm.eb.control.impl.model.ControlResult".equals(resultClassName)) {//返回ControlResult对象时用反射方式读取预警结果
                //反射获取getWarningResult方法
                Method method = resultClass.getMethod("getWarningResult");
                if (method != null) {
                    //使方法接口可访问
                    ReflectionUtils.makeAccessible(method);
                    // Called with no arguments. Unlike the HashMap branch, any Map returned here
                    // is accepted.
                    Object warningObj = method.invoke(result);
                    //后续本地弱校验
                    if (warningObj instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> warningMap = (Map<String, Object>) warningObj;
                        if (warningObj != null && warningMap.size() > 0) {
                            setBillWarningStatus(warningMap, bill);
                        }
                    }
                }
            } else {
                // A result of any other class is only logged, and no warning fields are set.
                log.info("parse class error" + resultClassName);
            }
        } catch (IllegalAccessException ex) {
            // Every reflection failure, and any other exception, including one from bill.set in
            // setBillWarningStatus, becomes a KDBizException whose message is prefixed with the
            // exception type. The operation then fails instead of skipping the warnings.
            throw new KDBizException("IllegalAccessException:" + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            throw new KDBizException("IllegalArgumentException:" + ex.getMessage());
        } catch (InvocationTargetException ex) {
            throw new KDBizException("InvocationTargetException:" + ex.getMessage());
        } catch (NoSuchMethodException ex) {
            throw new KDBizException("NoSuchMethodException:" + ex.getMessage());
        } catch (SecurityException ex) {
            throw new KDBizException("SecurityException:" + ex.getMessage());
        } catch (Exception ex) {
            throw new KDBizException("Exception:" + ex.getMessage());
        }
    }


    /**
     * Each non-null value becomes a boolean stored under its key, so keys must name bill fields.
     * Only "0" or "false" in any letter case give false; anything else gives true. For example,
     * {"w1":"0","w2":1,"w3":"FALSE","w4":null} sets w1=false, w2=true and w3=false, and leaves w4
     * untouched.
     */
    private void setBillWarningStatus(Map<String, Object> warningMap, DynamicObject bill) {
        if (warningMap == null || warningMap.isEmpty() || bill == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : warningMap.entrySet()) {
            String warningKey = entry.getKey();
            Object value = entry.getValue();  //设置单据该预警项标识
            if (value != null) {
                String warningValue = value.toString();
                boolean isWarning = true;
                if (warningValue.equals("0") || warningValue.equalsIgnoreCase("false")) {
                    isWarning = false;
                }
                bill.set(warningKey, isWarning);
                log.info(String.format("get field:[%s] ,value:[%s] ", warningKey, warningValue));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        try {
            // Ids are read as strings into a Set, so duplicates merge. The entity name comes from
            // bills[0], which assumes one entity type per batch. Any exception, including an index
            // error on an empty array, is swallowed by the catch, so the operation result never
            // depends on this notice.
            Set<String> ids = Arrays.stream(bills).map(k -> k.getString("id")).collect(Collectors.toSet());
            //申请成功通知控制组件
            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "requestSuccess", new Object[]{bills[0].getDataEntityType().getName(), ids});
        } catch (Exception ex) {
            //通知失败直接放行
        }
    }
}
