// Stand-in for the host platform: runs an operation as the host does: plug-ins, validators, the operation's work, in order.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.BizRule;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Journal;
import kd.bos.standin.LifecycleFacades;
import kd.bos.standin.Scenario;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        DynamicObject[] data = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityNumber));
        return executeOperate(operationKey, entityNumber, data, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        Journal.add("operation", entityNumber + "." + operationKey + " on " + dataEntities.length + " entities");
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        JSONObject reg = Scenario.section("operations").getJSONObject(entityNumber + "." + operationKey);
        reg = reg == null ? new JSONObject() : reg;
        String type = reg.getString("type") == null ? operationKey : reg.getString("type");

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (JSONObject p : list(reg.getJSONArray("plugins"))) {
            AbstractOperationServicePlugIn plugin = newInstance(p.getString("class"));
            plugin.initialize(entityNumber, operationKey, opt, result);
            if (plugin instanceof AbstractOpBizRuleAction) {
                ((AbstractOpBizRuleAction) plugin).setBizRule(new BizRule(p.getString("parameter")));
                Map<String, Object> operateMeta = new HashMap<>();
                operateMeta.put("key", operationKey);
                Object name = reg.get("name") instanceof Map ? reg.get("name") : reg.getString("name") == null ? operationKey : reg.getString("name");
                operateMeta.put("name", name instanceof Map ? name : Collections.singletonMap(Lang.get().toString(), name));
                ((AbstractOpBizRuleAction) plugin).setOperation(EntityMetadataCache.getDataEntityType(entityNumber), operateMeta);
            }
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        List<AbstractValidator> validators = new ArrayList<>();
        List<String> validatorKeys = new ArrayList<>();
        List<Map<String, Object>> validations = new ArrayList<>();
        for (JSONObject v : list(reg.getJSONArray("validators"))) {
            validators.add(newInstance(v.getString("class")));
            validatorKeys.add(v.getString("entityKey") == null ? entityNumber : v.getString("entityKey"));
            Map<String, Object> validation = new HashMap<>();
            validation.put("parameter", v.getString("parameter"));
            validations.add(validation);
        }
        plugins.forEach(p -> p.onAddValidators(new AddValidatorsEventArgs(validators, dataEntities)));

        Set<Integer> failed = new HashSet<>();
        for (int i = 0; i < validators.size(); i++) {
            AbstractValidator validator = validators.get(i);
            String key = i < validatorKeys.size() ? validatorKeys.get(i) : entityNumber;
            validator.initialize(entityNumber, operationKey, type, i < validations.size() ? validations.get(i) : new HashMap<>(),
                    new ValidateContext(entityNumber), extended(dataEntities, key, failed));
            validator.setOption(opt);
            validator.preparePropertys();
            validator.validate();
            validator.getMessages().forEach(result::addErrorInfo);
            failed.addAll(validator.getFailedIndexes());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        if (data.length == 0) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, data);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        data = before.getDataEntities();
        // The operation's own work runs in a transaction: a failure rolls back what it wrote.
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data));
                }
                LifecycleFacades.beforeExecuteOperate(type, data);
                if ("delete".equals(type)) {
                    Object[] pks = new Object[data.length];
                    for (int i = 0; i < data.length; i++) {
                        pks[i] = data[i].getPkValue();
                    }
                    DeleteServiceHelper.delete(entityNumber, pks);
                } else {
                    SaveServiceHelper.save(data);
                }
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.rollbackOperation(new RollbackOperationArgs(operationKey, data));
                }
                result.addErrorInfo(new OperateInfo(operationKey, e.getMessage(), null));
                return result;
            }
        }
        for (DynamicObject d : data) {
            result.getSuccessPkIds().add(d.getPkValue());
            if (d.getDataEntityType().getProperties().containsKey("billno")) {
                result.getBillNos().put(d.getPkValue(), d.getString("billno"));
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data));
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        plugins.forEach(p -> p.onReturnOperation(ret));
        return result;
    }

    /** The data entities a validator sees: the bills, or the rows of the entry its key names. */
    private static ExtendedDataEntity[] extended(DynamicObject[] bills, String key, Set<Integer> failed) {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (failed.contains(i)) {
                continue;
            }
            DynamicObject bill = bills[i];
            if (bill.getDataEntityType().getProperties().containsKey(key)
                    && bill.get(key) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(key);
                for (int r = 0; r < rows.size(); r++) {
                    list.add(new ExtendedDataEntity(rows.get(r), i, r, bill.getPkValue()));
                }
            } else {
                list.add(new ExtendedDataEntity(bill, i, 0, bill.getPkValue()));
            }
        }
        return list.toArray(new ExtendedDataEntity[0]);
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                out.add(array.getJSONObject(i));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
