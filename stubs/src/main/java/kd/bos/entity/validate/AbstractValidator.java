// Stand-in for the host platform: the base of validators; the operation pipeline fills it and collects its messages.
package kd.bos.entity.validate;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    /** The number of the entity whose operation this validator checks. */
    protected String entityKey;
    private String operateType;
    private String operateKey;
    private Map<String, Object> validation = new HashMap<>();
    protected ValidateContext validateContext;
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operationName;
    private final Set<String> preparePropertys = new HashSet<>();
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private final Set<Integer> failedIndexes = new HashSet<>();
    private final ValidateResult validateResult = new ValidateResult();
    private OperateOption option = OperateOption.create();

    public abstract void validate();

    /** Fired once the validator is set up, before validate(). */
    public void initialize() {
    }

    public Set<String> preparePropertys() {
        return preparePropertys;
    }

    public void initialize(String entityNumber, String operateKey, String operateType, Map<String, Object> validation,
            ValidateContext context, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityNumber;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.validation = validation;
        this.validateContext = context;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(message, level, dataEntity.getBillPkId());
        info.setTitle(getClass().getSimpleName());
        messages.add(info);
        validateResult.getAllErrorInfo().add(info);
        failedIndexes.add(dataEntity.getDataEntityIndex());
    }

    /** A warning: the message goes into the result, the bill is kept. */
    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo info = new OperateErrorInfo(message, ErrorLevel.Warning, dataEntity.getBillPkId());
        info.setTitle(getClass().getSimpleName());
        messages.add(info);
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /** A message with a title and level; a warning stops the bill as an error does until the user confirms. */
    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo(message, level, dataEntity.getBillPkId());
        info.setTitle(title);
        messages.add(info);
        validateResult.getAllErrorInfo().add(info);
        failedIndexes.add(dataEntity.getDataEntityIndex());
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** The name the operation gave this validator, else the operation's key. */
    public String getOperationName() {
        return operationName != null ? operationName : operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    /** The indexes of the bills this validator refused. */
    public Set<Integer> getFailedIndexes() {
        return failedIndexes;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
