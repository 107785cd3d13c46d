/*
 * Runs the generate-voucher operation on bills or events along one of two paths: the DAP voucher
 * path or the subledger-and-general-ledger (XLA/GL) path. excute turns the ids into a Long set
 * kept in billIds, reads the progress key and calls the parent operation. The overridden
 * callOperation and executeOperate both depend on billIds, which only the excute paths fill.
 * executeOperate makes the same path choice again and calls remote fi/ai services with a JSON
 * parameter string built from the operation's options. When the parent returns, the distributed
 * progress entry under GenerateProcessKey is set to 100 and given the serialized result.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.constant.BuildVoucherServiceParamConstants;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.DapEntityOperateService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <h1>生成凭证操作插件</h1>
 * 可以根据参数选择生成子分类账和总账，还是生成凭证
 */
public class BuildVoucherService extends DapEntityOperateService {

	private static final Log log = LogFactory.getLog(BuildVoucherService.class);

	/**
	 * Bill ids for the current run, built from excute's argument. doGenerateVoucher and
	 * doBuildXlaAndGlExecuteOperate shrink this set in place by removing ids that failed
	 * validation, and the DAP path also removes bills flagged not to generate vouchers. It stays
	 * null until excute runs, and callOperation rejects that case.
	 */
	private Set<Long> billIds;

	/**
	 * 生成进度Key
	 */
	private String	GenerateProcessKey	= "";

	/**
	 * build_mode "false" forces DAP vouchers and "true" forces XLA/GL, compared
	 * case-insensitively. Otherwise the configured create mode decides. DAP_NEW_CUS always takes
	 * XLA/GL. DAP_REG_NEW and DAP_REG_OPTION take it only when registered bills exist among these
	 * ids. DAP_ORG_NEW depends on the org check. Any other mode uses DAP. executeOperate repeats
	 * this rule.
	 */
	@Override
	public OperationResult excute(final Object[] ids) throws Exception {
		String buildMode = this.getOption().getVariableValue("build_mode", null);
		if("false".equalsIgnoreCase(buildMode)){
			return getVoucherOperationResult(ids);
		}
		if("true".equalsIgnoreCase(buildMode)){
			return getXlaOperationResult(ids);
		}
		// 按生成模式及是否存在登记单据决定生成方式
		String mode = BuildXLAAndGLUtils.createXlaMode();
		if(CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)
				|| ((CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) || CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode))
						&& BuildXLAAndGLUtils.checkHasRegBillWithData(this.getOperationContext().getEntityTypeId(),
						BuildXLAAndGLUtils.buildSetData(ids)))) {
			// 生成子分类账和总账
			return getXlaOperationResult(ids);
		} else if (CreateXlaMode.DAP_ORG_NEW.getCode().equals(mode)) {
			Boolean hasRegOrg = BuildXLAAndGLUtils.checkHasRegOrgBillWithData(
					this.getOperationContext().getEntityTypeId(),BuildXLAAndGLUtils.buildSetData(ids));

			// Only an explicit FALSE leads to DAP. A null result from the org check fails the
			// first condition, so null and TRUE both take the XLA/GL path.
			if (null != hasRegOrg && !Boolean.TRUE.equals(hasRegOrg)) {
				// 沿用DAP的凭证生成
				return getVoucherOperationResult(ids);
			} else {
				return getXlaOperationResult(ids);
			}
		} else {
			// 沿用DAP的凭证生成
			return getVoucherOperationResult(ids);
		}
	}

	/**
	 * Each id goes through toString into a Long, so a non-numeric id throws NumberFormatException
	 * before any work. After the parent call, the method merges into whatever JSON is already
	 * cached under the progress key instead of replacing it: it sets currProgress to 100 and
	 * stores the result, serialized with complex properties, under "OperationResult".
	 */
	private OperationResult getVoucherOperationResult(Object[] ids)  throws Exception{
		Set<Long> billIds = new HashSet<>(16);
		for (Object id : ids) {
			billIds.add(Long.valueOf(id.toString()));
		}
		this.billIds = billIds;

		long superStart = System.currentTimeMillis();
		// 判断是否调用生成进度
		setGenerateProKey();

		log.info("--DAP--GenerateProcessKey:{};ids.size:{}",GenerateProcessKey,ids.length);
		OperationResult operationResult = super.excute(ids);
		log.info("super.excute+生成凭证合计耗时：{}", System.currentTimeMillis() - superStart);

		// 前端生成进度
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String cacheData = distributeCache.get(GenerateProcessKey);
		Map<String, Object> cacheDataMap = new HashMap<>(8);
		// If nothing is cached under the key yet, a fresh map is used, so the entry is still
		// written with progress and result.
		if (cacheData != null) {
			cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
		}
		cacheDataMap.put("currProgress", 100);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		cacheDataMap.put("OperationResult", DataEntitySerializer.serializerToString(operationResult, option));
		distributeCache.put(GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

		return operationResult;
	}

	/**
	 * Same flow as getVoucherOperationResult, but the serialized result is stored under the key
	 * "operationResult" with a lower-case first letter, so a reader of this path's cache entry
	 * must use that spelling.
	 */
	private OperationResult getXlaOperationResult(Object[] ids) throws Exception {
		Set<Long> billIds = new HashSet<>(16);
		for (Object id : ids) {
			billIds.add(Long.valueOf(id.toString()));
		}
		this.billIds = billIds;

		long superStart = System.currentTimeMillis();
		// 判断是否调用生成进度
		setGenerateProKey();

		log.info("--XlaAndGl--GenerateProcessKey:{};ids.size:{}", GenerateProcessKey, ids.length);
		OperationResult operationResult = super.excute(ids);
		log.info("super.excute+生成子分类账和总账合计耗时：{}", System.currentTimeMillis() - superStart);

		// 前端生成进度
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String cacheData = distributeCache.get(GenerateProcessKey);
		Map<String, Object> cacheDataMap = new HashMap<>(8);
		if (cacheData != null) {
			cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
		}
		cacheDataMap.put("currProgress", 100);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		cacheDataMap.put("operationResult", DataEntitySerializer.serializerToString(operationResult, option));
		distributeCache.put(GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));

		return operationResult;
	}

	/**
	 * Throws KDBizException when billIds was never set, which happens when the operation is
	 * entered with objects rather than ids. From the parent's returned objects it keeps only those
	 * whose primary key appears in the success list. It then removes those keys from the list
	 * returned by getSuccessPkIds and prefixes error messages with bill numbers.
	 */
	@Override
	protected DynamicObject[] callOperation(final DynamicObject[] objs) {
		if (this.billIds == null) {
			throw new KDBizException(
					ResManager.loadKDString("单据id集合未初始化，调用生成凭证操作需传入单据id数组而非动态对象数组。", "BuildVoucherService_0", "bos-ext-fi"));
		}

		DynamicObject[] superObjs = super.callOperation(objs);

		List<Object> succids = this.getOperationResult().getSuccessPkIds();

		Set<Object> succIdSet = new HashSet<>(succids);
		// Example: the parent returns objects with keys 1, 2 and 3, and the success list holds 1
		// and 3; rel then holds the objects for 1 and 3, and 1 and 3 are removed from succids.
		DynamicObject[] rel = Stream.of(superObjs).filter(d -> succIdSet.contains(d.getPkValue()))
				.toArray(DynamicObject[]::new);

		// 从成功列表中移除已返回的单据id
		succids.removeAll(Stream.of(rel).map(DynamicObject::getPkValue).collect(Collectors.toSet()));

		// 获取单据编号
		IDataEntityProperty billNoProp = null;
		// The bill-number property comes from the basedata number property when one is set, the
		// field "number" for ai_event bills, or the declared bill-number field for other bills.
		// Any other entity type leaves it null.
		if (this.subEntityType instanceof BasedataEntityType) {
			BasedataEntityType bdType = (BasedataEntityType) this.subEntityType;
			if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
				billNoProp = this.subEntityType.findProperty(bdType.getNumberProperty());
			}
		} else if (this.subEntityType instanceof BillEntityType) {
			if ("ai_event".equals(this.subEntityType.getName()))
				billNoProp = this.subEntityType.findProperty("number");
			else
				billNoProp = this.subEntityType.findProperty(((BillEntityType) this.subEntityType).getBillNo());
		}

		List<OperateErrorInfo> errors = this.getOperationResult().getAllErrorInfo();

		Map<Object, DynamicObject> dataMap = new HashMap<>(superObjs.length);
		for (DynamicObject dd : superObjs) {
			dataMap.put(dd.getPkValue(), dd);
		}
		// Only errors whose key matches a returned object are reworded; all others keep their
		// message. With no bill-number property, billNo is an empty string and the numbered form
		// is still used. Only a null value read from the object gives the unnumbered form.
		for (OperateErrorInfo error : errors) {
			DynamicObject errorObj = dataMap.get(error.getPkValue());
			if (errorObj != null) {
				String billNo = billNoProp == null ? "" : (String) billNoProp.getValue(errorObj);
				if (billNo == null) {
					error.setMessage(String.format(ResManager.loadKDString("生成凭证失败：%s", "BuildVoucherService_1", "bos-ext-fi"), error.getMessage()));
				} else {
					error.setMessage(String.format(ResManager.loadKDString("单据编号“%1$s”生成凭证失败：%2$s", "BuildVoucherService_2", "bos-ext-fi"), billNo, error.getMessage()));
				}
			}
		}
		return rel;
	}

	/**
	 * Same decision as excute. The registered-bill check here uses the keys of objs, while the
	 * DAP_ORG_NEW check uses billIds.
	 */
	@Override
	protected void executeOperate(final DynamicObject[] objs) {
		String buildMode = this.getOption().getVariableValue("build_mode", null);
		if("false".equalsIgnoreCase(buildMode)){
			doGenerateVoucher(objs);
			return;
		}
		if("true".equalsIgnoreCase(buildMode)){
			doBuildXlaAndGlExecuteOperate(objs);
			return;
		}

		String mode = BuildXLAAndGLUtils.createXlaMode();
		if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)
				|| ((CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) || CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode))
						&& BuildXLAAndGLUtils.checkHasRegBillWithData(this.getOperationContext().getEntityTypeId(),
						BuildXLAAndGLUtils.buildSetData(objs)))) {
			// 生成子分类账和总账
			doBuildXlaAndGlExecuteOperate(objs);
		} else if (CreateXlaMode.DAP_ORG_NEW.getCode().equals(mode)) {
			Boolean hasRegOrg = BuildXLAAndGLUtils.checkHasRegOrgBillWithData(
					this.getOperationContext().getEntityTypeId(), this.billIds);
			if (null != hasRegOrg && !Boolean.TRUE.equals(hasRegOrg)) {
				// 沿用DAP的凭证生成
				doGenerateVoucher(objs);
			} else {
				doBuildXlaAndGlExecuteOperate(objs);
			}
		} else {
			// 沿用DAP的凭证生成
			doGenerateVoucher(objs);
		}
	}

	/**
	 * Removes ids that failed validation, then asks DapVoucherUtil which of the remaining bills in
	 * the bill's table are flagged not to generate vouchers. It builds the parameter JSON,
	 * dispatches generation, converts the concatenated error text into the operation result
	 * through DapOperationResultHelper, and caches progress 99.
	 */
	private void doGenerateVoucher(final DynamicObject[] objs) {
		long startTime = System.currentTimeMillis();

		OperationResult sr = this.getOperationResult();
		if (sr.getAllErrorOrValidateInfo().size() > 0) {
			// 这是校验未通过的单据id
			this.billIds.removeAll(sr.getValidateResult().getErrorPkIds());
		}

		// 过滤掉选中的不生成凭证的单据
		DBRoute route = DBRoute.of(this.billEntityType.getDBRouteKey());
		String tableName = this.billEntityType.getAlias();

		List<Object> idList = new ArrayList<>(16);
		for (Long billId : this.billIds) {
			idList.add(billId);
		}
		List<Long> noGenVchIds = DapVoucherUtil.getNogenVch(route, idList, tableName);
		// Only the sizes are compared. Example: 3 remaining ids and 3 flagged ids leads to a
		// warning, a failed result and an early return without any dispatch. If billIds is already
		// empty and the query returns no ids, 0 equals 0 and the same warning path is taken.
		if (this.billIds.size() == noGenVchIds.size()) {
			// 全部都设置了不生成凭证，提示并返回，不额外处理
			OperateErrorInfo error = new OperateErrorInfo();
			error.setMessage(
					ResManager.loadKDString("选中的“单据”已经设置“不生成凭证”，操作失败。", "BuildVoucherService_01", "bos-ext-fi"));
			error.setErrorLevel(ErrorLevel.Warning.name());
			sr.getAllErrorInfo().add(error);
			sr.setSuccess(false);
			return;
		}
		// else 部分单据设置了不生成凭证，剔除这些单据id
		this.billIds.removeAll(noGenVchIds);

		String paramStr = this.parseParams(this.operateMetaMap.get("parameter"), this.operationKey);
		log.info("--DAP--parseParams--GenerateProcessKey:" + GenerateProcessKey);
		log.info("解析生成凭证操作参数耗时：" + (System.currentTimeMillis() - startTime) + "ms");
		// The start time is moved back one second before it is passed to buildResult, e.g.
		// 10:00:05 becomes 10:00:04. When the current second is 0, the lenient Calendar turns -1
		// into 59 of the previous minute.
		Date start = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(start);
		calendar
				.set(Calendar.SECOND, calendar.get(java.util.Calendar.SECOND) - 1);
		startTime = System.currentTimeMillis();
		String error = this.dispatchGenVoucher(this.billIds, paramStr);
		
		log.info("生成凭证总耗时：" + (System.currentTimeMillis() - startTime) + "ms");
		startTime = System.currentTimeMillis();
		// buildResult receives the remaining ids, the joined error text, the current result, the
		// adjusted start time, and whether the preBuild option is present.
		OperationResult buildResult = DapOperationResultHelper.buildResult(this.billIds.toArray(new Long[0]), error,
				sr, calendar.getTime(), this.getOption().containsVariable("preBuild"));
		// 前端生成进度 设置为99%

		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String cacheData = distributeCache.get(GenerateProcessKey);
		Map<String, Object> cacheDataMap = new HashMap<>(8);
		if (cacheData != null) {
			cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
		}
		// Progress stops at 99 here; getVoucherOperationResult later writes 100 over the same
		// cache key once the parent operation returns.
		cacheDataMap.put("currProgress", 99);
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(true);
		cacheDataMap.put("OperationResult", DataEntitySerializer.serializerToString(buildResult, option));
		distributeCache.put(GenerateProcessKey, SerializationUtils.toJsonString(cacheDataMap));
		log.info("处理生成凭证操作结果耗时：" + (System.currentTimeMillis() - startTime) + "ms");
	}

	/**
	 * Removes validation failures from billIds and sends only the remaining ids to the remote
	 * service. The result, however, is built from the primary keys of objs together with the
	 * returned error text.
	 */
	private void doBuildXlaAndGlExecuteOperate(final DynamicObject[] objs) {
		OperationResult sr = this.getOperationResult();
		if (!sr.getAllErrorOrValidateInfo().isEmpty()) {
			// 这是校验未通过的单据id
			this.billIds.removeAll(sr.getValidateResult().getErrorPkIds());
		}

		String paramStr = this.parseXlaParams();
		log.info("--XLA--parseXlaParams--paramStr:{}", paramStr);

		long startTime = System.currentTimeMillis();
		String returnData = this.dispatchBuildXlaAndGl(this.billIds, paramStr);
		Set<Long> ids = BuildXLAAndGLUtils.buildSetData(objs);
		// 构建生成凭证操作错误结果
		BuildXLAAndGLUtils.buildXlaResult(ids, returnData,this.getOperationResult());
		log.info("生成子分类和总账凭证总耗时：{}", System.currentTimeMillis() - startTime);
	}

	/**
	 * 调用生成子分类账和总账服务，事件单据按单据类型分组调用
	 * @param billIds
	 * @param paramStr
	 * @return 错误信息
	 */
	private String dispatchBuildXlaAndGl(final Set<Long> billIds, final String paramStr) {
		// For ai_event operations the ids are grouped by bill type and buildXLAAndGL is called
		// once per group with that type. For other entities it is called once with the entity type
		// id. Non-blank error strings are concatenated with no separator.
		StringBuilder error = new StringBuilder();
		if ("ai_event".equals(this.getOperationContext().getEntityTypeId())) {
			Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
			for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
				String errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai",
						"IBuildXLAAndGLService", "buildXLAAndGL",
						new Object[]{billTypeGroup.getKey(), new HashSet<>(billTypeGroup.getValue()), paramStr});
				if (StringUtils.isNotBlank(errorMsg))
					error.append(errorMsg);
			}
		} else { // 直接调用
			String errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai",
					"IBuildXLAAndGLService", "buildXLAAndGL",
					new Object[]{this.getOperationContext().getEntityTypeId(), billIds, paramStr});
			if (StringUtils.isNotBlank(errorMsg))
				error.append(errorMsg);
		}
		log.info("#####dispatchBuildXlaAndGl--error:{}", error);
		return error.toString();
	}

	/**
	 * 解析生成子分类账和总账的参数
	 * @return 参数JSON串
	 */
	private String parseXlaParams() {
		// A popup return value, when present, replaces the defaults entirely, so isTemp and
		// includeTaskGrp are set only when no popup value exists. GenerateProcessKey, opr and
		// reopr ("audit") are put afterwards and override any same-named popup entries.
		Map<String, String> param = new HashMap<>(16);
		String varValue;
		// 有弹窗返回值时使用其参数，否则使用默认参数
		if ((varValue = this.getOption().getVariableValue("SubmitPopWinValue", null)) != null) {
			Map<String, String> returnParamMap = FahSerializeHelper.fromJsonString(varValue, Map.class);
			param.putAll(returnParamMap);
		} else {
			param.put("isTemp", "false");
			param.put("includeTaskGrp", BuildVoucherServiceParamConstants.TaskGrps_Bill_To_GL);
		}

		// 生成进度key
		if ((varValue = this.getOption().getVariableValue("GenerateProcessKey", null)) != null) {
			param.put("GenerateProcessKey", varValue);
		}

		param.put("opr", this.operationKey);
		param.put("reopr", "audit");

		return FahSerializeHelper.getInstance().toJSONString(param);
	}

	/**
	 * 按照事件类型分别生成凭证
	 * @param billIds
	 * @param paramStr
	 * @return 错误信息
	 */
	private String splitEventBuildVoucher(final Set<Long> billIds, final String paramStr) {
		// Queries ai_event for these ids and groups them by eventclass, then makes one remote call
		// per class and joins the non-blank errors. Ids with no ai_event row are never sent.
		Map<Long, Set<Long>> map = new HashMap<>();
		DynamicObjectCollection events = QueryServiceHelper.query("ai_event", "id,eventclass",
				new QFilter("id", "in", billIds).toArray());
		for (DynamicObject event : events) {
			Set<Long> ids = map.computeIfAbsent(event.getLong("eventclass"), k -> new HashSet<>());
			ids.add(event.getLong("id"));
		}
		StringBuilder errorBuilder = new StringBuilder();
		for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
			String error = this.eventBuildVoucher(paramStr, entry);
			if (StringUtils.isNotBlank(error)) {
				errorBuilder.append(error);
			}
		}
		return errorBuilder.toString();
	}

	/**
	 * 按事件类别调用事件生成凭证服务
	 * @param paramStr
	 * @param entry 事件类别及其事件id集合
	 * @return 错误信息
	 */
	private String eventBuildVoucher(final String paramStr, final Map.Entry<Long, Set<Long>> entry) {
		// Passes the operation's entity type id, the event ids of one class, the parameter JSON
		// and the event class id to the remote eventBuildVoucher.
		return (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
				"eventBuildVoucher",
				new Object[]{this.getOperationContext().getEntityTypeId(), entry.getValue(), paramStr, entry.getKey()});
	}

	/**
	 * Starts from the operation metadata parameter converted to JSON and back into a map, or an
	 * empty map when it is absent. The multidap flag goes into the nested "parameter" JSON when
	 * that exists, else at the top level. Option variables are copied in one by one; later puts
	 * win, and operationKey and opr are written last.
	 */
	private String parseParams(final Object params, final String opr) {
		Map<Object, Object> param;
		if (params != null) {
			String paramStr = SerializationUtils.toJsonString(params);
			if (paramStr != null) {
				param = SerializationUtils.fromJsonString(paramStr, Map.class);
			} else {
				param = new HashMap<>(16);
			}
		} else {
			param = new HashMap<>(16);
		}

		if (this.getOption().containsVariable("multidap")) {
			String parameter = (String) param.get("parameter");
			if (parameter != null) {
				Map<Object, Object> multidapParam = SerializationUtils.fromJsonString(parameter, Map.class);
				// Boolean.valueOf yields true only for "true" ignoring case; e.g. "1" becomes
				// false.
				multidapParam.put("multidap", Boolean.valueOf(this.getOption().getVariableValue("multidap")));
				param.put("parameter", SerializationUtils.toJsonString(multidapParam));
			} else {
				param.put("multidap", Boolean.valueOf(this.getOption().getVariableValue("multidap")));
			}
		} else {
			// Without a multidap option, the flag is copied from the metadata's nested parameter
			// JSON to the top level, even when that value is null.
			Object paramObj = this.operateMetaMap.get("parameter");
			if (paramObj != null) {
				Object paramValue = ((Map<?, ?>) paramObj).get("parameter");
				if (paramValue != null) {
					Map<Object, Object> multidapMap = SerializationUtils.fromJsonString(paramValue.toString(), Map.class);
					param.put("multidap", multidapMap.get("multidap"));
				}
			}
		}

		if (this.getOption().containsVariable("tempId")) {
			param.put("tempInfo", this.getOption().getVariableValue("tempId"));
		}
		if (this.getOption().containsVariable("ignoretemplateunique")) {
			param.put("ignoretemplateunique", this.getOption().getVariableValue("ignoretemplateunique"));
		}
		if(this.getOption().containsVariable("mergeCode")){
			String mergeCode = this.getOption().getVariableValue("mergeCode");
			if(StringUtils.isNotEmpty(mergeCode)){
				// Every entry of the mergeCode JSON is merged in and can overwrite keys set above.
				Map<String, String> mergeCodeMap = SerializationUtils.fromJsonString(mergeCode, Map.class);
				param.putAll(mergeCodeMap);
			}
		}
		if (this.getOption().containsVariable("GenerateProcessKey")) {//生成进度key
			String generateProcessKey = this.getOption().getVariableValue("GenerateProcessKey");
			// Also stores the key in the field, so the progress cache written after this run uses
			// it.
			this.GenerateProcessKey = generateProcessKey;
			param.put("GenerateProcessKey",generateProcessKey);
		}
		if(this.getOption().containsVariable("gl_intellexecschema")){
			param.put("buildType","B");
		}
		if (this.getOption().containsVariable("ai_buildvchwizard")){
			// When both options are present, buildType ends as "C" because this put runs after the
			// "B" one.
			param.put("buildType","C");
		}

		if (this.getOption().containsVariable("BuildVoucherType")) {
			param.put("BuildVoucherType","1");
		}

		if (this.getOption().containsVariable("isBizGenerateVoucher")) {
			param.put("isBizGenerateVoucher", this.getOption().getVariableValue("isBizGenerateVoucher"));
		}
		if (this.getOption().containsVariable("buildBizvoucherFromMidle")) {
			param.put("buildBizvoucherFromMidle", this.getOption().getVariableValue("buildBizvoucherFromMidle"));
		}

		//是否开启互斥锁
		if (this.getOption().containsVariable("isopenmutexlock")) {
			param.put("isopenmutexlock", this.getOption().getVariableValue("isopenmutexlock"));
		}
		// 是否开启全部模板
		if (this.getOption().containsVariable("openalltemplate")) {
			param.put("openalltemplate", this.getOption().getVariableValue("openalltemplate"));
		}
		log.info("--DAP--start--ignorebillstatus1:"+this.getOption().containsVariable("ignorebillstatus"));
		if (this.getOption().containsVariable("ignorebillstatus")) {
			param.put("ignorebillstatus", this.getOption().getVariableValue("ignorebillstatus"));
			log.info("--DAP--start--ignorebillstatus2:"+this.getOption().getVariableValue("ignorebillstatus"));
		}
		if(this.getOption().containsVariable("preBuild")){
			param.put("preBuild","preBuild");
		}



		param.put("operationKey", this.operationKey);
		if (opr != null) {
			param.put("opr", opr);
		}

		return SerializationUtils.toJsonString(param);
	}

	/**
	 * For ai_event operations the ids are grouped by bill type. Groups whose type is ai_event are
	 * split again by event class, and other groups go to buildVoucher with their own type. Errors
	 * are joined without a separator.
	 */
	private String dispatchGenVoucher(final Set<Long> billIds, final String paramStr) {
		StringBuilder error = new StringBuilder();

		if ("ai_event".equals(this.getOperationContext().getEntityTypeId())) {
			Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(billIds);
			for (Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
				String errorMsg;
				if ("ai_event".equals(billTypeGroup.getKey())) { //事件数据按照类型单独生成凭证
					// Only this group's ids are passed here. splitEventBuildVoucher queries ai_event, so
					// only ids found there are grouped by event class.
					errorMsg = this.splitEventBuildVoucher(new HashSet<>(billTypeGroup.getValue()), paramStr);
				} else {
					errorMsg = this.buildVoucher(billTypeGroup.getKey(), new HashSet<>(billTypeGroup.getValue()), paramStr);
				}
				if (StringUtils.isNotBlank(errorMsg))
					error.append(errorMsg);
			}
		} else { // 直接调用
			String errorMsg = this.buildVoucher(this.getOperationContext().getEntityTypeId(), billIds, paramStr);
			if (StringUtils.isNotBlank(errorMsg))
				error.append(errorMsg);
		}
		log.info("#####dispatchGenVoucher--error:" + error);
		return error.toString();
	}


	/**
	 *
	 * @param billType 要生成凭证的单据类型
	 * @param billIds 要生成凭证的单据id集合
	 * @param paramStr 各种参数
	 * @return 错误信息
	 */
	private String buildVoucher(String billType, final Set<Long> billIds, final String paramStr) {
		// Selects the remote method. A scheme option takes precedence and adds the scheme string.
		// Otherwise onTime must equal "true" exactly to call onTimeBuildVoucher, with the
		// ontimeoperatekey value or null. Any other case calls plain buildVoucher.
		String errorMsg;
		if(this.getOption().containsVariable("scheme")){ //执行服务方案
			String schemeStr = this.getOption().getVariableValue("scheme");
			errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
					"buildVoucher", new Object[]{billType, billIds, paramStr, schemeStr});
		}
		else if(this.getOption().containsVariable("onTime") && "true".equals(this.getOption().getVariableValue("onTime"))){
			String ontimeoperatekey = null;
			if (this.getOption().containsVariable("ontimeoperatekey")) {
				ontimeoperatekey = this.getOption().getVariableValue("ontimeoperatekey");
			}
			errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
					"onTimeBuildVoucher", new Object[]{billType, ontimeoperatekey, billIds, paramStr});
		}else{
			errorMsg = (String) DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
					"buildVoucher", new Object[]{billType, billIds, paramStr});
		}
		return errorMsg;
	}

	/**
	 * 设置进度key  GenerateProcessKey
	 */
	private void setGenerateProKey(){
		// When the option is absent, the field keeps its current value.
		if (this.getOption().containsVariable("GenerateProcessKey")) {//生成进度key
			String generateProcessKey = this.getOption().getVariableValue("GenerateProcessKey");
			this.GenerateProcessKey = generateProcessKey;
		}
	}

	/**
	 * 获取生成进度key
	 */
	@Override
	public String getGenerateProcessKey(){
		// Holds the empty string until setGenerateProKey or parseParams finds a GenerateProcessKey
		// option.
		return this.GenerateProcessKey;
	}

}
