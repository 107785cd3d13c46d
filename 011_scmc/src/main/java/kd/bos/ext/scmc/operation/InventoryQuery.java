/*
 * Opens the modal inventory query form (im_materialinvacc) for the bill being edited, passing
 * filter values taken from the bill and instructions for writing results back. initialize parses
 * the operation's JSON parameter into mapParam. invokeOperation then fills mapParam in one of two
 * ways: from an enabled im_invqueryconf record when the im_invdbparam switch "newInvqryCfg" is
 * "1", or from the parameter's own field list otherwise. It then checks the selected entry row,
 * required fields and kit product type before building the query values and showing the form. The
 * instance fields billtype, entrykey, rows, row, mapParam and isDraw are set in that order and
 * read by the helper methods, so the helpers only work when called from inside invokeOperation.
 */
package kd.bos.ext.scmc.operation;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.SCMCLang;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class InventoryQuery extends FormOperate {
	
	private static final Log log = LogFactory.getLog(InventoryQuery.class);
	
	/**
	 * Value that means "switched on", both for the im_invdbparam switch and for the enable field
	 * of a query configuration.
	 */
	private static final String NEWCFG_ENABLE = "1";
	private static final String KEY_METADATAKEY 			= "metadatakey";
	private static final String KEY_CURRENTMETADATAKEY 		= "currentmetadatakey";
	private static final String KEY_QFILTER 				= "qfilter";
	private static final String KEY_UPDATE 					= "update";
	private static final String KEY_MATCH 					= "match";
	private static final String KEY_ORDER 					= "returnorder";
	private static final String KEY_RETURNCLNO 				= "returncolno";
	private static final String KEY_RETURNCL 				= "returncol";
	private static final String BD_MATERIAL 				= "bd_material";
	private static final String IM_MATERIALINVACC 			= "im_materialinvacc";
	private static final String INVQUERYCONF_META 			= "im_invqueryconf" ;
	private static final String CFG_SRCBILLOBJ 				= "srcbillobj" ;
	private static final String CFG_SRCBILLENTRY 			= "srcbillentry" ;
	private static final String CFG_OPERATEKEY   			= "operatekey" ;
	private static final String CFG_ENABLE  	 			= "enable" ;	
	private static final String MATERIALINVACC_CALLBACK 	= "materialinvaccCallBack";
	/**
	 * Class named in the close callback when the configured deal type is "systemdeal".
	 */
	private static final String CLASS_CALLBACK 				= "kd.bos.ext.scmc.operation.InventoryQueryCallBack";
	private static final String BILL_STATUS_A 				= "A";						
	private static final String KEY_FIELDMUSTINPUT 			= "fieldmustinput";
	public  static final String MUSTSELECTENTRY    			= "mustselectentry";		
	public  static final String INVFILTER			    	= "invfilterjson_tag";		
	public  static final String FILTERENTRY			    	= "filterentry";			
	public  static final String PREFILTERJSON_TAG    		= "prefilterjson_tag";		
	public  static final String IM_INV_REALBALANCE   		= "im_inv_realbalance";		
	/**
	 * Set from the current entity id at the start of invokeOperation; the configuration lookup and
	 * the metadata reads use it.
	 */
	private String billtype;
	/**
	 * Key of the entry grid whose selected row drives the query. It comes from the configuration,
	 * or from the field mapping on the legacy path, and stays null when nothing matches.
	 */
	private String entrykey;
	private String operatekey;
	/**
	 * Indexes of the selected grid rows; row holds the first of them, or -1 when no row is
	 * selected.
	 */
	private int[] rows;
	private int row = -1;
	/**
	 * Parsed operation parameter. It is extended with "settingparam", "fielddata",
	 * "expandUpdateFields" and "isDraw", then sent to the dialog and returned to the parent view.
	 */
	private Map<String,Object> mapParam;
	private boolean isDraw = false;
	/**
	 * Apps for which extra filters and update fields are fetched from the scmc InvqueryService;
	 * bills from any other app only get the configured inventory filter.
	 */
	private static final Set<String> enableApps = new HashSet<String>(Arrays.asList("im", "pm", "sm"));

	/**
	 * A blank operation parameter leaves an empty map, and the legacy path then rejects
	 * the query.
	 */
	public void initialize(Map<String, Object> opMeta) {
		super.initialize(opMeta);
		this.operatekey = ((String) opMeta.get("key"));
		// The operation metadata holds a nested "parameter" map, and that map's own "parameter"
		// entry is a JSON string that is parsed into mapParam.
		Map<String, Object> custParamObj = (Map<String, Object>)opMeta.get("parameter");
		String paramValue = (String)custParamObj.get("parameter");
		if (StringUtils.isBlank(paramValue)) {
			this.mapParam = new HashMap<>();
		} else {
			this.mapParam = ((Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class));
		}
	}

	public OperationResult invokeOperation() {

		IFormView view = getView();

		this.billtype = getEntityId();	
		boolean isOlationByUser = false;
		// The new path replaces the legacy field list with the configuration record, so both paths
		// leave mapParam with the same "settingparam" and "fielddata" layout.
		if(isUseNewCfg()) {
			DynamicObject cfg = this.getInvQueryCfg();
			// Null means no enabled configuration matches this bill and operation key. Several
			// matches are rejected inside getInvQueryCfg.
			if (cfg == null) {
				throw new KDBizException(ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
						InventoryQuery.class.getSimpleName()+"_5",
						"bos-ext-scmc"));
			}
			this.entrykey = cfg.getString(CFG_SRCBILLENTRY);
			isOlationByUser = cfg.getBoolean("isolationbyuser");
			
			this.getMapparamFromCfg(cfg);
			
		}else{
			if (this.mapParam.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询，请联系管理员处理。",
						InventoryQuery.class.getSimpleName()+"_5",
						"bos-ext-scmc"));
			}
			// The legacy path takes entrykey from the field mapping and fixes the return order of
			// the fields.
			this.setOldMapparam();
		}

		// Must run after entrykey is set, because it reads the entry rows and links of that entry.
		this.isDraw = isDrawByBOTP();

		EntryGrid entryGrid = (EntryGrid) view.getControl(this.entrykey);
		this.rows = entryGrid.getSelectRows();
		// Only the first selected row feeds the per-row values. Entry-field filtering later
		// rejects multi-row selections through validMultiRows.
		if (this.rows.length > 0) this.row = this.rows[0];
		// A row is required when the bill was pushed down from an upstream bill or the
		// configuration demands it. Returning through super ends the operation without opening the
		// dialog.
		if(this.row < 0 && (isDraw || this.getMustSelectEntry())) {
			getView().showTipNotification(ResManager.loadKDString("请选择单据体后，再查询库存。", "mustSelectEntry",
					"bos-ext-scmc"));
			return super.invokeOperation();
		}

		if (!checkMustInputFields()) {
			return super.invokeOperation();
		}
		// The result is either the string "false" for a kit parent (the tip is already shown), a
		// message for a kit child on certain sales bills, or null.
		String kitResult = checkKitProductType();
		if ("false".equals(kitResult)) {
			return super.invokeOperation();
		}
		JSONObject param = new JSONObject();

		// Besides returning the filter values, this step may write supply types into the entry
		// rows (updReqTypeByEntry) before any value is read.
		JSONObject fieldQFilter = this.getJsonObjectQFilterByBillField();
		param.put("qfilterfield", fieldQFilter);
		param.put("billType", this.billtype);
		//是否按用户隔离
		param.put("isOlationByUser",isOlationByUser);
		log.info("解析之后过滤字段信息:" + fieldQFilter);
		// This also removes the configured QFilter list from settingparam (through getInvFilter),
		// so mapParam no longer carries it when it is added to the dialog parameter.
		this.fillExpandFilterAndUpdateFields(view, param);
		param.put("mapparam", this.mapParam);
		param.put("isDraw", this.isDraw);
		// Both the dialog parameter and the map handed back to the parent record whether the bill
		// was pushed down.
		this.mapParam.put("isDraw", this.isDraw);
		if (StringUtils.isNotBlank(kitResult)) {
			param.put("kitResult", kitResult);
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("im_materialinvacc");

		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("库存查询", "InventoryQuery_1", "bos-ext-scmc",
				new Object[0]));
		parameter.setCustomParam("param", param);
		// Both paths guarantee that settingparam exists. With "systemdeal" the fixed callback
		// class handles the returned rows; with "plugindeal" the configured plugin and action id
		// do; any other value leaves the dialog without a close callback.
		Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.get("settingparam");
		String dealType = (String) settingParam.get("dealtype");
		if("systemdeal".equals(dealType)) {
			parameter.setCloseCallBack(new CloseCallBack(CLASS_CALLBACK, MATERIALINVACC_CALLBACK));
		}else if("plugindeal".equals(dealType)) {
			String pluginName = (String) settingParam.get("pluginname");
			String actionId = (String) settingParam.get("actionid");
			parameter.setCloseCallBack(new CloseCallBack(pluginName, actionId));
		}
		view.showForm(parameter);
		
		// Hands the finished mapParam to the parent view after the dialog is shown.
		view.returnDataToParent(this.mapParam);

		return super.invokeOperation();
	}
	/**
	 * 获取必选单据体
	 * @return boolean
	 */
	private boolean getMustSelectEntry() {
		// A missing or null configuration value counts as false; on the legacy path setOldMapparam
		// always stores false.
		boolean mustSelectEntry = false;
		Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.get("settingparam");
		if(settingParam.get(MUSTSELECTENTRY) !=null) {
			mustSelectEntry = (Boolean) settingParam.get(MUSTSELECTENTRY);
		}
		return mustSelectEntry;
	}
	
	private static boolean isUseNewCfg() {
		// Reads the cached im_invdbparam row keyed "newInvqryCfg". The new configuration is used
		// only when its value equals "1"; a missing row or any other value selects the legacy
		// path.
		DynamicObject invdbParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam", "value",
                new QFilter("key", QCP.equals,"newInvqryCfg").toArray());
		if(invdbParam != null && NEWCFG_ENABLE.equals(invdbParam.getString("value"))) {
			return true;
		}
		return false;
	}

	/*
	 * (非 Javadoc)
	 * 获取单据库存查询配置 <br>
	 * @return im_invqueryconf
	 */
	private DynamicObject getInvQueryCfg() {
		// Matches configurations by source bill, operation key and enable flag "1".
		Map<Object, DynamicObject> cfgs = BusinessDataServiceHelper.loadFromCache(
				INVQUERYCONF_META,
				new QFilter(CFG_SRCBILLOBJ, QCP.equals, billtype)
                .and(CFG_OPERATEKEY, QCP.equals, this.operatekey)
				.and(CFG_ENABLE, QCP.equals, NEWCFG_ENABLE)
				.toArray());
		if (null != cfgs && !cfgs.isEmpty()) {
			// Two enabled rules for the same bill and operation would make the query ambiguous, so
			// the user is told to disable or delete the extras.
			if (cfgs.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("单据库存查询配置了多个启用规则，请禁用或者删除多余的规则。",
						InventoryQuery.class.getSimpleName() + "_6",
						"bos-ext-scmc"));
			}
			return cfgs.values().toArray(new DynamicObject[0])[0];
		} else {
			return null;
		}
	}
	
	private void getMapparamFromCfg(DynamicObject cfg){
		
		// Reuses any settingparam map already present in the operation parameter and overwrites
		// the keys below with configuration values.
		Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.getOrDefault("settingparam", new HashMap<>(12));
		this.mapParam.put("settingparam", settingParam);
		
		settingParam.put("entrykey", this.entrykey);
		settingParam.put("operatekey", this.operatekey);
		
		settingParam.put("returntype", cfg.get("returntype"));
		settingParam.put("dealtype", cfg.get("dealtype"));
		//设置数量回写类型
		settingParam.put("qtyrule", cfg.get("qtyrule"));
		settingParam.put("proqtyfield", cfg.get("proqtyfield"));
		
		
		settingParam.put("actionid", cfg.get("actionid"));
		settingParam.put("newdeal",cfg.get("newdeal"));
		//设置不更新字段
		settingParam.put("entrynoupdatefieldkey", cfg.get("entrynoupdatefieldkey"));
		//设置供应类型
		settingParam.put("requiretypekey", cfg.get("requiretypekey"));
		//设置客户插件
		settingParam.put("pluginname", cfg.get("pluginname"));
		//设置快捷过滤插件
		settingParam.put("filterpluginname", cfg.get("filterpluginname"));
		//设置单位换算
		settingParam.put("unittran", cfg.get("unittran"));
		//设置中间插入
		settingParam.put("middleinsert", cfg.get("middleinsert"));
		//设置必填单据体
		settingParam.put("mustselectentry", cfg.get("mustselectentry"));
		//库存过滤条件
		List<QFilter> invFilters = getInvFilters(cfg);
		settingParam.put("invfilterjson_tag", invFilters);
		
		//处理字段需要转map格式
		DynamicObjectCollection entries = cfg.getDynamicObjectCollection("entryentity");
		
		// An existing field list is reused but cleared, so only the configuration's entry rows
		// remain.
		List<Map<String,Object>> fields = (List<Map<String, Object>>) this.mapParam.getOrDefault("fielddata", new ArrayList<>(entries.size()));
		this.mapParam.put("fielddata", fields);
		fields.clear();
		Map<String,Object> field ;
		for(DynamicObject entry : entries){
			field = new HashMap<>(9);
			// seq is 1-based, so the stored row is 0-based. For example, seq 3 becomes row 2,
			// which the comparator uses as the tie-breaker.
			field.put("row", entry.getInt("seq") - 1);
			field.put("metadatakey",entry.get("invacccol"));
			field.put("metadata", entry.get("invacccolno"));
			field.put("currentmetadatakey", entry.get("srcbillcol"));
			field.put("currentmetadata", entry.get("srcbillcolno"));
			field.put("qfilter", entry.get("qfilter"));
			field.put("update", entry.get("update"));
			field.put("match", entry.get("match"));
			field.put("returnorder", entry.get("returnorder"));
			field.put("fieldmustinput", entry.get(KEY_FIELDMUSTINPUT));
			//回写目标列字段标识
			field.put("returncolno",entry.get("returncolno"));
			//回写目标列字段
			field.put("returncol",entry.get("returncol"));
			
			
			fields.add(field);
		}
		
		// Sorts by return order, highest first, then by row. The comparator unboxes both values,
		// so every entry needs a non-null integer return order.
		fields.sort(new MapFieldComparator());
		
	}
	
	
	/**
	 * 获取库存过滤条件json
	 * @param cfg 库存查询配置
	 * @return List<QFilter>
	 */
	private List<QFilter> getInvFilters(DynamicObject cfg) {
		// Pre-filters are built against the current bill's entity type, and inventory filters
		// against the real-time balance entity im_inv_realbalance.
		IDataModel model = this.getView().getModel();
		MainEntityType dataEntityType = model.getDataEntityType();
		MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(IM_INV_REALBALANCE);
		
		
		DynamicObjectCollection filterEntries = cfg.getDynamicObjectCollection(FILTERENTRY);
		List<QFilter> invFilters = new ArrayList<>();
		
		for(DynamicObject filterEntry :filterEntries) {
			String preFilterJson = filterEntry.getString(PREFILTERJSON_TAG);
			// An entry with no pre-filter, or with one whose built script is empty, always
			// contributes its inventory filter.
			boolean matchPreFilter = true;
			if(StringUtils.isNotEmpty(preFilterJson)) {	
				FilterCondition filterCondition = SerializationUtils.fromJsonString(preFilterJson, FilterCondition.class);
				FilterBuilder filterBuilder = new FilterBuilder( dataEntityType, filterCondition );
				
				// The pre-filter is turned into a formula script. Each variable in the script is
				// read from the bill's head data entity and the script is evaluated; it must yield
				// a boolean.
				String filterScript = filterBuilder.buildFilterScript()[0];
				if (!StringUtils.isEmpty(filterScript)) {
					String [] variables = FormulaEngine.extractVariables(filterScript);
					Map<String,Object> params = new HashMap<>( variables.length );
					for( String variable : variables){
						params.put(variable, model.getDataEntity().get(variable));
					}
					matchPreFilter = (boolean)FormulaEngine.execExcelFormula( filterScript , params );
				}
				
			}
			
			// For example, with two filter entries where the first pre-filter evaluates to false
			// and the second has none, only the second entry's inventory filter is added.
			if(matchPreFilter) {
				String invFilterJson = filterEntry.getString(INVFILTER);
				if(StringUtils.isNotEmpty(invFilterJson)) {
					FilterCondition invFilterCondition = SerializationUtils.fromJsonString(invFilterJson, FilterCondition.class);
					FilterBuilder builder = new FilterBuilder(balEntityType,invFilterCondition);
					builder.buildFilter();
					invFilters.add(builder.getQFilter());
				}
			}
			
		}
		
		return invFilters;
		
	}
	
	/*
	 * 对老方式，构造Mapparam
	 */
	private void setOldMapparam() {
		// The legacy field list must exist and hold at least one field; an empty list stops the
		// query with a configuration error.
		List<Map<String, Object>> fields = (List<Map<String, Object>>) this.mapParam.get("fielddata");

		if (fields.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("库存查询失败，该单据尚未配置库存查询字段映射，请联系管理员处理。",
					InventoryQuery.class.getSimpleName()+"_11",
					"bos-ext-scmc"));
		}
		for (Map<String, Object> field: fields) {
			String invAccFieldKey = (String)field.get(KEY_METADATAKEY);
			// Return order on this path always comes from the inventory field key, replacing any
			// value in the parameter.
			field.put(KEY_ORDER, getDefaultReturnOrder(invAccFieldKey));
		}
		fields.sort(new MapFieldComparator());
		// Runs after sorting, so the entry key comes from the highest-ordered field that maps to
		// an entry column.
		this.entrykey = getBillEntryKeyFromMeta(fields);
		Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.getOrDefault("settingparam",new HashMap<>(12));
		this.mapParam.put("settingparam", settingParam);
		settingParam.put("entrykey", this.entrykey);
		settingParam.put("operatekey", this.operatekey);
		// The legacy path always turns off unit conversion, mid-grid insertion and the mandatory
		// row selection.
		settingParam.put("unittran", false);
		//老模式不开启单据体中间插入功能
		settingParam.put("middleinsert", false);
		//老模式默认不必选单据体
		settingParam.put(MUSTSELECTENTRY, false);
	}

	private String getBillEntryKeyFromMeta(List<Map<String, Object>> fields) {
		if ((null == fields) || (fields.size() == 0)) {
			return null;
		}
		for (Map<String, Object> field : fields) {
			String currentKey = (String)field.get(KEY_CURRENTMETADATAKEY);
			// Only dotted source keys point into an entry. The segment before the last one is
			// taken as the entry key, for example "billentry.material" gives "billentry".
			if ((currentKey != null) && (currentKey.indexOf('.') != -1)) {
				String[] keys = currentKey.split("\\.");
				String entityKey = keys[(keys.length - 2)];
				EntryGrid entryGrid = (EntryGrid)getView().getControl(entityKey);

				// The key is accepted only if the view has a control with that name; otherwise the
				// next field is tried, and null is returned if none matches.
				if (entryGrid != null) {
					return entityKey;
				}
			}
		}
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 是否由上游单据下推生成<br>
	 * @return
	 */
	private boolean isDrawByBOTP() {
		if ((this.entrykey == null) || (StringUtils.isBlank(this.entrykey))) {
			return false;
		}

		IDataModel model = getView().getModel();
		DynamicObjectCollection entrys = model.getEntryEntity(this.entrykey);
		if ((entrys == null) || (entrys.size() == 0)) {
			return false;
		}

		// Without link set metadata for this bill type, rows cannot carry upstream links, so the
		// bill is treated as not pushed down.
		LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(model
				.getDataEntityType().getName());
		if ((linkSet == null) || (linkSet.getItems() == null)
				|| (linkSet.getItems().isEmpty())) {
			return false;
		}

		// Starts from the link entity found under the entry in the entity metadata (possibly "").
		// A link set item whose parent is the entry overrides it.
		String linkEntityKey = getEntryLinkEntityKey();
		List<LinkSetItemElement> items = linkSet.getItems();
		for (LinkSetItemElement item : items) {
			if (this.entrykey.equals(item.getParentEntityKey())) {
				linkEntityKey = item.getLinkEntityKey();
				break;
			}
		}

		IDataEntityProperty dataEntityProperty = model.getDataEntityType()
				.findProperty(linkEntityKey);
		// An unknown link key, including "", means no link data can be read.
		if (dataEntityProperty == null) {
			return false;
		}

		// A single row with at least one upstream link is enough to treat the bill as pushed down.
		for (DynamicObject entry : entrys) {
			DynamicObjectCollection linkColl = entry
					.getDynamicObjectCollection(linkEntityKey);
			if ((linkColl != null) && (linkColl.size() > 0)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * (非 Javadoc)
	 * 按单据字段构造库存查询过滤值
	 * @return {}
	 */
	private JSONObject getJsonObjectQFilterByBillField() {
		// Maps each inventory field key with "qfilter" set to the bill value it should be filtered
		// by. A null value is stored where no value applies.
		JSONObject fieldQFilter = new JSONObject();

		IFormView view = getView();
		IDataModel model = view.getModel();

		List<Map<String, Object>> fields = (List<Map<String, Object>>) this.mapParam.get("fielddata");
		
		Map<String, Object> settingParam = (Map<String, Object>) this.mapParam.get("settingparam");
		
		//获取大类不更新字段
		String entryNoUpdateFieldkey = (String)settingParam.get("entrynoupdatefieldkey");
		if(entryNoUpdateFieldkey != null) {
			entryNoUpdateFieldkey = entryNoUpdateFieldkey.trim();
		}
		
		//设置供应类型
		String requireTypekey = (String)settingParam.get("requiretypekey");
		if(requireTypekey != null ) {
			requireTypekey = requireTypekey.trim();
		}
		if (fields != null) {
			boolean validMultiRowsFlag = true;
			
			// The supply type update and the no-update analysis run before any value is read, so
			// filter values see the supply types written into the rows.
			updReqTypeByEntry(entryNoUpdateFieldkey, requireTypekey,
					fields);
			/**设置不更新字段 */
			NoUpdateFieldsAnalysisExtHelper.setNoUpdateFields(getView().getModel(), entryNoUpdateFieldkey,
					requireTypekey, fields);
			
			// Lists the entry field keys named in the selected row's no-update field. Entry fields
			// in this list are left unfiltered, and the list stays empty when no row is selected.
			List<String> entryNoUpdateFieldValueList = Collections.emptyList();
			if((null != entryNoUpdateFieldkey && !entryNoUpdateFieldkey.isEmpty()) && (row > -1)){
				String entryNoUpdateFieldValue = (String)model.getValue(entryNoUpdateFieldkey,row);
				entryNoUpdateFieldValueList = NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);

			}
			for (Map<String, Object> field : fields) {
				// The cast requires every mapped field to carry a non-null "qfilter" flag.
				boolean isQFilter = (Boolean)field.get(KEY_QFILTER);
				if (isQFilter) {
					String currentKey = (String)field.get(KEY_CURRENTMETADATAKEY);
					String metaKey = (String)field.get(KEY_METADATAKEY);
					if (StringUtils.isBlank(currentKey)) {
						fieldQFilter.put(metaKey, null);
					} else if (currentKey.indexOf('.') != -1) {
						// The selection check runs once, on the first entry-based field, and only
						// when some field actually reads an entry row.
						if(validMultiRowsFlag) validMultiRows(model);
						setQFilterByEntryField(field, fieldQFilter, currentKey, metaKey, model,entryNoUpdateFieldValueList);
						validMultiRowsFlag = false;
					} else {
						setQFilterByHeadField(field, fieldQFilter, currentKey, metaKey, model);
					}
				}
			}
		}
		return fieldQFilter;
	}

	private void validMultiRows(IDataModel model) {
		Object billstatus = model.getValue("billstatus");
		//下推出来的单据体，校验批量
		if(isDraw && BILL_STATUS_A.equals(billstatus)) {
			if(this.rows.length != 1) {
				if(this.rows.length == 0) {
					throw new KDBizException(ResManager.loadKDString("请选择一行数据。", InventoryQuery.class.getSimpleName()+"_8", "bos-ext-scmc"));
				}else {
					throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请选择一行数据。", InventoryQuery.class.getSimpleName()+"_3", "bos-ext-scmc"));
				}
			}
			
		}else if(this.rows.length > 1) {
			throw new KDBizException(ResManager.loadKDString("不支持批量库存查询，请不选择或者选择一行数据。", InventoryQuery.class.getSimpleName()+"_4", "bos-ext-scmc"));
		}
	}

	private void validOrgNull(Map<String, Object> field, String metaKey, Object value) {
		// The organization filter is mandatory. A null organization value fails with a message
		// naming the bill column it is mapped to.
		if("org".equals(metaKey) && (value == null) ) {
			String orgColname = (String)field.get("currentmetadata");
			throw new KDBizException(SCMCLang.plsConfigToInvQuery(orgColname));
		}
	}

	private void setQFilterByHeadField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey, String metaKey, IDataModel model) {
		Object value = model.getValue(currentKey);
		
		validOrgNull(field, metaKey, value);

		// Reference fields contribute their "id"; plain values are used as they are.
		if ((value instanceof DynamicObject)) {
			fieldQFilter.put(metaKey, ((DynamicObject)value).get("id"));
		} else {
			fieldQFilter.put(metaKey, value);
		}
	}

	private void setQFilterByEntryField(Map<String, Object> field, JSONObject fieldQFilter, String currentKey, String metaKey, IDataModel model,List<String> entryNoUpdateFieldValueList) {
		String[] keys = currentKey.split("\\.");
		// Reads the last segment of the key as the entry field, for example "billentry.warehouse"
		// reads "warehouse" on the selected row.
		String key = keys[(keys.length - 1)];
		if(row > -1 && !entryNoUpdateFieldValueList.contains(key)) { 
			Object value = model.getValue(key, row);
			validOrgNull(field, metaKey, value);
			if ((value instanceof DynamicObject)) {
				// Reference values are turned into primary keys through getDynamicObjectKey, which
				// maps some material fields to their master id.
				Object pkid = getDynamicObjectKey(key, value);
				fieldQFilter.put(metaKey, pkid);
			} else {
				fieldQFilter.put(metaKey, value);
			}
		} else {
			fieldQFilter.put(metaKey, null);
		}
	}
	
	/*
	 * 给扩展条件和扩展更新字段赋值
	 */
	private void fillExpandFilterAndUpdateFields(IFormView view, JSONObject param) {
		String appid = view.getModel().getDataEntityType().getAppId();
		if(enableApps.contains(appid)) {
			// The app's InvqueryService gets the view, entry key, selected row and operation key,
			// and returns an extra filter that is combined with the configured inventory filter.
			QFilter expandQFilter = (QFilter)DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "getExpandFilter", new Object[] {view,this.entrykey,this.row,this.operatekey});
			
			QFilter invFilter = getInvFilter();
			if(invFilter != null) {
				if(expandQFilter != null) {
					expandQFilter = expandQFilter.and(invFilter);
				}else {
					expandQFilter = invFilter;
				}
			}
			
			// The filter is sent in serialized form and only when one exists, so the dialog has no
			// "expandQFilter" key otherwise.
			if(expandQFilter != null) param.put("expandQFilter", expandQFilter.toSerializedString());
			List<Map<String,String>> allUpdateFields = (List<Map<String,String>>)DispatchServiceHelper.invokeBizService("scmc", appid, "InvqueryService", "getExpandUpdateFields", new Object[] {view,this.entrykey,this.row,this.operatekey});
			
			this.mapParam.put("expandUpdateFields", allUpdateFields);
		}else {
			//其它应用，仅增加库存过滤条件
			QFilter invFilter = getInvFilter();
			if(invFilter != null) {
				param.put("expandQFilter", invFilter.toSerializedString());
			}
			// Other apps always get an empty update field list, so the dialog side never finds the
			// key missing.
			this.mapParam.put("expandUpdateFields", Collections.emptyList());
		}
		
	}
	
	private QFilter getInvFilter(){
		// Combines all configured inventory filters with AND, for example [a, b, c] gives
		// a.and(b).and(c). The list is removed from settingparam, so a second call returns null.
		List<QFilter> invFilters = (List<QFilter>)((Map<String, Object>) this.mapParam.get("settingparam")).get(INVFILTER);
		if(invFilters != null && !invFilters.isEmpty()) {
			((Map<String, Object>) this.mapParam.get("settingparam")).remove(INVFILTER);
			QFilter resultFilter = null;
			for(QFilter invFilter : invFilters) {
				if(resultFilter == null) {
					resultFilter = invFilter;
				}else {
					resultFilter = resultFilter.and(invFilter);
				}
			}
			
			return resultFilter;
			
		}
		return null;
	}

	private Object getDynamicObjectKey(String key, Object value) {
		Object pkid =  null;
		IDataEntityProperty dataEntityProperty = MetadataServiceHelper.getDataEntityType(getView().getEntityId()).getAllFields().get(key);
		// A material field whose base entity is not bd_material is resolved to the primary key of
		// its "masterid", so the filter uses the material master id. Every other reference uses
		// its own primary key.
		if (((dataEntityProperty instanceof MaterielProp)) && (!((MaterielProp)dataEntityProperty).getBaseEntityId().equals("bd_material"))) {
			DynamicObject material = ((DynamicObject)value).getDynamicObject("masterid");
			pkid = material.getPkValue();
		} else {
			pkid = ((DynamicObject)value).getPkValue();
		}
		return pkid;
	}
	
	private String getEntryLinkEntityKey() {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.billtype);

		Map<String, EntityType> allEntities = mainType.getAllEntities();

		for (EntityType entity : allEntities.values()) {
			// Returns the first link entry type whose parent is the current entry, or "" when
			// there is none.
			if (((entity instanceof LinkEntryType)) && (this.entrykey.equals(entity.getParent().getName()))) {
				return entity.getName();
			}
		}

		return "";
	}

	private static class MapFieldComparator implements Comparator<Map<String, Object>> {
		public int compare(Map<String, Object> field1, Map<String, Object> field2) {
			int order1 = (Integer)field1.get("returnorder");
			int order2 = (Integer)field2.get("returnorder");
			if (order1 != order2) {
				// Orders by return order, highest first; for example org (100) comes before
				// material (95). Equal orders fall back to ascending row, so rows 2 and 5 at order
				// 90 stay in that order.
				return order2 - order1;
			}
			return (Integer)field1.get("row") - (Integer)field2.get("row");
		}
	}
	
	/**
	 * 校验必填字段
	 * @return boolean
	 */
	private boolean checkMustInputFields() {
		List<Map<String, Object>> fields = (List<Map<String, Object>>) this.mapParam.get("fielddata");
		IDataModel model = getView().getModel();
		// Entry fields can only be checked against the selected row; with no row selected,
		// required entry fields are skipped.
		boolean isSelectRow = row > -1;
		List<String> entryNullList = new ArrayList<>();
		List<String> headNullList = new ArrayList<>();
		StringBuilder errorMsg = new StringBuilder(100);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.billtype);
		Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
		for (Map<String, Object> field : fields) {
			if (field.get(KEY_FIELDMUSTINPUT) == null) {
				// 该字段未配置必填项
				continue;
			}
			if (!(Boolean) field.get(KEY_FIELDMUSTINPUT)) {
				continue;
			}
			// 必填
			String srcBillCol = (String)field.get(KEY_CURRENTMETADATAKEY);
			// 判断是否单据头或者单据体
			if (srcBillCol.contains(".")) {
				if (!isSelectRow) {
					continue;
				}
				// The property is looked up by the last key segment. Keys unknown to the bill's
				// metadata are skipped rather than reported.
				String property = getPure(srcBillCol);
				IDataEntityProperty fieldProp = allFields.get(property);
				if (fieldProp == null) {
					continue;
				}
				Object value = model.getValue(property, row);
				if (isNullValue(value)) {
					entryNullList.add(fieldProp.getDisplayName().getLocaleValue());
				}
			} else {
				IDataEntityProperty fieldProp = allFields.get(srcBillCol);
				if (fieldProp == null) {
					continue;
				}
				Object value = model.getValue(srcBillCol);
				if (isNullValue(value)) {
					headNullList.add(fieldProp.getDisplayName().getLocaleValue());
				}
			}
		}
		// Head fields and entry fields get separate messages, with names joined by "、". The entry
		// message includes the 1-based row number, for example row index 0 shows as row 1.
		if (!headNullList.isEmpty()) {
			errorMsg.append(String.join("、", headNullList));
			errorMsg.append(ResManager.loadKDString("不能为空。",
					"MatchingRuleOutHandler_2", "scmc-im-business"));
		}
		if (!entryNullList.isEmpty()) {
			errorMsg.append(ResManager.loadKDString("第{0}行{1}不能为空。", "IM-E-173048","bos-ext-scmc", Integer.valueOf(row + 1), String.join("、", entryNullList)));
		}
		// Any missing value shows one combined tip and stops the query.
		if (errorMsg.length() > 0) {
			getView().showTipNotification(errorMsg.toString());
			return false;
		}
		return true;
	}

	private String getPure(String currentValue) {
		int lastIndex = currentValue.lastIndexOf('.');
		// Returns the text after the last dot, for example "billentry.material" gives "material".
		// Keys without a dot are returned as they are.
		if (lastIndex != -1) {
			return currentValue.substring(lastIndex + 1);
		}
		return currentValue;
	}


	private boolean isNullValue(Object value) {
		// Null, an empty string, and a BigDecimal equal to zero at any scale (0.00 included) count
		// as empty. Every other type, including an Integer 0, counts as filled.
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return kd.bos.util.StringUtils.isEmpty((String) value);
		}
		// TODO 其它类型的需要维护上述方法补充
		if (value instanceof BigDecimal) {
			if (BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查套件物料类型
	 *
	 * @return
	 */
	private String checkKitProductType() {
		IDataModel model = getView().getModel();
		// 当前单据对象
		MainEntityType mainEntityType = model.getDataEntityType();
		String entityName = mainEntityType.getName();
		// 单据所有实体
		Map<String, EntityType> entities = mainEntityType.getAllEntities();
		// 当前单据点击行对应的实体
		EntityType entityType = entities.get(this.entrykey);
		// 单据体所有字段
		Map<String, IDataEntityProperty> fields = entityType.getFields();
		Set<String> filedKeys = fields.keySet();
		// 套件物料类型
		Object productType = null;
		if (filedKeys.contains("kitproducttype")) {
			productType = model.getValue("kitproducttype", this.row);
		} else if (filedKeys.contains("producttype")) {
			productType = model.getValue("producttype", this.row);
		}
		// Kit parents are never queried. Kit children on the sales order, return apply and
		// delivery notice bills are queried, but the returned message is passed on through
		// "kitResult".
		if ("kitparent".equals(productType)) {
			String tipMsg = ResManager.loadKDString("所选物料为套件父项，不允许库存查询。",
					"InventoryQuery_9", "bos-ext-scmc");
			getView().showTipNotification(tipMsg);
			return "false";
		} else if ("kitchild".equals(productType) && ("sm_salorder".equals(entityName)
				|| "sm_returnapply".equals(entityName) || "sm_delivernotice".equals(entityName))) {
			return ResManager.loadKDString("此单据的套件子项物料不允许库存返回。",
					"InventoryQuery_10", "bos-ext-scmc");
		}
		return null;
	}

	public static Integer getDefaultReturnOrder(String key) {
		// Fields with higher numbers come first after sorting. For example, "lotnum" gives 85,
		// placing it after "warehouse" (90) and before "producedate" (80); unlisted keys get 0 and
		// sort last.
		switch (key) {
		case "org":
			return Integer.valueOf(100);
		case "material":
			return Integer.valueOf(95);
		case "auxpty":
		case "warehouse":
		case "ownertype":
		case "keepertype":
		case "invtype":
		case "invstatus":
		case "baseunit":
			return Integer.valueOf(90);
		case "location":
		case "owner":
		case "keeper":
		case "lotnum":
		case "project":
		case "tracknumber":
		case "configuredcode":
		case "unit":
		case "unit2nd":
			return Integer.valueOf(85);
		case "producedate":
			return Integer.valueOf(80);
		case "expirydate":
			return Integer.valueOf(75);
		case "baseqty":
		case "avbbaseqty":
		case "lockbaseqty":
			return Integer.valueOf(20);
		case "qty":
		case "avbqty":
		case "lockqty":
			return Integer.valueOf(15);
		case "qty2nd":
		case "avbqty2nd":
		case "lockqty2nd":
			return Integer.valueOf(10);
		}
		return Integer.valueOf(0);
	}
	/**
	 * 按组织和物料为未设置供应类型的分录更新供应类型
	 *
	 * @param entryNoUpdateFieldkey 不更新字段
	 * @param requireTypekey  供应类型
	 * @param fields  字段配置
	 */
	private void updReqTypeByEntry(String entryNoUpdateFieldkey, String requireTypekey,
								   List<Map<String, Object>> fields) {
		// Runs only when both the no-update field key and the supply type key are configured.
		if((null != entryNoUpdateFieldkey && !entryNoUpdateFieldkey.isEmpty()) && !StringUtils.isBlank(requireTypekey)) {
			IDataModel model = getView().getModel();
			// 当前单据对象
			MainEntityType entityType = model.getDataEntityType();
			String formId = entityType.getName();
			/**获取物料和单据体key */
			Map<String,String> keyMap = NoUpdateFieldsAnalysisExtHelper.getKeyMap(fields);
			String materialKey = keyMap.get("materialKey");
			String entryKey = keyMap.get("entryKey");
			int rowCount = model.getEntryRowCount(entryKey);
			// 存储材料ID
			Set<Long> materialIdSet = new HashSet<>(16);
			//存储组织与材料映射关系
			Map<Long, Set<Long>> orgmaterials = new HashMap<>(16);

			// 获取组织字段配置
			List<Map<String, Object>> orgField = fields.stream()
					.filter(v -> v.get("metadatakey").equals((Object) "org"))
					.collect(Collectors.toList());
			if (orgField == null || orgField.isEmpty()) {
				return;
			}
			// Uses the first mapped field whose inventory key is "org" and strips its source key
			// to the last segment. The organization is read from the entry when the entry has that
			// field, and from the head otherwise.
			String orgKey = (String) orgField.get(0).get("currentmetadatakey");
			if (StringUtils.isBlank(orgKey)) {
				return;
			}
			orgKey = getPure(orgKey);
			EntryProp entryProp = (EntryProp)entityType.findProperty(entryKey);
			EntryType entryType = (EntryType)entryProp.getItemType();
			IDataEntityProperty eOrgProp =  entryType.findProperty(orgKey);
			IDataEntityProperty orgProp =  entityType.findProperty(orgKey);
			if(eOrgProp == null && orgProp == null) {
				return;
			}
			Long orgId = 0L;
			// A head organization gives one organization id for all rows, and its material set is
			// the same set that collects every material id.
			if( eOrgProp == null ) {
				// 主表组织
				orgId = (Long) model.getValue(orgKey + "_id");
				orgmaterials.put(orgId, materialIdSet);
			}
			//  将没有供应类型的物料添加到set，并按组织组装物料map
			for (int i = 0; i < rowCount; i++) {
				DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
				DynamicObject requiretype = (DynamicObject)model.getValue(requireTypekey,i);
				if (null == requiretype && material != null) {
					// 获取物料Id
					materialIdSet.add(getMatId(material));
					if( eOrgProp != null ) {
						DynamicObject org = (DynamicObject) model.getValue(orgKey, i);
						if(org == null ) {
							continue;
						}
						orgId = (Long) org.getPkValue();
					}

					if( orgId != null) {
						if( orgmaterials.get(orgId) == null) {
							Set<Long> materialIds = new HashSet<>(16);
							materialIds.add( getMatId(material));
							orgmaterials.put(orgId ,materialIds);
						}else {
							orgmaterials.get(orgId).add(getMatId(material));
						}
					}
				}
			}

			//如果没有组织对应的物料信息 或者物料id 就没必要再次访问供应类型了
			if(orgmaterials == null || orgmaterials.isEmpty()|| materialIdSet.isEmpty()) {
				return;
			}

			// The bd RequireTypeService returns supply type ids keyed by the organization id
			// followed by the material id as one string. For example, organization 100 and
			// material 2005 give the key "1002005".
			Map<String, Long> orgMat2ReqTypeIds = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd",
					"sbd", "RequireTypeService", "getRequireType", new Object[]{orgmaterials, formId});
			if (orgMat2ReqTypeIds == null || orgMat2ReqTypeIds.isEmpty()) {
				return;
			}

			//遍历设置值
			for (int i = 0; i < rowCount; i++) {
				DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
				DynamicObject requiretype = (DynamicObject)model.getValue(requireTypekey,i);
				if (null == requiretype && material != null) {
					if( eOrgProp != null ) {
						DynamicObject org = (DynamicObject) model.getValue(orgKey, i);
						if(org == null ) {
							continue;
						}
						orgId = (Long) org.getPkValue();
					}

					if( orgId != null) {
						Long matId = getMatId(material);
						String orgMatKey = orgId+""+matId;
						Long reqTypeId = orgMat2ReqTypeIds.get(orgMatKey);
						if(reqTypeId == null) {
							model.setValue(requireTypekey, null, i);

						}else {
							DynamicObject reqType = BusinessDataServiceHelper.newDynamicObject("bd_requiretype");
							reqType.set("id",reqTypeId);
							model.setValue(requireTypekey, reqType, i);
						}
					}
				}
			}
		}
	}

	private Long getMatId(DynamicObject material) {
		// The master id may be loaded as a reference object or as a bare Long; both are reduced to
		// the id.
		Object mat = material.get("masterid");
		Long matId = 0L;
		if(mat instanceof DynamicObject) {
			matId =((DynamicObject)mat).getLong("id");
		}else {
			matId = (Long)mat;
		}
		return matId;
	}
}
