// Stand-in for the host platform: the server side of one operation run; the host's order: plug-ins, validators, the operation's own work in a transaction (callOperation, executeOperate), the after-events.
package kd.bos.service.operation;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.bizrule.BizRule;
import kd.bos.entity.operate.result.OperateErrorInfo;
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
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.lang.Lang;
import kd.bos.service.operation.validate.ValidationService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.LifecycleFacades;
import kd.bos.standin.Scenario;

/**
 * The scenario's "operations" entry {"type", "service": class, "plugins", "validators", "tasks", "parameter"} of
 * "<entity>.<key>" sets up a run. The base service's own work: save stores, delete removes, others store
 * the changed data.
 */
public class EntityOperateService {
    protected MainEntityType billEntityType;
    protected MainEntityType subEntityType;
    protected String operationKey;
    protected Map<String, Object> operateMetaMap = new HashMap<>();
    private JSONArray successIds;
    private OperateOption option = OperateOption.create();
    private OperationResult operationResult = new OperationResult();
    private final OperationContext operationContext = new OperationContext();
    private final List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
    private final List<JSONObject> validatorRegs = new ArrayList<>();
    private final List<IOperationTask> tasks = new ArrayList<>();
    private DynamicObject[] given;
    private boolean loadedByIds = true;
    private List<AbstractValidator> validators = new ArrayList<>();
    private List<String> validatorKeys = new ArrayList<>();
    private List<Map<String, Object>> validations = new ArrayList<>();
    private ValidateContext validateContext;
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private Set<Integer> failed = new HashSet<>();
    private ExtendedDataEntitySet extendDataEntitySet = new ExtendedDataEntitySet();
    private DynamicObject[] successDataEntities = new DynamicObject[0];

    /** The service registered for the entity's operation (this base one when none is), ready to run. */
    public static EntityOperateService create(String entityNumber, String operationKey, OperateOption option) {
        JSONObject reg = Scenario.section("operations").getJSONObject(entityNumber + "." + operationKey);
        // With no scenario entry for "<entity>.<key>", the stub runs the base service with no
        // plug-ins, validators or tasks, and the operation's type and name fall back to the key.
        reg = reg == null ? new JSONObject() : reg;
        EntityOperateService service = reg.getString("service") == null ? new EntityOperateService()
                : newInstance(reg.getString("service"));
        service.initialize(entityNumber, operationKey, option == null ? OperateOption.create() : option, reg);
        return service;
    }

    private void initialize(String entityNumber, String key, OperateOption opt, JSONObject reg) {
        this.billEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        this.subEntityType = billEntityType;
        this.operationKey = key;
        this.option = opt;
        successIds = reg.getJSONArray("successIds");
        operateMetaMap.put("key", key);
        operateMetaMap.put("type", reg.getString("type") == null ? key : reg.getString("type"));
        operateMetaMap.put("name", reg.getString("name") == null ? key : reg.getString("name"));
        operateMetaMap.put("parameter", reg.get("parameter"));
        operationContext.setEntityTypeId(entityNumber);
        operationContext.setOperationKey(key);
        for (JSONObject p : list(reg.getJSONArray("plugins"))) {
            AbstractOperationServicePlugIn plugin = newInstance(p.getString("class"));
            plugin.initialize(entityNumber, key, opt, operationResult);
            plugin.setOperateType((String) operateMetaMap.get("type"));
            if (plugin instanceof AbstractOpBizRuleAction) {
                ((AbstractOpBizRuleAction) plugin).setBizRule(new BizRule(p.getString("parameter")));
                Map<String, Object> operateMeta = new HashMap<>();
                operateMeta.put("key", key);
                operateMeta.put("type", operateMetaMap.get("type"));
                Object name = reg.get("name") instanceof Map ? reg.get("name") : operateMetaMap.get("name");
                operateMeta.put("name", name instanceof Map ? name : Collections.singletonMap(Lang.get().toString(), name));
                plugin.setContext(billEntityType, operateMeta, opt);
            }
            plugins.add(plugin);
        }
        validatorRegs.addAll(list(reg.getJSONArray("validators")));
        JSONArray taskClasses = reg.getJSONArray("tasks");
        for (int i = 0; taskClasses != null && i < taskClasses.size(); i++) {
            tasks.add(newInstance(taskClasses.getString(i)));
        }
    }

    /** Runs on these data entities instead of loading the ids. */
    public OperationResult execute(DynamicObject[] dataEntities) throws Exception {
        given = dataEntities;
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return excute(pks);
    }

    public OperationResult excute(Object[] ids) throws Exception {
        DynamicObject[] dataEntities = given != null ? given : BusinessDataServiceHelper.load(ids, billEntityType);
        // Only bills the operation loads by id (as a list's) need their properties prepared.
        loadedByIds = given == null;
        // Clearing given makes a later excute(ids) on the same service load the bills by id again
        // instead of reusing the entities passed to execute.
        given = null;
        return excute(dataEntities);
    }

    /** The run on loaded data; release() and writeLog() end every run. */
    public OperationResult excute(DynamicObject[] dataEntities) throws Exception {
        OperationResult result = operationResult;
        try {
            return run(dataEntities, result);
        } finally {
            release();
            writeLog(result);
        }
    }

    private OperationResult run(DynamicObject[] dataEntities, OperationResult result) throws Exception {
        String entityNumber = billEntityType.getName();
        initialize(billEntityType, operationKey, dataEntities);
        plugins.forEach(p -> p.initialize(new kd.bos.entity.plugin.args.InitOperationArgs()));
        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        if (loadedByIds) plugins.forEach(p -> p.onPreparePropertys(prepare));

        // The operation's own validators first, then those the service adds, in its order.
        List<AbstractValidator> validators = new ArrayList<>();
        List<String> validatorKeys = new ArrayList<>();
        List<Map<String, Object>> validations = new ArrayList<>();
        for (JSONObject v : validatorRegs) {
            validators.add(newInstance(v.getString("class")));
            validatorKeys.add(v.getString("entityKey") == null ? entityNumber : v.getString("entityKey"));
            Map<String, Object> validation = new HashMap<>();
            validation.put("parameter", v.getString("parameter"));
            validations.add(validation);
        }
        addDefaultValidator(validators);
        for (int i = validatorKeys.size(); i < validators.size(); i++) {
            String key = validators.get(i).getEntityKey();
            validatorKeys.add(key == null ? entityNumber : key);
            validations.add(new HashMap<>());
        }
        plugins.forEach(p -> p.onAddValidators(new AddValidatorsEventArgs(validators, dataEntities)));
        this.validators = validators;
        this.validatorKeys = validatorKeys;
        this.validations = validations;
        this.validateContext = new ValidateContext(entityNumber);
        validateContext.setOperateName((String) operateMetaMap.get("name"));
        setDataEntities(dataEntities);
        validate();
        Set<Integer> failed = this.failed;

        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        // When every bill fails validation, the run ends here with success false, before any
        // plug-in's beforeExecuteOperationTransaction is called.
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
        DynamicObject[] done;
        // The operation's own work runs in a transaction: a failure rolls back what it wrote.
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, data));
                }
                done = callOperation(data);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.rollbackOperation(new RollbackOperationArgs(operationKey, data));
                }
                OperateErrorInfo error = new OperateErrorInfo(e.getMessage(), ErrorLevel.Error, null);
                error.setTitle(operationKey);
                result.addErrorInfo(error);
                return result;
            }
        }
        successDataEntities = done;
        for (DynamicObject d : done) {
            if (!result.getSuccessPkIds().contains(d.getPkValue())) {
                result.getSuccessPkIds().add(d.getPkValue());
            }
            if (d.getDataEntityType().getProperties().containsKey("billno")) {
                result.getBillNos().put(d.getPkValue(), d.getString("billno"));
            }
        }
        // "successIds": what another app's server operation reports as its success ids (objects, as it builds them).
        if (successIds != null && done.length > 0) {
            result.setSuccessPkIds(new ArrayList<>(successIds));
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, data));
        }
        // "tasks": the operation tasks the host runs after the operation, with its result.
        for (IOperationTask task : tasks) {
            task.execute(operationContext, data, result);
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        plugins.forEach(p -> p.onReturnOperation(ret));
        return result;
    }

    /** Fired once the data is loaded, before the plug-ins' events. */
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        this.billEntityType = entityType;
        this.operationKey = operationKey;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    /** The operation's work on the data that passed; returns the data entities done. */
    protected DynamicObject[] callOperation(DynamicObject[] dataEntities) {
        try {
            callOperationTransaction(dataEntities);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return dataEntities;
    }

    /** The operation's work inside its transaction. */
    protected void callOperationTransaction(DynamicObject[] dataEntities) throws Exception {
        executeOperate(dataEntities);
    }

    protected void executeOperate(DynamicObject[] data) {
        String type = (String) operateMetaMap.get("type");
        LifecycleFacades.beforeExecuteOperate(type, data);
        if ("delete".equals(type)) {
            Object[] pks = new Object[data.length];
            for (int i = 0; i < data.length; i++) {
                pks[i] = data[i].getPkValue();
            }
            DeleteServiceHelper.delete(billEntityType.getName(), pks);
        } else {
            SaveServiceHelper.save(data);
        }
    }

    /** The data the validators run on next (the bills, their failures counted afresh). */
    protected void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
        this.failed = new HashSet<>();
        this.extendDataEntitySet = new ExtendedDataEntitySet();
        extendDataEntitySet.AddExtendedDataEntities(billEntityType.getName(),
                java.util.Arrays.asList(extended(dataEntities, billEntityType.getName(), failed)));
    }

    /** Runs the validators through the validation service on the current data. */
    protected void validate() {
        ValidationService service = createValidationService();
        service.getValidators().addAll(validators);
        // The validators of one pass all see its rows; the rows they refuse drop out after it.
        Set<Integer> refused = new HashSet<>();
        service.setRunner((v, c) -> runValidator(v, c, refused));
        service.validate(validateContext);
        failed.addAll(refused);
    }

    protected ValidationService createValidationService() {
        return new ValidationService();
    }

    /** One validator on the rows of the pass; its new messages go into the result, its result into the context. */
    private void runValidator(AbstractValidator validator, ValidateContext context, Set<Integer> refused) {
        int i = validators.indexOf(validator);
        String entityNumber = billEntityType.getName();
        String key = i >= 0 && i < validatorKeys.size() ? validatorKeys.get(i) : entityNumber;
        validator.initialize(entityNumber, operationKey, (String) operateMetaMap.get("type"),
                i >= 0 && i < validations.size() ? validations.get(i) : new HashMap<>(), context,
                extended(dataEntities, key, failed));
        validator.setOperationName((String) operateMetaMap.get("name"));
        validator.setOption(option);
        validator.preparePropertys();
        validator.initialize();
        int known = validator.getMessages().size();
        validator.validate();
        for (OperateErrorInfo info : validator.getMessages().subList(known, validator.getMessages().size())) {
            operationResult.addErrorInfo(info);
            operationResult.getValidateResult().getErrorPkIds().add(info.getPkValue());
        }
        refused.addAll(validator.getFailedIndexes());
        if (!validator.getValidateResult().getAllErrorInfo().isEmpty()
                && !context.getValidateResults().getValidateErrors().contains(validator.getValidateResult())) {
            context.getValidateResults().addValidateError(validator.getOperationName(), validator.getValidateResult());
        }
    }

    public ExtendedDataEntitySet getExtendDataEntitySet() {
        return extendDataEntitySet;
    }

    /** The data entities the operation's work was done on. */
    public DynamicObject[] getSuccessDataEntities() {
        return successDataEntities;
    }

    /** Frees what the run held; called at the end of every run. */
    protected void release() {
    }

    /** The operation log of the run (the base service writes none); called at the end of every run. */
    protected void writeLog(OperationResult opResult) {
    }

    protected kd.bos.log.api.AppLogInfo buildLogInfo(String message, Long orgId) {
        kd.bos.log.api.AppLogInfo info = new kd.bos.log.api.AppLogInfo();
        info.setBizObjID(billEntityType.getName());
        info.setOpName(getOpName());
        info.setOpDescription(message);
        info.setOrgID(orgId);
        return info;
    }

    protected kd.bos.logging.Log getOperateLog() {
        return kd.bos.logging.LogFactory.getLog(getClass());
    }

    protected OperationResult createOperationResult() {
        return new OperationResult();
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperationContext getOperationContext() {
        return operationContext;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    protected String getOpName() {
        return (String) operateMetaMap.get("name");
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
