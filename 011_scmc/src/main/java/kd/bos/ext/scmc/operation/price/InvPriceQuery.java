/*
 * Fetches cost prices for the selected rows of one entry grid on a bill and writes them into a
 * price field. On initialize it reads a JSON option map and may create a hook plugin from it.
 * invokeOperation then runs three steps. It checks the bill and stores the target currency,
 * business date and exchange-rate table in fields. It builds one query map per selected row and
 * calls the cost-price business service. It converts each returned price into the bill currency
 * and sets it on its row. The plugin, if any, is called after the query is built, before filling
 * and after filling.
 */
package kd.bos.ext.scmc.operation.price;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 包含物料字段的单据上放置一操作，用以发起取价
 */
public class InvPriceQuery extends FormOperate{

	
	private static final Log log = LogFactory.getLog(InvPriceQuery.class);
	
	/**
	 * Options parsed from the operation's "parameter" JSON, read under the keys pluginname,
	 * entrykey and pricekey. This is an empty map when the text is blank, so every lookup then
	 * returns null.
	 */
	private Map<String, Object> mapParam;
	
	private AbstractInvPriceQueryPlugin plugin = null;
	
	private String entryKey = null;
	
	private String priceKey = null;
	
	/**
	 * This field, exrateDate and targetCurrency are set by preparedPricingInfo and read by
	 * fillToBill for currency conversion, so preparation must run first.
	 */
	private long exrateTableId = 0;
	
	private Date exrateDate = null;	
	
	private long targetCurrency = 0;
	
	@Override
	public void initialize(Map<String, Object> arg) {
		super.initialize(arg);
		
		// Expects the argument map to hold a nested "parameter" map whose own "parameter" entry is
		// the JSON text.
		Map<String, Object> custParamObj = (Map<String, Object>)(arg.get("parameter"));
		String paramValue = (String)custParamObj.get("parameter");
		if(StringUtils.isBlank(paramValue)){
			mapParam = new HashMap<>(16);
		}
		else{
			mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
		}
		
		String pluginName = (String)mapParam.get("pluginname");
		if(StringUtils.isNotBlank(pluginName)){
			Object newInstance = null;
			try {
				// Creates the plugin through its public no-arg constructor. Any reflection failure
				// is logged and turned into a business exception.
				newInstance = Class.forName(pluginName).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				log.error("InvPriceQuery取价插件实例化失败：", e);
				throw new KDBizException(ResManager.loadKDString("取价插件实例化失败，请检查操作的插件配置后重试。", "BOSEXT-E-056784", "bos-ext-scmc"));
			}
			
			// The class named by pluginname must extend AbstractInvPriceQueryPlugin.
			if (!(newInstance instanceof AbstractInvPriceQueryPlugin)){
				throw new KDBizException(ResManager.loadKDString("取价插件未实现IInvPriceQueryPlugin接口，请处理后重试。", "BOSEXT-E-725864", "bos-ext-scmc"));
			}
			
			plugin = (AbstractInvPriceQueryPlugin)newInstance;
			// Gives the plugin a reference back to this operation.
			plugin.setOp(this);
		}
	}
	
	@Override
	public OperationResult invokeOperation(){
		
		// Every check happens here, so a bad bill throws before the pricing service is ever
		// called.
		preparedPricingInfo();
		
		Map<Object, Map<String, Object>> result = queryPrice(); 
		
		fillToBill(result);
		
		// The base operation runs only after the prices are already in the model.
		return super.invokeOperation();
	}		
	
	/**准备取价信息
     */
	private void preparedPricingInfo() {
		entryKey = (String) mapParam.get("entrykey");
		
		priceKey = (String) mapParam.get("pricekey");
		
		// Fixed bill field keys: the business date, settlement currency and per-row material.
		String exrateDateKey = "biztime";
		String currencyKey = "settlecurrency";
		String materialKey = "material";		
		
		
		IDataModel model = getView().getModel();
		
		BillEntityType type = (BillEntityType) model.getDataEntity().getDataEntityType();
		
		//检查是否选择
		EntryGrid entryGrid = (EntryGrid) getView().getControl(entryKey);
		int[] selectRowIndexs = entryGrid.getSelectRows();
		// Stops if no row of the configured entry grid is selected.
		if(selectRowIndexs == null || selectRowIndexs.length == 0) {
			String failReason = ResManager.loadKDString("请至少选择一行分录。", "PlsSelectOneEntry","bos-ext-scmc");
			throw new KDBizException(failReason);
		}
		
		//检查物料
		StringBuilder noMaterialEntry =  new StringBuilder();
		boolean allHaveMaterial = true;
		// One line is added per selected row with no material, shown 1-based. Rows 0 and 3 lacking
		// material produce lines for rows 1 and 4. All rows are checked before throwing, so the
		// user sees every gap at once.
		String failReason = ResManager.loadKDString("分录第%s行未录入物料。\n", "EntryNotInsertMaterial","bos-ext-scmc");
		for(int rowIndex : selectRowIndexs) {
			DynamicObject material = (DynamicObject)model.getValue(materialKey, rowIndex);
			if(material == null) {				
				allHaveMaterial = false;
				noMaterialEntry.append(String.format(failReason, rowIndex + 1));
			}
		}
		
		if(allHaveMaterial == false)
			throw new KDBizException(noMaterialEntry.toString());
		
		
		//检查主业务组织
		String mainOrgKey = type.getMainOrg();
		if(StringUtils.isEmpty(mainOrgKey)) {
			throw new KDBizException(ResManager.loadKDString("单据未配置主业务组织。", "BillNotConfigMainOrg","bos-ext-scmc"));
		}
		
		DynamicObject mainOrg = (DynamicObject)model.getValue(mainOrgKey);
		if(mainOrg==null) {
			throw new KDBizException(ResManager.loadKDString("单据主业务组织为空。", "MainOrgIsEmpty","bos-ext-scmc"));
		}						
		
		//取业务日期
		exrateDate = (Date)model.getValue(exrateDateKey);
		if(exrateDate == null) {
			throw new KDBizException(ResManager.loadKDString("请输入业务日期。", "PlsInputBizTime","bos-ext-scmc"));
		}
		
		//取币种
		DynamicObject currency = (DynamicObject)model.getValue(currencyKey);
		if(currency == null) {
			throw new KDBizException(ResManager.loadKDString("请输入币种。", "PlsInputCurrency","bos-ext-scmc"));
		}
		this.targetCurrency = currency.getLong("id");
		
		
		// The exchange-rate table is looked up from the main organisation's id; only the
		// "exchangeRateTableID" entry is used.
		Map<String, Long> currencyAndExRateTable = PricingUtils.getCurrencyAndExRateTable(mainOrg.getLong("id"));
		if(currencyAndExRateTable==null || currencyAndExRateTable.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("主业务组织未设置汇率表。", "MainOrgNotSetExrateTable","bos-ext-scmc"));
		}			
		
		//取汇率表
		exrateTableId = currencyAndExRateTable.get("exchangeRateTableID");											
		
	}

	
	/**查询取价信息
     */
	private Map<Object, Map<String, Object>> queryPrice() {
		Map<Long, Map<String, Object>> allparams = buildPriceParam();
		
		executeAfterBuildQueryPraram(allparams);
			
		Map<Object, Map<String, Object>> costPriceResult = new HashMap<>();
		try {
			// The service gets the row-indexed parameter map and returns results keyed by the same
			// row index. Each result map holds "price" and "currency". On any exception the
			// parameters and the stack trace text are logged, and the stack trace text is rethrown
			// as a business exception.
			costPriceResult = (Map<Object, Map<String, Object>>)DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostPriceService", "getPrice", new Object[] {allparams}); 
        }catch(Exception e){
        	String erroInfo = String.format(ResManager.loadKDString("价格查询：\n调用核算成本价取价服务异常：%s\n", "BOSEXT-E-326402", "bos-ext-scmc"), ExceptionUtils.getExceptionStackTraceMessage(e));
            log.info("InvPriceQuery查询参数:" + allparams);
            log.info("InvPriceQuery错误信息:" + erroInfo);
            throw new KDBizException(erroInfo);
        }	
		
		return costPriceResult;
	}
	
	/**构造核算成本价取价参数
     */
	private Map<Long, Map<String, Object>> buildPriceParam() {
		IDataModel model = getView().getModel();			
		
		DynamicObject bill = model.getDataEntity(true);		
		MainEntityType entityType = (MainEntityType)bill.getDataEntityType();		
		String entityTypeStr = entityType.getName();
		
		EntryGrid entryGrid = (EntryGrid) getView().getControl(entryKey);
		int[]selectRowIndexs = entryGrid.getSelectRows();
		
		Set<String> entities = new HashSet<>();
		entities.add(entityTypeStr);
		// Asks the service, per entity name, for a map from cost-field key to bill-field key.
		Map<String, Map<String, String>> resultMapping = (Map<String, Map<String, String>>)DispatchServiceHelper.invokeBizService("fi", "cal", "CalCostPriceService", "getBillFields", new Object[] {entities}); 
		if(resultMapping == null || resultMapping.size() == 0) {
			String failReason = ResManager.loadKDString("“%s”未配置核算字段映射配置，无法进行价格查询。", "NotConfigFiCalBillField","bos-ext-scmc");
			throw new KDBizException(String.format(failReason, bill.getDataEntityType().getDisplayName()));
		}		
		
		Map<String, String> fiedlMap = resultMapping.get(entityTypeStr);		
		Map<String, String> headMap = new HashMap<>(fiedlMap.size());
		Map<String, String> entryMap = new HashMap<>(fiedlMap.size());

		for(Map.Entry<String, String> fieldKeys : fiedlMap.entrySet()) {
			String costfieldKey = fieldKeys.getKey();
			String billfieldKey = fieldKeys.getValue();
			
			// Each bill field is sorted by the name of its parent. It goes to the header map if
			// the parent is the bill itself, or to the entry map if the parent is the configured
			// entry. Fields under any other entry are dropped.
			IDataEntityProperty findProperty = entityType.findProperty(billfieldKey);
			String parentKey = findProperty.getParent().getName();
			if(StringUtils.isEmpty(parentKey))
				continue;
			
			if(parentKey.equals(entityTypeStr)) {
				headMap.put(costfieldKey, billfieldKey);
				continue;
			}
			
			if(parentKey.equals(entryKey)) {
				entryMap.put(costfieldKey, billfieldKey);
				continue;
			}			
		}
	
		Map<Long, Map<String, Object>> allparams = new HashMap<>(selectRowIndexs.length);							
		// Header values are computed once and copied into every row map. Entry values are put
		// after them, so an entry value wins on the same cost key.
		Map<String, Object> pricingHeadParam = PricingUtils.getPricingParam(bill,headMap);
		for(int rowIndex : selectRowIndexs) {
			Map<String, Object> pricingParam = new HashMap<>(2);
			pricingParam.putAll(pricingHeadParam);
			pricingParam.putAll(PricingUtils.getPricingParam(model.getEntryRowEntity(entryKey, rowIndex), entryMap));
			
			// A row that yields no values is left out of the query, so fillToBill later reports it
			// as failed.
			if(pricingParam.size() == 0)
				continue;
			
			//添加区分单据类型信息
			pricingParam.put("entityobject", entityTypeStr);
			// Keyed by the row index as a Long; fillToBill looks results up with the same (long)
			// cast.
			allparams.put((long)rowIndex, pricingParam);
		}			
		
		return allparams;
	}
	
	/**填充单据
     * @param result
     */
	private void fillToBill(Map<Object, Map<String, Object>> result) {
		IDataModel model = getView().getModel();
		
		executeBeforeFillBill(result);
		
		EntryGrid entryGrid = (EntryGrid) getView().getControl(entryKey);
		// The grid selection is read again, so it must match the one used to build the query.
		int[]selectRowIndexs = entryGrid.getSelectRows();		
		
		boolean isAllPricingSuccess = true;
		StringBuilder strs = new StringBuilder();
		// Caches one rate per source currency, so each currency's rate is fetched at most once per
		// run.
		Map<Long, BigDecimal> currencyExrate = new HashMap<>(result.size());		
		
		for (int rowIndex : selectRowIndexs) {
			Map<String, Object> priceResult = result.get((long)rowIndex);
			if ( priceResult == null || priceResult.size() == 0){
				isAllPricingSuccess = false;
				strs.append(String.format(ResManager.loadKDString("分录第%s行获取价格失败。\n", "EntryPriceGetFail","bos-ext-scmc"), rowIndex+1));
				continue;
			}
			BigDecimal price = (BigDecimal)priceResult.get("price");
			// The cast unboxes the value, so the service must return the currency id as a Long.
			long currencyId = (long)priceResult.get("currency");
			
			// A price in another currency is multiplied by the rate for the business date. A price
			// of 10 at a rate of 7 is written as 70; a price already in the bill currency is
			// written unchanged.
			if(this.targetCurrency != currencyId) {
				BigDecimal exRate = currencyExrate.get(currencyId);
				if(exRate == null) {
					exRate = PricingUtils.getExRate(this.exrateTableId, currencyId, this.targetCurrency, this.exrateDate);
					currencyExrate.put(currencyId, exRate);
				}
				price = price.multiply(exRate);
			}
			model.setValue(priceKey, price, rowIndex);			
		}
		
		// Runs after every row has been set and before the notification.
		executeAfterFillBil();
		
		// If any row failed, a tip lists the failed rows. The rows that did get a price keep their
		// new values.
		if(!isAllPricingSuccess) {
			getView().showTipNotification(strs.toString());
		}
		else{
			getView().showSuccessNotification(ResManager.loadKDString("价格查询成功。", "PriceQuerySuccess","bos-ext-scmc"));
		}
	}	
	
	/**
	 * Each hook helper does nothing when no plugin was configured.
	 */
	private void executeAfterBuildQueryPraram(Object param){
		if (plugin == null){
			return;
		}
		plugin.afterBuildQueryPraram(param);
	}
	
	private void executeBeforeFillBill(Object result){
		if (plugin == null){
			return;
		}
		plugin.beforeFillBill(result);
	}
	
	private void executeAfterFillBil(){
		if (plugin == null){
			return;
		}
		plugin.afterFillBill();
	}
}
