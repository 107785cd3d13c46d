/*
 * Runs the period-close operation for one business app's books. initialize looks up the app's book
 * registration. The default validators share lock lists and an org-by-book-type table of CloseData
 * with this service. Inside the transaction, each book's period is then advanced or its
 * opened-period row is deleted, and for ar and ap a reconciliation snapshot is requested.
 * Validation can be split into a pass before the transaction and a pass inside it; this depends on
 * the registration's validate-before-TX flag and a ClosePeriodContext that the nested
 * ValidationService reads. Afterwards, writeLog records one entry per error and per closed book
 * with its before and after period names, and release frees the mutex and share locks gathered
 * during validation.
 */
package kd.bos.ext.fi.operation.closeperiod;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultCollector;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.ext.fi.operation.closeperiod.validator.AbstractClosePeriodValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.BookInitialize;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodCheckItemValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodLockValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ClosePeriodShareLockValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.DefaultValidatorResultCollector;
import kd.bos.ext.fi.operation.closeperiod.validator.IntellCheckValidator;
import kd.bos.ext.fi.operation.closeperiod.validator.ReachPeriodValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.service.operation.validate.ValidationService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Adds close-period steps to the generic entity operation; initialize must run first, because
 * preparePropertys, addDefaultValidator and every later step read bookRegisterInfo and its
 * accessor.
 */
public class ClosePeriodService extends EntityOperateService {
    private static final Log LOG = LogFactory.getLog(ClosePeriodService.class);

    /**
     * Registration of the app whose books are closed: it supplies the field names, the close
     * entity and operation key, and the validate-before-TX flag; it is set once per initialize.
     */
    private BookRegisterInfo bookRegisterInfo;

    /**
     * Reads the org id and book type id off a book through the registration's field names; these
     * two ids are the keys into closeDataTable.
     */
    private BookRegisterInfoAccessor bookRegisterInfoAccessor;

    /**
     * Ids of books locked through the data mutex; the list is handed to ClosePeriodLockValidator
     * and emptied again by releaseCloseLock.
     */
    private List<String> lockedDataList;

    /**
     * Share lock handles passed to ClosePeriodShareLockValidator; releaseShareLock closes each one
     * and then empties the list.
     */
    private List<ShareLockResult> shareLockResults;

    /**
     * Close data per org and book type, shared with the validators; the steps in this class only
     * read it and require an entry for every book that reaches them.
     */
    private Table<Long/* org ID */, Long/* book type ID*/, CloseData> closeDataTable;

    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);
        // The app number comes from ClosePeriodOption, given the operation option and the bill
        // entity's own app number; it decides which registration all later steps use.
        this.bookRegisterInfo = BookRegisterService.queryByBizApp(
                ClosePeriodOption.getBizAppNumber(getOption(), billEntityType.getBizAppNumber()));
        this.bookRegisterInfoAccessor = new BookRegisterInfoAccessor(bookRegisterInfo);
        // New lists and a new table on each initialize, so locks and close data from an earlier
        // run are not carried into this one.
        this.lockedDataList = new ArrayList<>(10);
        this.shareLockResults = new ArrayList<>(10);
        this.closeDataTable = HashBasedTable.create();
        // The empty default means no cache key, so nothing is cleared.
        String closeCacheKey = getOption().getVariableValue("closeCacheKey", "");
        // 仅结账服务服务使用缓存
        if (StringUtils.isNotEmpty(closeCacheKey)) {
            // 清除校验服务所在容器层存储的结账检查结果
            ClosePeriodResultServiceHelper.clear(closeCacheKey);
        }
    }

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);
        // The org field, and the book type field when the close entity has one, are added to the
        // load list so the accessor can read both ids from every book in later steps.
        fieldKeys.add(bookRegisterInfo.getOrgFieldOnCloseEntity());
        bookRegisterInfoAccessor.tryGetBookTypeFieldOnCloseEntity().ifPresent(fieldKeys::add);
    }

    // 添加默认校验
    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);
        // Each validator gets the same list or table instance held here, so what it records is
        // visible to release, the transaction steps and writeLog.
        validators.add(new DefaultValidatorResultCollector());
        validators.add(new ClosePeriodLockValidator(lockedDataList));
        validators.add(new ClosePeriodShareLockValidator(shareLockResults));
        validators.add(new BookInitialize(closeDataTable));
        validators.add(new ReachPeriodValidator(closeDataTable));
        List<AbstractClosePeriodValidator> nonBlockingValidators = Arrays.asList(
                new IntellCheckValidator(closeDataTable),
                new ClosePeriodCheckItemValidator(closeDataTable)
        );
        // When validation is not all done before the transaction, only these two validators are
        // flagged runInTX. ClosePeriodValidationService then skips them in the first pass and runs
        // only them in the in-transaction pass.
        if (!bookRegisterInfo.isValidateBeforeTX())
            nonBlockingValidators.forEach(x -> x.setRunInTX(true));
        validators.addAll(nonBlockingValidators);

        LOG.info("ClosePeriodService validate run before TX: {}, validators: {}. ",
                bookRegisterInfo.isValidateBeforeTX(),
                validators.stream().map(x -> x.getClass().getSimpleName()).collect(Collectors.joining(",")));
    }

    @Override
    public OperationResult excute(DynamicObject[] dataEntities) throws Exception {
        try {
            return super.excute(dataEntities);
        } catch (KDBizException e) {
            // A business exception stops the whole batch, so a failed result built from its
            // message is collected for every book, keyed by org and book type. The collector is
            // closed by the try block before the exception is rethrown.
            try (ClosePeriodResultCollector collector = new ClosePeriodResultCollector(getOption(), ClosePeriodOption.getCloseEventId(getOption()))){
                for (DynamicObject dataEntity : dataEntities) {
                    collector.collect(bookRegisterInfoAccessor.getCloseOrgId(dataEntity),
                            bookRegisterInfoAccessor.getCloseBookTypeId(dataEntity),
                            CloseCheckItemResult.buildFailed(e.getMessage(), e.getMessage()));
                }
            }
            throw e;
        }
    }

    @Override
    protected void callOperationTransaction(DynamicObject[] books) throws Exception {
        // The transaction is named from the entity name and operation key; for example, entity A
        // with key close gives A.close.
        try (TXHandle txHandle = TX.required(billEntityType.getName() + "." + operationKey)) {
            try {
                // 自下而上执行，加载缓存需结账过程中才可加载，updateCurPeriodIdToNext和invokeReconService执行完之后
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onEnded(boolean rollbacked) {
                        if ("gl".equalsIgnoreCase(bookRegisterInfo.getBizApp())) {
                            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_openedperiod"));
                            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("gl_accountbook"));
                        }
                    }
                });
                // Both later steps skip books whose ids getFailedIds returns, so they see the
                // failures already recorded in the operation result by this point.
                super.callOperationTransaction(books);
                updateCurPeriodIdToNext(books);
                invokeReconService(books);
            } catch (Throwable e) {
                // Any error, checked or not, marks the transaction for rollback so the base step,
                // the period updates and the delete are undone together; the error is then
                // rethrown.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Requests a reconciliation snapshot for each closed ar or ap book; every other app returns at
     * once.
     */
    protected void invokeReconService(DynamicObject[] books) {
        if ("ar".equals(bookRegisterInfo.getBizApp())
                || "ap".equals(bookRegisterInfo.getBizApp())) {
            // 判断是否启用了balance_from_snapshot参数
            boolean existsFrmSnapshot = FiBillParamUtil.existsParamType("1VUEMJU4W57X", "balance_from_snapshot");
            // Without the balance_from_snapshot parameter no snapshot is requested at all.
            if (!existsFrmSnapshot) {
                return;
            }

            // 调用对账快照接口
            Set<Object> failedIds = getFailedIds();
            List<Long> orgList = new ArrayList<>(books.length);
            List<Long> bookIdList = new ArrayList<>(books.length);
            List<Long> periodList = new ArrayList<>(books.length);
            for (DynamicObject book : books) {
                if (failedIds.contains(book.getPkValue()))
                    continue;
                long orgId = bookRegisterInfoAccessor.getCloseOrgId(book);
                long bookTypeId = bookRegisterInfoAccessor.getCloseBookTypeId(book);
                long bookId = 0L;
                if ("ar".equals(bookRegisterInfo.getBizApp())) {
                    // For ar the book id is the primary key of the first ar_policy row matching
                    // the book's org and book type (one row at most), or 0 when none exists.
                    QFilter filter = new QFilter(bookRegisterInfo.getOrgFieldOnBookEntity(), "=", orgId)
                            .and(new QFilter(bookRegisterInfo.getBookTypeFieldOnBookEntity(), "=", bookTypeId));
                    List<Object> arPolicyIds = QueryServiceHelper.queryPrimaryKeys("ar_policy", filter.toArray(),
                            null, 1);
                    bookId = (arPolicyIds.size() > 0) ? (long) arPolicyIds.get(0) : 0L;
                } else {
                    // 未配置账簿实体时，bookId取0
                    if (StringUtils.isEmpty(bookRegisterInfo.getBookEntityId())) {
                        bookId = 0L;
                    } else {
                        bookId = (long) book.getPkValue();
                    }
                }
                CloseData closeData = closeDataTable.get(orgId,bookTypeId);
                // The three lists stay aligned by index: entry i of each one describes the same
                // book. For example, org 1, book 5 and period 9 go to position 0 of the three
                // lists.
                orgList.add(orgId);
                bookIdList.add(bookId);
                // requireNonNull throws when the table has no CloseData for this org and book
                // type; callOperationTransaction then rolls the transaction back.
                periodList.add(Objects.requireNonNull(closeData).getClosePeriodId());
            }

            // No call is made when every book failed.
            if (!orgList.isEmpty()) {
                Map<String, Object> paramMap = new HashMap<>(6);
                // The app id is looked up from the app number; the lists are passed as they are,
                // so the service receives them with the alignment described above.
                paramMap.put("appId", BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()));
                paramMap.put("bizOrgId", orgList);
                paramMap.put("bizBookId", bookIdList);
                paramMap.put("periodId", periodList);
                DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "enableSnapShot",
                        new Object[]{paramMap});
            }
        }
    }

    /**
     * 只有这些业务才有本期期间字段更新
     */
    private static final Set<String> UPDATE_PERIOD_APPS = ImmutableSet.of("gl", "fa", "ar", "ap");

    private Set<Object> getFailedIds() {
        // Every recorded error or validation entry counts as a failure except an OperateErrorInfo
        // whose code is SUGGESTION_0001 (compared ignoring case). Suggestions therefore do not
        // block a book. Entries of other IOperateInfo types always count.
        return getOperationResult().getAllErrorOrValidateInfo().stream()
                .filter(x -> !(x instanceof OperateErrorInfo) ||
                        !AbstractClosePeriodValidator.ClosePeriodErrorCode.SUGGESTION_0001.name().equalsIgnoreCase(((OperateErrorInfo) x).getErrorCode()))
                .map(IOperateInfo::getPkValue)
                .collect(Collectors.toSet());
    }

    /**
     * 更新curPeriodId
     *
     * @param books 本次结账的实体
     */
    private void updateCurPeriodIdToNext(DynamicObject[] books) {
        // Advances each closed book to its next period, or removes its opened-period row, inside
        // the running transaction.
        Set<Object> failedIds = getFailedIds();
        // A failure on even one book marks the whole result unsuccessful, while the other books
        // are still advanced below.
        if (!failedIds.isEmpty())
            getOperationResult().setSuccess(false);

        String bizApp = bookRegisterInfo.getBizApp();
        // Apps outside gl, fa, ar and ap have no current period field to update, so only the
        // success flag above applies to them.
        if (!UPDATE_PERIOD_APPS.contains(bizApp))
            return;

        List<Object[]> openedPeriodDeleteParams = new ArrayList<>(books.length);
        Map<Long, Long> curPeriodIdUpdateMap = new HashMap<>(books.length);
        for (DynamicObject book : books) {
            if (failedIds.contains(book.getPkValue()))
                continue;
            long orgId = bookRegisterInfoAccessor.getCloseOrgId(book);
            long bookTypeId = bookRegisterInfoAccessor.getCloseBookTypeId(book);
            CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            // A book flagged as a gl opened period has its row deleted for its org, book type and
            // close period instead of having curperiod moved.
            if (Objects.requireNonNull(closeData).isGLOpenedPeriod) {
                openedPeriodDeleteParams.add(new Object[]{orgId, bookTypeId, closeData.getClosePeriodId()});
            } else {
                // Keyed by book id; for example, book 100 with close period 11 and next period 12
                // maps 100 to 12 and later gets curperiod 12.
                curPeriodIdUpdateMap.put(book.getLong("id"), closeData.getNextPeriodId());
            }
        }

        if (CollectionUtils.isNotEmpty(openedPeriodDeleteParams)) {
            // One batch delete against the fi route, with one parameter row per opened-period
            // book.
            DB.executeBatch(DBRoute.of("fi"), "delete from t_gl_openedperiod where forgid = ? and fbooktypeid = ? and fperiodid = ?", openedPeriodDeleteParams);
        }
        if (!curPeriodIdUpdateMap.isEmpty()) {
            // The close entity's objects are loaded by the collected ids, their curperiod is set
            // from the map, and all of them are saved in one call.
            DynamicObject[] bookDyns = BusinessDataServiceHelper.load(curPeriodIdUpdateMap.keySet().toArray(),
                    (DynamicObjectType) EntityMetadataCache.getDataEntityType(bookRegisterInfo.getCloseEntityOfCloseOp()));
            for (DynamicObject bookDyn : bookDyns) {
                bookDyn.set("curperiod", curPeriodIdUpdateMap.get(bookDyn.getLong("id")));
            }
            SaveServiceHelper.save(bookDyns);
        }
    }

    protected void executeOperate(DynamicObject[] books) {
        // The operate step only runs the deferred validation; the period changes are made by
        // updateCurPeriodIdToNext.
        this.validateInTx(books);
    }

    private void validateInTx(DynamicObject[] books) {
        // When everything was validated before the transaction nothing is left to run here, so
        // this does nothing.
        if (!bookRegisterInfo.isValidateBeforeTX()) {
            // The context is set to in-transaction mode only for this block;
            // ClosePeriodValidationService reads it to keep just the validators flagged runInTX.
            try (ClosePeriodContext closePeriodContext = ClosePeriodContext.create()) {
                closePeriodContext.setValidateInTX(true);
                // The books are set again so that this second validate pass runs on the books
                // passed to this step.
                setDataEntities(books);
                super.validate();
            }
        }
    }

    protected ValidationService createValidationService() {
        return new ClosePeriodValidationService(getOperationResult());
    }

    /**
     * Runs only part of the validator list in each pass, chosen by the ClosePeriodContext, and
     * copies close-period validators' suggestions into the operation result.
     */
    private static class ClosePeriodValidationService extends ValidationService {
        private final OperationResult operationResult;

        private ClosePeriodValidationService(OperationResult operationResult) {
            this.operationResult = operationResult;
        }

        @Override
        public ValidateResultCollection validate(ValidateContext validateContext) {
            List<AbstractValidator> validators = getValidators();
            // A copy of the full list is kept because the removals below change the service's own
            // list in place.
            List<AbstractValidator> originalValidators = new ArrayList<>(validators);
            ClosePeriodContext closePeriodContext = ClosePeriodContext.get();
            boolean validateInTX = (closePeriodContext != null && closePeriodContext.isValidateInTX());
            if (validateInTX) {
                // In-transaction pass: only close-period validators flagged runInTX remain. In the
                // outer pass every other validator remains. Example: with validate-before-TX off,
                // the outer pass runs the lock, share lock, BookInitialize and ReachPeriod
                // validators, and the inner pass runs IntellCheck and CheckItem.
                validators.removeIf(x -> !(x instanceof AbstractClosePeriodValidator)
                        || !((AbstractClosePeriodValidator) x).isRunInTX());
            } else {
                validators.removeIf(x -> x instanceof AbstractClosePeriodValidator
                        && ((AbstractClosePeriodValidator) x).isRunInTX());
            }

            ValidateResultCollection validateResultCollection = super.validate(validateContext);
            // Only the validators that ran in this pass contribute suggestions; these are added as
            // error info and are later ignored by getFailedIds.
            for (AbstractValidator validator : validators) {
                if (validator instanceof AbstractClosePeriodValidator) {
                    ((AbstractClosePeriodValidator) validator).getSuggestions()
                            .forEach(x -> operationResult.getAllErrorInfo().add(x));
                }
            }
            // The full list is restored so the next pass can again filter from all validators.
            getValidators().clear();
            getValidators().addAll(originalValidators);
            return validateResultCollection;
        }
    }

    @Override
    protected void release() {
        // Both lock releases run before the base release, which runs even if either of them
        // throws.
        try {
            releaseCloseLock();
            releaseShareLock();
        } finally {
            super.release();
        }
    }

    private void releaseCloseLock() {
        // Nothing was locked, so there is no mutex to open.
        if (CollectionUtils.isEmpty(lockedDataList)) {
            return;
        }
        List<Map<String, Object>> releaseParamList = lockedDataList.stream().
                map(this::buildReleaseParam).collect(Collectors.toList());
        try (DataMutex dataMutex = DataMutex.create()) {
            // The result maps each lock's id to whether it was released. Failures are joined into
            // one log line, e.g. ids 3 and 7 give 3,7, and the close still finishes.
            Map<String, Boolean> releaseResults = dataMutex.batchRelease(releaseParamList);
            String failedIds = releaseResults.entrySet().stream()
                    .filter(x -> !x.getValue())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(failedIds)) {
                LOG.error("ClosePeriod release lock failed, failedIds: {}.", failedIds);
            }
        } catch (IOException e) {
            // An IOException raised while closing the mutex is only logged, so release goes on to
            // the share locks.
            LOG.error("ClosePeriod release lock failed.", e);
        } finally {
            // Cleared even on failure, so a repeated release does not try the same ids again.
            lockedDataList.clear();
        }
    }

    private void releaseShareLock() {
        if (CollectionUtils.isEmpty(shareLockResults)) {
            return;
        }
        try {
            for (ShareLockResult shareLockResult : shareLockResults) {
                try {
                    // Each lock is closed in its own try, so one failure is logged and the
                    // remaining locks are still closed.
                    shareLockResult.close();
                } catch (Exception e) {
                    LOG.error("ClosePeriod release share lock failed, key: " + shareLockResult.getKey(), e);
                }
            }
        } finally {
            shareLockResults.clear();
        }
    }

    /**
     * Builds the mutex release request for one book: the book id serves as both object id and
     * number, the group is the app number followed by _closeperiod (for example gl_closeperiod),
     * and the entity and operation come from the registration.
     */
    private Map<String, Object> buildReleaseParam(Object bookId) {
        Map<String, Object> requireParam = new HashMap<String, Object>(16);
        requireParam.put("dataObjId", bookId.toString());
        requireParam.put("dataObjNumber", bookId.toString());
        requireParam.put("groupId", bookRegisterInfo.getBizApp() + "_closeperiod");
        requireParam.put("entityKey", bookRegisterInfo.getCloseEntityOfCloseOp());
        requireParam.put("operationKey", bookRegisterInfo.getCloseOperationKey());
        return requireParam;
    }

    @Override
    protected void writeLog(OperationResult opResult) {
        // Once this method has written the log it sets the cancel flag at its end, so a later call
        // returns here.
        if (opResult.isCancelWriteLog()) {
            getOperateLog().info("EntityOperateService.writeLog: isCancelWriteLog");
            return;
        }
        getOperateLog().info("EntityOperateService.writeLog: begin");
        ILogService logService = ServiceFactory.getService(ILogService.class);
        IDataEntityProperty billNoProp = null;
        MainOrgProp mainOrgProp = null;
        // The bill number and main org properties are found by the kind of entity: base data uses
        // its number property, bills use the bill number field, and any other kind leaves both
        // null.
        if (subEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) subEntityType;
            if (StringUtils.isNotEmpty(bdType.getNumberProperty())) {
                billNoProp = subEntityType.findProperty(bdType.getNumberProperty());
            }
            mainOrgProp = bdType.getMainOrgProperty();
        }
        else if (subEntityType instanceof BillEntityType) {
            billNoProp = subEntityType.findProperty(((BillEntityType) subEntityType).getBillNo());
            mainOrgProp = ((BillEntityType) subEntityType).getMainOrgProperty();
        }
        // 需记录成功的日志，那么失败实体需单独记录失败日志
        List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
        List<AppLogInfo> appLogInfoList = new ArrayList<AppLogInfo>(10);
        Set<Long> errorIds = new HashSet<>();
        // Each error is matched to its book by primary key through the extended data entities of
        // this entity type.
        if (!errorInfos.isEmpty()) {
            ExtendedDataEntity[] billDataEntitys = getExtendDataEntitySet().FindByEntityKey(subEntityType.getName());
            Map<Object, DynamicObject> map = new HashMap<>(billDataEntitys.length);
            for (ExtendedDataEntity dataEntity : billDataEntitys) {
                map.put(dataEntity.getDataEntity().get("id"), dataEntity.getDataEntity());
            }
            for (IOperateInfo errorInfo : errorInfos) {
                // The main org id stays 0 when there is no main org property, no matching book, or
                // a value that is not an object.
                Long mainOrgId = 0L;
                DynamicObject billObj = map.get(errorInfo.getPkValue());
                // An error that names no book (such as a failed transaction) is logged as it is.
                if (mainOrgProp != null && billObj != null) {
                    Object value = mainOrgProp.getValue(billObj);
                    if (value instanceof DynamicObject) {
                        DynamicObject mainOrg = (DynamicObject) value;
                        mainOrgId = (Long) mainOrg.getPkValue();
                    }
                }
                String msg = errorInfo.getMessage();
                // An error with an empty message is not logged and its book is not added to
                // errorIds, so that book can still get an entry in the success loop below.
                if (!StringUtils.isEmpty(msg)) {
                    String message = billObj == null ? msg : appendBookTypeName(msg, billObj);
                    AppLogInfo logInfo = buildLogInfo(message, mainOrgId);
                    appLogInfoList.add(logInfo);

                    if (billObj != null) {
                        errorIds.add(billObj.getLong("id"));
                    }
                }
            }
        }
        // Close and next period ids from every table entry are gathered, nulls and duplicates
        // removed, so the bd_period names are loaded from cache in one call.
        Object[] periodIds = closeDataTable.values().stream()
                .flatMap(x -> Stream.of(x.getClosePeriodId(), x.getNextPeriodId()))
                .filter(Objects::nonNull)
                .distinct()
                .toArray();
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(periodIds, "bd_period");
        for (DynamicObject successObj : getSuccessDataEntities()) {
            // Books that already have an error entry are not logged again as succeeded.
            if(errorIds.contains(successObj.getLong("id"))){
                continue;
            }

            long orgId = bookRegisterInfoAccessor.getCloseOrgId(successObj);
            long bookTypeId = bookRegisterInfoAccessor.getCloseBookTypeId(successObj);
            CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            Long closePeriodId = Objects.requireNonNull(closeData).getClosePeriodId();
            Long nextPeriodId = closeData.getNextPeriodId();
            DynamicObject closePeriod = periodMap.get(closePeriodId);
            DynamicObject nextPeriod = periodMap.get(nextPeriodId);
            // A period missing from the cache, or a next period never set, shows as an empty name.
            String closePeriodName = closePeriod ==null? "" : closePeriod.getString("name");
            String nextPeriodName = nextPeriod ==null? "" : nextPeriod.getString("name");

            String msg;
            // The entry depends on the overall result, so after any failure every remaining book
            // is logged with the generic failed message instead of its periods.
            if (opResult.isSuccess()) {
                String billNo = (billNoProp == null) ? "" : (String) billNoProp.getValue(successObj);
                // A blank or missing bill number selects the message without a number.
                if (StringUtils.isBlank(billNo)) {
                    msg = String.format(ResManager.loadKDString("“%1$s”成功，操作前期间: “%2$s”，操作后期间: “%3$s”。",
                            "ClosePeriodService_0", "bos-ext-fi"), getOpName(), closePeriodName, nextPeriodName);
                }
                else {
                    msg = String.format(ResManager.loadKDString("编号“%1$s”，“%2$s”成功，操作前期间:“%3$s” ，操作后期间: “%4$s”。",
                            "ClosePeriodService_1", "bos-ext-fi"), billNo, getOpName(), closePeriodName, nextPeriodName);
                }
            }
            else {
                msg = String.format(ResManager.loadKDString("%s失败", "ClosePeriodService_2", "bos-ext-fi"),
                        getOpName());
            }

            // Same main org lookup as for errors, defaulting to 0.
            Long mainOrgId = 0L;
            if (mainOrgProp != null) {
                Object value = mainOrgProp.getValue(successObj);
                if (value instanceof DynamicObject) {
                    DynamicObject mainOrg = (DynamicObject) value;
                    mainOrgId = (Long) mainOrg.getPkValue();
                }
            }
            AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
            appLogInfoList.add(logInfo);
        }
        if (!appLogInfoList.isEmpty()) {
            logService.addBatchLog(appLogInfoList);
        }
        // Marks the result as already logged so the check at the top of this method returns on a
        // later call.
        opResult.setCancelWriteLog(true);
        getOperateLog().info("EntityOperateService.writeLog: end");
    }

    private String appendBookTypeName(String message, DynamicObject billObj) {
        // When the close entity has a book type field, the book type name is put in front, giving
        // for example Main book: message; otherwise the message is unchanged.
        if (bookRegisterInfoAccessor.isBookTypeOnCloseEntity()) {
            return billObj.getString(bookRegisterInfo.getBookTypeFieldOnCloseEntity() + ".name") + ": " + message;
        }
        return message;
    }

    /**
     * Close state for one org and book type: the book, the period being closed, the period to move
     * to, and whether the gl opened-period path applies.
     */
    public static class CloseData {
        private final BookVO bookVO;
        private Long closePeriodId;
        private Long nextPeriodId;
        /**
         * When true, updateCurPeriodIdToNext deletes the opened-period row instead of writing
         * nextPeriodId to curperiod.
         */
        private boolean isGLOpenedPeriod = false;

        public CloseData(BookVO bookVO) {
            this.bookVO = bookVO;
            // The period being closed starts as the book's current period; nextPeriodId stays null
            // until it is set, and null ids are dropped from writeLog's period lookup.
            this.closePeriodId = bookVO.getCurPeriodId();
        }

        public BookVO getBookVO() {
            return bookVO;
        }

        public Long getClosePeriodId() {
            return closePeriodId;
        }

        public void setClosePeriodId(Long closePeriodId) {
            this.closePeriodId = closePeriodId;
        }

        public Long getNextPeriodId() {
            return nextPeriodId;
        }

        public void setNextPeriodId(Long nextPeriodId) {
            this.nextPeriodId = nextPeriodId;
        }

        public boolean isGLOpenedPeriod() {
            return isGLOpenedPeriod;
        }

        public void setGLOpenedPeriod(boolean GLOpenedPeriod) {
            isGLOpenedPeriod = GLOpenedPeriod;
        }
    }
}
