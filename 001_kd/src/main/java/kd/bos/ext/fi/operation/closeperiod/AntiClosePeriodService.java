/*
 * Handles the reverse (reopen) period-close operation on account book entities and writes its
 * operation log. initialize resolves the book registration for the business app and creates the
 * shared lock list, so it must run before every other method here. preparePropertys adds the org
 * and optional book-type fields to load. The validator gets the same lock list, which release
 * closes and clears. The transaction runs the base processing and then, for ar/ap, disables
 * reconciliation snapshots for the books that did not fail, rolling both back together on any
 * exception.
 */
package kd.bos.ext.fi.operation.closeperiod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.validator.AntiClosePeriodValidator;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 反关闭处理
 */
public class AntiClosePeriodService extends EntityOperateService {

    private static final Log LOG = LogFactory.getLog(AntiClosePeriodService.class);

    /**
     * Resolved once in initialize; preparePropertys, the validator and invokeReconService all read
     * it, so those calls depend on initialize having run first.
     */
    private BookRegisterInfo bookRegisterInfo;

    private BookRegisterInfoAccessor bookRegisterInfoAccessor;

    /**
     * The same list instance is handed to the validator, which can add locks to it; release closes
     * whatever it holds and then empties it.
     */
    private List<ShareLockResult> shareLockResults;

    @Override
    public void initialize(MainEntityType entityType, String operationKey, DynamicObject[] dataEntities) {
        super.initialize(entityType, operationKey, dataEntities);
        // The app number comes from ClosePeriodOption, given the operation option and the bill
        // entity's own app number.
        this.bookRegisterInfo = BookRegisterService.queryByBizApp(ClosePeriodOption.getBizAppNumber(getOption(),
                        billEntityType.getBizAppNumber()));
        this.bookRegisterInfoAccessor = new BookRegisterInfoAccessor(bookRegisterInfo);
        this.shareLockResults = new ArrayList<>(10);
    }

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        super.preparePropertys(fieldKeys);

        // 核算主体字段。
        fieldKeys.add(bookRegisterInfo.getOrgFieldOnCloseEntity());
        // 核算类型字段
        String bookTypeFieldOnBookMetaData = bookRegisterInfo.getBookTypeFieldOnCloseEntity();
        // The book-type field is optional; when the registration has none, only the org field is
        // added.
        if (StringUtils.isNotEmpty(bookTypeFieldOnBookMetaData)) {
            fieldKeys.add(bookRegisterInfo.getBookTypeFieldOnCloseEntity());
        }
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        super.addDefaultValidator(validators);
        validators.add(new AntiClosePeriodValidator(bookRegisterInfo, shareLockResults));
    }

    /**
     * No per-entity work is done here, so the transaction body reduces to the base processing plus
     * the snapshot call in callOperationTransaction.
     */
    protected void executeOperate(DynamicObject[] dataEntities) {
        // 不执行任何操作
    }

    @Override
    protected void callOperationTransaction(DynamicObject[] objs) throws Exception {
        // The transaction is named from entity name and operation key; any exception from base
        // processing or from invokeReconService marks it for rollback before rethrowing, so the
        // reopen and the snapshot disabling succeed or fail as one unit.
        try (TXHandle txHandle = TX.required(billEntityType.getName() + "." + operationKey)) {
            try {
                super.callOperationTransaction(objs);
                // 调用应收应付的对账快照禁用服务
                invokeReconService(objs);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    protected void invokeReconService(DynamicObject[] objs) {
        // Snapshot disabling applies only to the ar and ap apps, and only when the snapshot
        // parameter type exists.
        if ("ar".equals(bookRegisterInfo.getBizApp()) || "ap".equals(bookRegisterInfo.getBizApp())) {
            // 判断是否开启“对账单/快照取数”参数
            boolean existsFrmSnapshot = FiBillParamUtil.existsParamType("1VUEMJU4W57X", "balance_from_snapshot");
            if (!existsFrmSnapshot) {
                // 未开启对账单直接返回
                return;
            }
            // 期望调用禁用快照参数: 应用id,组织id,期间id
            Set<Object> failedIds = getFailedIds();
            List<Long> orgList = new ArrayList<>(objs.length);
            List<Long> periodList = new ArrayList<>(objs.length);
            for (DynamicObject book : objs) {
                if (!failedIds.contains(book.getPkValue())) {
                    long orgId = bookRegisterInfoAccessor.getCloseOrgId(book);
                    long curPeriodId = book.getLong("curperiod.id");
                    orgList.add(orgId);
                    periodList.add(curPeriodId);
                }
            }
            // 调用服务
            Map<String, Object> paramMap = new HashMap<>(6);
            paramMap.put("appId", BizAppServiceHelp.getAppIdByAppNumber(bookRegisterInfo.getBizApp()));
            paramMap.put("bizOrgId", orgList);
            paramMap.put("periodId", periodList);

            // A null result counts as failure with a localized message; otherwise "success" is
            // parsed from its string form and, when false, "message" is used. The KDBizException
            // thrown below reaches callOperationTransaction, which rolls back.
            Map<String, Object> resultMap = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "frm",
                            "ReconciliationService", "disableSnapShot", new Object[] {paramMap});
            boolean success = true;
            String errorMsg = "";
            if (resultMap == null) {
                success = false;
                errorMsg = ResManager.loadKDString("对账快照数据失效失败", "AntiClosePeriodService_1", "bos-ext-fi");
            } else {
                success = Boolean.parseBoolean(resultMap.get("success").toString());
                if (!success) {
                    errorMsg = (String)resultMap.get("message");
                }
            }
            if (!success) {
                throw new KDBizException(errorMsg);
            }
        }
    }

    @Override
    protected void release() {
        // The finally block makes the base release run even if releasing locks throws.
        try {
            // 释放共享锁
            releaseShareLock();
        } finally {
            super.release();
        }
    }

    private Set<Object> getFailedIds() {
        // Collects the primary keys of all error and validation infos; used as the skip set in
        // invokeReconService.
        return getOperationResult().getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
                        .collect(Collectors.toSet());
    }

    /**
     * 尝试解锁共享锁
     */
    private void releaseShareLock() {
        if (CollectionUtils.isEmpty(shareLockResults)) {
            return;
        }
        try {
            for (ShareLockResult shareLockResult : shareLockResults) {
                // Each lock is closed on its own, so one failed close is logged and the rest are
                // still tried; clearing in finally makes a second call a no-op.
                try {
                    shareLockResult.close();
                } catch (Exception e) {
                    LOG.error("AntiClosePeriod release share lock failed, key: " + shareLockResult.getKey(), e);
                }
            }
        } finally {
            shareLockResults.clear();
        }
    }

	@Override
	protected void writeLog(OperationResult opResult) {
	    // The gl_autocloseperiod entity writes no operation log at all.
	    if ("gl_autocloseperiod".equalsIgnoreCase(this.getBillEntityType().getName())) {
	    	return;
	    }
		// With more than one data entity for the sub-entity the base logging is used; otherwise
		// the custom single-package logging below.
		if (this.getExtendDataEntitySet().FindByEntityKey(subEntityType.getName()).length > 1) {
			super.writeLog(opResult);
		} else {
			//单个单据体一个数据包时，重写
			this.writeOneLog(opResult);
		}
	}

	/**
	 * Writes one app log per error info and one per successful entity whose id is not among the
	 * error ids, then sets cancelWriteLog so the base class does not log the same result again.
	 */
	private void writeOneLog(OperationResult opResult) {
		if (opResult.isCancelWriteLog()) {
			getOperateLog().info("EntityOperateService.writeLog: isCancelWriteLog");
			return;
		} else {
			getOperateLog().info("EntityOperateService.writeLog: begin");
		}
		
		ILogService logService = ServiceFactory.getService(ILogService.class);

		List<AppLogInfo> appLogInfoList = new ArrayList(10);
		IDataEntityProperty billNoProp = null;
		MainOrgProp mainOrgProp = null;
		// Base data types take the number property only when it is non-blank; bill types take the
		// bill-number property. Any other type leaves both null, giving messages without a number
		// and an org id of 0.
		if ((Object)subEntityType instanceof BasedataEntityType) {
			BasedataEntityType bdType = (BasedataEntityType) (Object)subEntityType;
			if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bdType.getNumberProperty())) {
				billNoProp = subEntityType.findProperty(bdType.getNumberProperty());
			}
			mainOrgProp = bdType.getMainOrgProperty();
		} else if ((Object)subEntityType instanceof BillEntityType){
			billNoProp = subEntityType.findProperty(((BillEntityType) (Object)subEntityType).getBillNo());
			mainOrgProp = ((BillEntityType) ((Object)subEntityType)).getMainOrgProperty();
		}
		List<IOperateInfo> errorInfos = opResult.getAllErrorOrValidateInfo();
		appLogInfoList = new ArrayList(10);
		Set<Long> errorIds = new HashSet<Long>();
		if (!errorInfos.isEmpty()) {
			ExtendedDataEntity[] billDataEntitys = this.getExtendDataEntitySet().FindByEntityKey(subEntityType.getName());
	        // Indexes the entities by id so each error info can find its book by primary key.
	        Map<Object,DynamicObject> map = new HashMap<Object,DynamicObject>(billDataEntitys.length);
	        for (ExtendedDataEntity dataEntity : billDataEntitys) {
	        	map.put(dataEntity.getDataEntity().get("id"),dataEntity.getDataEntity());
	        }
	        
			for (IOperateInfo errorInfo : errorInfos) {
				Long mainOrgId = 0L;
	            String message = "";
	            DynamicObject billObj = map.get(errorInfo.getPkValue());
				if (mainOrgProp != null && billObj != null) {
					Object value = mainOrgProp.getValue(billObj);
					if (value instanceof DynamicObject) {
						DynamicObject mainOrg = (DynamicObject) value;
						mainOrgId = (Long) mainOrg.getPkValue();
					}
					
					// Only errors whose book was found in the map are recorded here, so only those
					// books are skipped in the success loop.
					errorIds.add(billObj.getLong("id"));
				}
				// Prefixes the error message with the book type name when one can be resolved.
				message = this.appendMessage(errorInfo.getMessage(), billObj);
				AppLogInfo logInfo = buildLogInfo(message, mainOrgId);
				appLogInfoList.add(logInfo);			
			}
			if (!appLogInfoList.isEmpty()) {
				logService.addBatchLog(appLogInfoList);
			}
		}
		for (DynamicObject successObj : getSuccessDataEntities()) {
			if (errorIds.contains(successObj.get("id"))) {
				continue;
			}
			String msg = "";
			// With bill number "B001" the message takes the "编号%1$s，%2$s成功" form with B001 and the
			// operation name; with a blank or missing number it uses "%s成功".
			String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(successObj);
			if (kd.bos.dataentity.utils.StringUtils.isBlank(billNo)) {
				msg = String.format(ResManager.loadKDString("%s成功", "EntityOperateService_16", "bos-mservice-operation"),
						getOpName());
			} else {
				msg = String.format(
						ResManager.loadKDString("编号%1$s，%2$s成功", "EntityOperateService_17", "bos-mservice-operation"), billNo,
						getOpName());
			}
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
			if (!appLogInfoList.isEmpty()) {
				logService.addBatchLog(appLogInfoList);
			}
		}
		// Marked as written so later logging of this result returns early.
		opResult.setCancelWriteLog(true);
		getOperateLog().info("EntityOperateService.writeLog: end");
	}

    /**
     * 追加核算账簿类型名称
     * 
     * @param message - 消息（一般为错误消息）
     * @param billObj - 账簿对象
     * @return 消息
     */
    private String appendMessage(String message, DynamicObject billObj) {
        try {
            // Reads the book-type field name registered for this app; a blank field returns the
            // message unchanged.
            DynamicObject typeField =
                            QueryServiceHelper.queryOne("bd_accountbookregister", "booktypefieldid",
                                            new QFilter("bizapp", "=", billEntityType.getAppId())
                                                            .toArray());
            String field = typeField.getString("booktypefieldid");
            if (!kd.bos.dataentity.utils.StringUtils.isNotBlank(field)) {
                return message;
            }
            // The field is treated as a base data property, and its base entity is queried for the
            // name of the value the book holds; e.g. type name "T1" gives "T1: <message>".
            BasedataProp prop = (BasedataProp)billObj.getDataEntityType().getProperties().get(field);
            DynamicObject typeName = QueryServiceHelper.queryOne((String)prop.getBaseEntityId(), "name",
                            new QFilter("id", "=", billObj.get(field)).toArray());
            return typeName == null ? message : (typeName.get("name") + ": " + message);
        } catch (Exception e) {
        }
        // Reached after any exception in the lookup, so the message is returned unchanged.
        return message;
    }
}
