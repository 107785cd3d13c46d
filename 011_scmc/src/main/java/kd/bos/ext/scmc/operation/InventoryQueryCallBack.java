/*
 * Handles the close of an inventory query form that returns chosen inventory balance ids, and
 * writes those im_inv_realbalance records into the bill's entry rows. closedCallBack calls
 * dealInvData, which runs calcAvbQty, an optional app service hook and then initControlParam. That
 * last call fills the instance fields every later helper reads (field lists, selected row, rules,
 * unit, lot and match state), so it must run before any row is filled. Each record then fills the
 * selected row, an entry row with no material, or a new or copied row. billQtyMap tracks the
 * selected row's remaining requirement across records.
 */
package kd.bos.ext.scmc.operation;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MaterielProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.SCMCLang;
import kd.bos.ext.scmc.operation.helper.BillUnitHelper;
import kd.bos.ext.scmc.operation.helper.NoUpdateFieldsAnalysisExtHelper;
import kd.bos.ext.scmc.operation.helper.PrecisionAccountHelper;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 库存查询界面关闭回调
 * 将选中的库存数据回填到单据分录
 * 
 */
public class InventoryQueryCallBack implements ICloseCallBack {
    /**
     * Keys read from each fielddata entry: metadatakey names the inventory field,
     * currentmetadatakey the bill field path, update and match are boolean flags, and returncol
     * names an optional second bill field that gets the same value.
     */
    private static final String KEY_METADATAKEY = "metadatakey";
    private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";
    private static final String KEY_UPDATE = "update";
    private static final String KEY_MATCH = "match";
    private static final String KEY_RETURNCL = "returncol";
    /**
     * Only a close event with this action id and non-null return data is handled.
     */
    private static final String MATERIALINVACC_CALLBACK = "materialinvaccCallBack";
    /**
     * Page cache key set to "1" while a new row is created and filled, and removed right after.
     */
    private static final String INVENTORY_QUERY = "inventory_query";

    /**
     * Keys of each expandUpdateFields entry: with type acc the formula names an inventory field to
     * copy; with the EXPANDUPDATE_FIX type the formula text itself is written as the value.
     */
    private static final String EXPANDUPDATE_KEY = "key";
    private static final String EXPANDUPDATE_TYPE = "type";
    private static final String EXPANDUPDATE_FORMULA = "formula";
    private static final String EXPANDUPDATE_ACC = "acc";
    private static final String EXPANDUPDATE_FIX = "fix";

    /**
     * A bill material field of type bd_material gets the plain material key. For
     * bd_materialinventoryinfo the strategy organisation comes from the inventory record rather
     * than from the bill's main organisation.
     */
    private static final String BD_MATERIAL = "bd_material";
    private static final String BD_MATERIALINVENTORYINFO = "bd_materialinventoryinfo";

    /**
     * Available-quantity fields; values written for them are collected into avbQtyMap, separately
     * from the on-hand fields collected into qtyMap.
     */
    @SuppressWarnings("serial")
    private static final List<String> AVBFIELDS = Arrays.asList("avbbaseqty", "avbqty", "avbqty2nd");
    @SuppressWarnings("serial")
    private static final List<String> QTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd");
    /**
     * Every inventory quantity field. A returned field in this list goes through the quantity rule
     * and remaining-requirement logic instead of a plain copy.
     */
    @SuppressWarnings("serial")
    private static final List<String> ALLQTYFIELDS = Arrays.asList("baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty",
        "avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd");
    /**
     * Quantities in the business unit. Only these are converted when unit conversion is on, and
     * they also identify the bill's unit quantity column.
     */
    @SuppressWarnings("serial")
    private static final List<String> UNITQTYFIELDS = Arrays.asList("qty", "avbqty");
    /**
     * Base-unit quantities; the bill column mapped to one of these becomes billBaseQtyCol for the
     * requirement check.
     */
    @SuppressWarnings("serial")
    private static final List<String> BASEQTYFIELDS = Arrays.asList("baseqty", "avbbaseqty");
    /**
     * Inventory fields whose bill values setModelValue writes inside beginInit/endInit, as it also
     * does when no inventory field is given; all other fields go through a plain setValue.
     */
    @SuppressWarnings("serial")
    private static final Set<String> NOTUPDATEFIELDS =
        new HashSet<>(Arrays.asList("baseunit", "unit", "unit2nd", "lotnum", "producedate", "expirydate",
            "baseqty", "qty", "qty2nd", "avbbaseqty", "avbqty", "avbqty2nd", "lockbaseqty", "lockqty", "lockqty2nd"));
    // 下游单据复制行时需从选中行复制的来源单据相关字段
    @SuppressWarnings("serial")
    private static final String[] SCMC_SOURCE_COLS = {"srcbillentity", "srcbillid", "srcbillnumber", "srcbillentryid",
        "srcbillentryseq", "mainbillid", "mainbillentryid", "mainbillentity", "mainbillentryseq", "mainbillnumber",
        "srcsysbillentryid", "srcsystem", "srcsysbillid", "conbillentity", "conbillid", "conbillnumber",
        "conbillentryid", "conbillrownum", "kitproducttype", "kitproduct", "pricemodel", "kittransfermodel", "pid"};

    /**
     * 物料主档字段
     */
    public static final String MASTERID = "masterid";

    /**
     * Inventory field key of the material; getBillMatKey finds the bill material column through
     * the match field with this key.
     */
    public static final String MATERIAL = "material";

    // 应用id
    private String appid;
    // 单据标识
    private String billtype;
    // 关闭返回的数据的entryentityname
    private String entrykey;

    /**
     * Operation key from the settings, passed on to every app service hook call.
     */
    private String operatekey;

    /**
     * Name of the link entry whose parent is entrykey, or empty when the bill has none; used to
     * read and copy the selected row's link rows.
     */
    private String entrykey_lk;
    // 视图中选中的row
    private int row = -1;
    // 更新字段列表
    private List<Map<String, Object>> updateFields = new ArrayList<>();
    // 匹配字段列表
    private List<Map<String, Object>> matchFields = new ArrayList<>();

    // 返回字段列表（更新字段和匹配字段）
    private List<Map<String, Object>> returnFields = new ArrayList<>();

    // 批号档案回写字段
    private Map<String, String> lotMainFileReturnParamMaps = Collections.emptyMap();
    // 扩展更新字段
    private List<Map<String, String>> expandUpdateFields = new ArrayList<>();
    // 数量规则
    private String qtyRule;
    // 是否新增分录
    private boolean newDeal;
    // 是否下游单据
    private boolean isDraw;
    // 是否包含行类型字段
    private Boolean isContainLinetype;
    // 是否包含产品类型字段
    private Boolean isContainProductType;
    // 默认行类型
    private Object defLinetypePK;
    // 是否启用批号档案
    private Boolean isUseLotMF;
    // 启用了批号档案,单据上批号档案字段
    private String lotidCol;
    // 启用了批号档案,业务启用的批号档案类型
    private Long lottypeid;
    // 启用了批号档案,此次选中库存回写的单据对应的库存批号档案信息
    private Map<Long, Long> lotMainFileMap;

    /**
     * True when the selected row has a non-zero quantity but an empty or zero secondary quantity;
     * every filled row then gets a secondary quantity of zero.
     */
    private boolean updateQty2ndZero = false;

    // 是否需要物料单位换算
    private boolean unittran = false;
    // 单据上的物料字段
    private String materialCol;
    // 单位字段
    private String unitCol;
    // 基本单位字段
    private String baseUnitCol;
    // 选中行的物料
    private DynamicObject materialValue;
    // 选中行的单位
    private DynamicObject unitValue;
    // 单位换算结果缓存
    private Map<String, String> unitCacheMap = new HashMap<>();
    // 是否中间插入
    private boolean middleinsert;
    // 下游单据选中行的联查数据
    private DynamicObjectCollection chooseEntryLks;
    /**
     * Set from isFireEventAfterAddRow, which returns false, so row creation in dealInvData is
     * wrapped in beginInit/endInit.
     */
    private boolean fireEventAfterAddRow = false;
    /**
     * Bill fields named in the selected row's no-update column; handleReturnDataInMatchedRow skips
     * them.
     */
    private List<String> entryNoUpdateFieldValueList = new ArrayList<>();
    // 选中行各数量字段的剩余需求数量
    private Map<String, BigDecimal> billQtyMap = new HashMap<>();

    // 库存id与是否匹配选中行
    private Map<Long, Boolean> matchMap = new HashMap<>();

    // 选中行需求基本数量大于匹配库存基本数量之和时，不回填到选中行
    private boolean billQtyGTInvQty = false;

    /**
     * Bill columns mapped to a base-unit and a unit quantity update field; after all records are
     * placed they receive the selected row's uncovered remainder.
     */
    private String billBaseQtyCol;
    private String billQtyCol;

    /**
     * Apps whose InvqueryService is called to preprocess the records and before and after each
     * returned row; other apps skip those calls.
     */
    private static final Set<String> enableApps = new HashSet<>(Arrays.asList("im", "pm", "sm"));

    // 组织id$物料主档id与物料策略主实体id的映射
    Map<String, Long> materialStrategyIdMap;

    // 物料策略主实体id和其对应的单位
    Map<Long, DynamicObject> matInfoUnitMap = new HashMap<>(16);
    // 是否启动基本单位参与关键业务
    private boolean isBaseUtilUpdInv = false;

    /**
     * Ignores other action ids and a null return; otherwise fills the bill while the
     * isinvquerycallback page-cache entry is present.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId(); // 获取返回的actionID
        Object returnObj = e.getReturnData(); // 获取返回值
        if (returnObj != null && MATERIALINVACC_CALLBACK.equals(actionId)) {
            IFormView view = e.getView();
            // The return data must be a fastjson JSONObject holding mapparam and data; any other
            // type fails this cast.
            JSONObject returnData = (JSONObject)returnObj;

            // The finally block removes the entry even when filling throws, so it is present only
            // during this call.
            view.getPageCache().put("isinvquerycallback", "true");
            try {
                dealInvData(view, returnData);
            } finally {
                view.getPageCache().remove("isinvquerycallback");
            }
        }

    }

    /**
     * 处理库存返回值
     *
     * @param view
     * @param returnData
     */
    private void dealInvData(final IFormView view, JSONObject returnData) {
        IDataModel model = view.getModel();
        // 获取界面上的数据
        model.getDataEntity(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> mapParam = (Map<String, Object>)returnData.get("mapparam");
        // data holds the chosen inventory ids as a Long array; their order decides which record is
        // tried against the selected row first.
        Long[] invAccIdArr = (Long[])returnData.get("data"); // 获取返回值
        MainEntityType realBalType = MetadataServiceHelper.getDataEntityType("im_inv_realbalance");
        // The loop below walks invAccIdArr and looks records up in invaccMap, so processing
        // follows the returned id order rather than the order of this array.
        DynamicObject[] invaccs = BusinessDataServiceHelper.load(invAccIdArr, realBalType); // 加载库存账户
        // 判断物流基础参数，是否启用基本单位参与关键业务,重新计算库存数量和可用库存并计算利用这2个值回写
        isBaseUtilUpdInv = isEnableScmParam("INV0009");
        // Clamps negative quantities and sets the avbqty fields in place before initControlParam
        // or the fill reads them.
        calcAvbQty(invaccs);
        // 库存预处理
        this.appid = view.getModel().getDataEntityType().getAppId();
        // The array the app service returns replaces invaccs for every later step.
        if (enableApps.contains(this.appid)) {
            returnData.put("data", invaccs);
            returnData = (JSONObject)DispatchServiceHelper.invokeBizService("scmc", this.appid, "InvqueryService",
                "dealReturnData", new Object[] {view, returnData});
            invaccs = (DynamicObject[])returnData.get("data");
        }
        // 解析界面参数
        initControlParam(view, model, mapParam, invaccs);
        EntryGrid entryGrid = view.getControl(this.entrykey);
        // Cell updates on the grid stay stopped until the loop and the remainder write-back
        // finish; the whole entry is refreshed once at the end.
        entryGrid.setStopUpdateCell(true);
        // hasMatched lets at most one record fill the selected row. middleInsertSkew counts rows
        // inserted after that row, so with row 4 selected the inserts go to 5, 6, 7 in record
        // order.
        boolean hasMatched = false;
        int middleInsertSkew = 1;
        Map<Long, DynamicObject> invaccMap = new HashMap<>(invaccs.length);
        for (DynamicObject invacc : invaccs) {
            invaccMap.put(invacc.getLong("id"), invacc);
        }
        // 获取组织物料和物料策略主实体id的映射
        this.materialStrategyIdMap = getMaterialStrategyIdMap(invaccs, model);
        for (Long invaccId : invAccIdArr) {
            DynamicObject invacc = invaccMap.get(invaccId);
            boolean isMatch = false;
            int setRow = -1;
            // Tried only while no record has yet been placed on the selected row.
            if (this.row > -1 && !hasMatched) {
                // 第一条，匹配选中的行
                if (this.materialCol != null && this.materialValue == null) {// 如果物料字段不为空且物料字段取值为空
                    // A selected row without a material accepts the first record without comparing
                    // the match fields.
                    isMatch = true;
                }
                if (!isMatch) {
                    isMatch = isMatch(model, invacc);
                }
                hasMatched = isMatch;
            }
            if (isMatch) {
                setRow = this.row;
            } else if (this.materialCol == null) {
                // 单据无物料字段，行新增
                isMatch = false;
            } else if (this.row == -1) {
                // 新增
                int nullRow = getNullRow(model, this.materialCol);
                // With no selected row, each record fills the first entry row that still has no
                // material. Once filled, that row has a material, so the next record finds the
                // following empty row, and when none is left a new row is created.
                if (nullRow == -1) {
                    isMatch = false;
                } else {
                    isMatch = true;
                    setRow = nullRow;
                }
            }
            // When the matched records cannot cover the selected row's base requirement, no record
            // fills that row directly. Every record goes to new rows, and the row later keeps only
            // the uncovered remainder.
            if (this.billQtyGTInvQty) {
                isMatch = false;
            }

            // A record that neither matches nor finds an empty row is dropped unless newDeal
            // allows new rows.
            if (isMatch) { // 如果此行匹配，填充数据
                handleReturnDataInMatchedRow(view, model, this.updateFields, setRow, invacc);
            } else if (this.newDeal) {
                // 生成新分录行
                IPageCache pageCache = view.getService(IPageCache.class);
                pageCache.put(INVENTORY_QUERY, "1");
                // 是否新增分录
                if (!this.isDraw) {
                    // 新增

                    if (!this.fireEventAfterAddRow) {
                        model.beginInit();
                    }

                    if (this.middleinsert) {
                        // insertEntryRow returns the index of the inserted row, which becomes
                        // setRow.
                        setRow = model.insertEntryRow(this.entrykey, this.row + middleInsertSkew);
                        middleInsertSkew++;
                    } else {
                        // Without middle insert the new row is appended at the end of the entry.
                        setRow = model.createNewEntryRow(this.entrykey);
                    }
                    model.setEntryCurrentRowIndex(this.entrykey, setRow); // 设置分录当前行

                    if (!this.fireEventAfterAddRow) {
                        model.endInit();
                    }

                    // Fills from returnFields, the union of update and match fields, because a
                    // fresh row has no values to keep.
                    handleReturnDataInNewRow(view, model, this.returnFields, this.row, setRow, invacc);
                } else {
                    // 下游单据：复制选中行（中间插入时复制联查关系），所有带出字段重新赋值
                    if (!this.fireEventAfterAddRow) {
                        model.beginInit();
                    }

                    // 复制下推联查行关系
                    if (this.middleinsert) {
                        setRow = model.insertEntryRow(this.entrykey, this.row + middleInsertSkew);
                        middleInsertSkew++;
                        // An inserted row starts empty, so the selected row's link rows are copied
                        // onto it explicitly.
                        copyEntryRelation(model, setRow, this.chooseEntryLks);
                    } else {
                        // Copies the selected row to the end of the entry, so the copy is the last
                        // row.
                        model.copyEntryRow(this.entrykey, new int[] {this.row}, true);
                        setRow = model.getEntryRowCount(this.entrykey) - 1;
                    }
                    model.setEntryCurrentRowIndex(this.entrykey, setRow); // 设置分录当前行

                    if (!this.fireEventAfterAddRow) {
                        model.endInit();
                    }

                    handleReturnDataInNewRow(view, model, this.returnFields, this.row, setRow, invacc);
                    // Runs after the fill, so fields listed in SCMC_SOURCE_COLS end up with the
                    // selected row's values.
                    copySouceFiledsInfo(view, model, this.row, setRow);
                }
                pageCache.remove(INVENTORY_QUERY);
            }
        }
        // billQtyMap now holds the selected row's requirement minus what matched new rows took;
        // for example, a requirement of 10 with matched records of 4 and 3 leaves 3.
        if (this.billQtyGTInvQty && StringUtils.isNotBlank(this.billBaseQtyCol)) {
            BigDecimal remainBaseQty = this.billQtyMap.get(this.billBaseQtyCol);// 当前行剩余的基本数量
            model.setValue(this.billBaseQtyCol, remainBaseQty, this.row);// 剩余数量转换为单据基本数量
            if (StringUtils.isNotBlank(this.baseUnitCol) && this.materialValue != null
                && StringUtils.isNotBlank(this.billQtyCol)) {
                DynamicObject baseUnit =
                    (DynamicObject)model.getValue(this.baseUnitCol, this.row);// 当前行基本单位
                // The row material may hold masterid as an object or as a plain id; either way the
                // id itself is taken.
                Object materialMasterId = this.materialValue.get(MASTERID);
                if (materialMasterId instanceof DynamicObject) {
                    materialMasterId = ((DynamicObject)materialMasterId).get(MASTERID);
                }
                // If the base unit equals the row's unit the remainder is used as is. Otherwise it
                // is multiplied by the base-to-unit rate and rounded to the unit's precision, e.g.
                // 3 at rate 0.5 gives 1.5 before rounding.
                if (baseUnit.getPkValue().equals(this.unitValue.getPkValue())) {
                    model.setValue(this.billQtyCol, remainBaseQty, this.row);// 剩余数量转换为单位数量
                } else {
                    // 计算出基本单位转换到数量单位的换算率
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv((Long)materialMasterId,
                        (Long)baseUnit.getPkValue(), (Long)this.unitValue.getPkValue(), this.unitCacheMap);
                    // 计算后根据精度处理
                    BigDecimal remainQty =
                        PrecisionAccountHelper.dealWithprecision(this.unitValue, remainBaseQty.multiply(unitRate));
                    model.setValue(this.billQtyCol, remainQty, this.row);// 剩余数量转换为单位数量

                }
            }
        }

        entryGrid.setStopUpdateCell(false);
        // One refresh of the whole entry, since grid cell updates were stopped during filling.
        view.updateView(this.entrykey);
    }

    /**
     * 重新计算可用库存的值
     * 1、重新计算可用库存= 实际库存-锁定库存
     * 2、修改库存数量=>如果小于0时，默认为0的情况
     */
    private static void calcAvbQty(DynamicObject[] invaccs) {
        // Works in place on the loaded records, so every later step sees the clamped values.
        for (DynamicObject invacc : invaccs) {
            BigDecimal qty = invacc.getBigDecimal("qty");
            BigDecimal baseQty = invacc.getBigDecimal("baseqty");
            BigDecimal qty2nd = invacc.getBigDecimal("qty2nd");
            // Available quantities come from the unclamped values: qty 10 with lockqty 12 gives
            // avbqty -2, stored as 0. A qty of -3 is stored as 0, and its avbqty of -3 is also
            // stored as 0.
            BigDecimal avbQty = qty.subtract(invacc.getBigDecimal("lockqty"));
            BigDecimal avbBaseQty = baseQty.subtract(invacc.getBigDecimal("lockbaseqty"));
            BigDecimal avbQty2nd = qty2nd.subtract(invacc.getBigDecimal("lockqty2nd"));
            if (qty.compareTo(BigDecimal.ZERO) < 0) {// 修改数量
                invacc.set("qty", BigDecimal.ZERO);
            }
            if (baseQty.compareTo(BigDecimal.ZERO) < 0) {
                invacc.set("baseqty", BigDecimal.ZERO);
            }
            if (qty2nd.compareTo(BigDecimal.ZERO) < 0) {
                invacc.set("qty2nd", BigDecimal.ZERO);
            }

            // 可用量
            invacc.set("avbqty", avbQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : avbQty);
            invacc.set("avbbaseqty", avbBaseQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : avbBaseQty);
            invacc.set("avbqty2nd", avbQty2nd.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : avbQty2nd);
        }
    }

    /**
     * 判断对应库存是否和行中值相同
     *
     * @param model 视图模型
     * @param invacc 库存账户
     * @return 是否匹配
     */
    private boolean isMatch(IDataModel model, DynamicObject invacc) {
        // Starts true, so an empty match field list matches any record. Each field is compared
        // against the selected row, and the first mismatch ends the loop.
        boolean isMatch = true;
        for (Map<String, Object> field : this.matchFields) {
            String invaccKey = (String)field.get(KEY_METADATAKEY);
            Object invaccValue = invacc.get(invaccKey);
            // The bill value is read from this.row, so a meaningful result needs a selected row.
            String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
            Object currentValue = model.getValue(currentKey, this.row);
            boolean invaccValueIsNull = invaccValue == null || "".equals(invaccValue);
            boolean currentValueIsNull = currentValue == null || "".equals(currentValue);
            // An empty inventory value fails only against a filled bill value. An empty bill value
            // accepts anything, so unfilled bill fields do not restrict the match.
            if (invaccValueIsNull && !currentValueIsNull) {
                isMatch = false;
                break;
            } else if (!invaccValueIsNull && !currentValueIsNull) {
                // 判断是否相等
                if (currentValue instanceof DynamicObject) {
                    // Object values compare by primary key, except materials, which compare by
                    // masterid so that a strategy entity on the bill still matches the inventory's
                    // plain material.
                    IDataEntityType invaccValueType = ((DynamicObject)invaccValue).getDataEntityType();
                    // 物料按物料主档比较
                    if (BD_MATERIAL.equals(invaccValueType.getName())) {
                        DynamicObject materialInfo = invacc.getDynamicObject("material");
                        // masterid may be loaded as an object or a raw id, so both sides are
                        // reduced to the id before comparing.
                        Object invAccMaterialMasterID = materialInfo.get(MASTERID);
                        if (invAccMaterialMasterID instanceof DynamicObject) {
                            invAccMaterialMasterID = ((DynamicObject)invAccMaterialMasterID).get(MASTERID);
                        }
                        Object billMaterialMasterId = ((DynamicObject)currentValue).get(MASTERID);
                        if (billMaterialMasterId instanceof DynamicObject) {
                            billMaterialMasterId = ((DynamicObject)billMaterialMasterId).get(MASTERID);
                        }
                        if (billMaterialMasterId.equals(invAccMaterialMasterID)) {
                            continue;
                        }
                        isMatch = false;
                    } else {
                        if (((DynamicObject)invaccValue).getPkValue()
                            .equals(((DynamicObject)currentValue).getPkValue())) {
                            continue;
                        }
                        isMatch = false;
                    }
                    break;
                } else {
                    // Plain values use equals, so the types must agree; a String and a Long are
                    // never equal.
                    if (currentValue.equals(invaccValue)) {
                        continue;
                    }
                    isMatch = false;
                    break;
                }

            }
        }
        return isMatch;
    }

    /**
     * 初始化参数
     *
     * @param view
     * @param model
     * @param mapParam
     * @param invaccs
     */
    @SuppressWarnings("unchecked")
    private void initControlParam(IFormView view, IDataModel model, Map<String, Object> mapParam,
        DynamicObject[] invaccs) {
        // mapparam carries settingparam (entry key, operation key, rules and flags), fielddata
        // (field mappings), isDraw and expandUpdateFields.
        Map<String, Object> settingParam = (Map<String, Object>)mapParam.get("settingparam");
        List<Map<String, Object>> fields = (List<Map<String, Object>>)mapParam.get("fielddata");
        this.appid = view.getModel().getDataEntityType().getAppId();
        this.billtype = view.getEntityId();
        this.entrykey = (String)settingParam.get("entrykey");
        this.operatekey = (String)settingParam.get("operatekey");
        // Needs billtype and entrykey, both set just above.
        this.entrykey_lk = getLinkEntityKey();
        EntryGrid entryGrid = view.getControl(this.entrykey);
        // Only the first selected row counts. With no selection, row stays -1 and every
        // selected-row feature below is switched off.
        int[] rows = entryGrid.getSelectRows(); // 获取分录选中行
        if (rows != null && rows.length > 0) {
            this.row = rows[0];
        }
        this.qtyRule = (String)settingParam.get("qtyrule");
        // newdeal, isDraw and, later, unittran and middleinsert must be present, because an absent
        // value fails the unboxing cast.
        this.newDeal = (boolean)settingParam.get("newdeal");
        this.isDraw = (boolean)mapParam.get("isDraw");
        if (fields != null) {
            // 更新字段列表
            for (Map<String, Object> field : fields) {
                String currentKey = (String)field.get(KEY_CURRENTMETADATAKEY);
                // Fields without a bill key are ignored. A field may land in both updateFields and
                // matchFields, while returnFields holds it once if it is flagged either way.
                if (StringUtils.isNotBlank(currentKey)) { // 非空
                    boolean isUpdateField = (boolean)field.get(KEY_UPDATE);
                    boolean isMatchField = (boolean)field.get(KEY_MATCH);
                    // These lists are appended to without clearing, so calling initControlParam
                    // twice on one instance accumulates fields.
                    if (isUpdateField) {
                        this.updateFields.add(field);
                    }
                    if (isMatchField) {
                        this.matchFields.add(field);
                    }
                    if (isUpdateField || isMatchField) {
                        this.returnFields.add(field);
                    }
                }
            }
        }

        this.expandUpdateFields = (List<Map<String, String>>)mapParam.get("expandUpdateFields");

        // 解析物料字段
        this.materialCol = getBillMatKey(this.matchFields);
        // 批号档案相关
        this.isUseLotMF = (Boolean)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "LotMainFileService",
            "isUseLotMainFile", new Object[0]);

        // 解析批号档案字段
        this.lotidCol = getLotidCol(model, this.updateFields);

        // Stays an empty map when lot master files are off or the bill has no lot id field.
        this.lotMainFileMap = Collections.emptyMap();
        // getLotidCol also sets lottypeid, which getLotMainFileByInvaccs filters on, so these
        // calls must keep this order.
        if (this.isUseLotMF && this.lotidCol != null) {
            // 获取库存批号和批号档案的对应关系
            this.lotMainFileMap = getLotMainFileByInvaccs(invaccs);
            // 获取批号档案相关回写信息
            if (this.row > -1) {
                // The return mapping is built from the selected row's entity, so it is fetched
                // only with a row selected; without one the map stays empty.
                this.lotMainFileReturnParamMaps = (Map<String, String>)DispatchServiceHelper.invokeBizService(
                    "mpscmm", "mscommon", "LotMainFileService", "getReturnParamMapping",
                    new Object[] {model.getDataEntity(), model.getEntryRowEntity(this.entrykey, this.row),
                        this.lotidCol});
            }
            // 获取单据lotidcol字段非bill.的值
            this.lotidCol = getPureKey(this.lotidCol);
        }
        // Read from the entry's own field map, so linetype or producttype fields elsewhere in the
        // bill do not count.
        Map<String, IDataEntityProperty> allFields =
            model.getDataEntityType().getAllEntities().get(this.entrykey).getFields();
        // 获取是否包含"行类型(linetype)"、"产品类型(producttype)"字段
        this.isContainLinetype = allFields.containsKey("linetype");
        this.isContainProductType = allFields.containsKey("producttype");
        // Looked up by the fixed number 010 on every call; setLineType writes this key.
        this.defLinetypePK =
            BusinessDataServiceHelper.loadSingleFromCache("bd_linetype", new QFilter("number", "=", "010").toArray())
                .getPkValue();

        // 辅助单位和数量处理
        Map<String, String> qtyKeyMap = getBillQtyAndQty2ndKey(this.returnFields);
        // Taken from returnFields: qty maps to the bill column of qty or avbqty, and qtyunit2nd to
        // that of qty2nd or avbqty2nd. A later field of either kind overwrites an earlier one.
        String qtyUnit2ndCol = qtyKeyMap.get("qtyunit2nd");
        String qtyCol = qtyKeyMap.get("qty");
        if (StringUtils.isNotBlank(qtyUnit2ndCol) && StringUtils.isNotBlank(qtyCol) && this.row > -1) {
            BigDecimal pageQty2nd = (BigDecimal)model.getValue(qtyUnit2ndCol, this.row);
            BigDecimal pageQty = (BigDecimal)model.getValue(qtyCol, this.row);
            // Example: a selected row with qty 5 and qty2nd 0 or empty sets the flag; qty 0 leaves
            // it false.
            this.updateQty2ndZero =
                pageQty != null && pageQty.compareTo(BigDecimal.ZERO) != 0
                    && (pageQty2nd == null || pageQty2nd.compareTo(BigDecimal.ZERO) == 0);
        }
        // 是否需要物料单位换算
        this.unittran = isBaseUtilUpdInv || (boolean)settingParam.get("unittran");
        this.unitCol = getBillUnitKey((List<Map<String, Object>>)mapParam.get("fielddata"));
        if (StringUtils.isNotBlank(this.materialCol) && this.row > -1) {
            this.materialValue = (DynamicObject)model.getValue(this.materialCol, this.row);
        }
        if (StringUtils.isNotBlank(this.unitCol) && this.row > -1) {
            this.unitValue = (DynamicObject)model.getValue(this.unitCol, this.row);
        }
        // Conversion needs a selected row, its material and its unit, and is turned off here
        // without them. handleReturnDataInMatchedRow may turn it on again when no row is selected.
        if (this.unittran && (this.row == -1 || this.materialValue == null || this.unitValue == null)) {
            this.unittran = false;
        }
        // 是否中间插入分录
        this.middleinsert = (boolean)settingParam.get("middleinsert");
        // Middle insert places rows after the selected one, so it requires a selection.
        if (this.row == -1) {
            this.middleinsert = false;
        }
        if (this.middleinsert && this.isDraw) {
            // 获取下游返回行的数据联查分录
        	this.chooseEntryLks =	getSrcRowRelation(model);
        }
        // 新增行时是否触发模型事件
        this.fireEventAfterAddRow = isFireEventAfterAddRow();
        // The selected row names its own no-update fields in this column; the value is parsed into
        // entryNoUpdateFieldValueList.
        String entryNoUpdateFieldkey = (String)settingParam.get("entrynoupdatefieldkey");
        if (StringUtils.isNotBlank(entryNoUpdateFieldkey) && this.row > -1) {
            String entryNoUpdateFieldValue = (String)model.getValue(entryNoUpdateFieldkey, this.row);
            this.entryNoUpdateFieldValueList =
                NoUpdateFieldsAnalysisExtHelper.getNoUpdateFieldsList(entryNoUpdateFieldValue);
        }

        String invBaseQtyCol = null;//存储选择的updatefield的库存基本数量字段
        if (this.row > -1) {
            // For each quantity update field, the selected row's current value is stored as the
            // starting remaining requirement. The bill columns for base quantity, unit quantity
            // and base unit are recorded too; if several fields qualify, the last one wins.
            for (Map<String, Object> field : this.updateFields) {
                String key = (String)field.get(KEY_METADATAKEY);// 如baseqty
                String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));// 如分录的baseqty
                if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
                    BigDecimal reqQty = (BigDecimal)model.getValue(currentKey, this.row);
                    this.billQtyMap.put(currentKey, reqQty);// 存储选中行要更新的字段的值
                }
                if (StringUtils.isNotBlank(key) && BASEQTYFIELDS.contains(key)) {
                    this.billBaseQtyCol = currentKey;
                    invBaseQtyCol = key;
                }
                if (StringUtils.isNotBlank(key) && UNITQTYFIELDS.contains(key)) {
                    this.billQtyCol = currentKey;
                }
                if (StringUtils.isNotBlank(key) && "baseunit".equals(key)) {
                    this.baseUnitCol = currentKey;
                }
            }
        }
        // Sum of the base quantities of all records that match the selected row, used only under
        // the reqqty rule.
        BigDecimal invSumBaseQty = BigDecimal.ZERO;// 匹配选中行的库存基本数量之和
        for (DynamicObject invAcc : invaccs) {
            // 根据库存基础参数=基本单位回写
            if (isBaseUtilUpdInv) {
                // With the base-unit parameter, the unit quantity, unit and available quantity are
                // replaced by their base counterparts, so later steps treat base values as unit
                // values.
                invAcc.set("qty", invAcc.get("baseqty"));
                invAcc.set("unit", invAcc.get("baseunit"));
                invAcc.set("avbqty", invAcc.get("avbbaseqty"));
            }
            boolean isMatch = this.row > -1 && isMatch(model, invAcc);
            if (this.row > -1) {
                // 当前承载实际需求数量的字段
                BigDecimal pageQty = (BigDecimal)model.getValue(qtyCol, this.row);
                // A selected row whose quantity column is zero or empty matches no record, so
                // every record is placed in a new row.
                if (pageQty == null || pageQty.compareTo(BigDecimal.ZERO) == 0) {
                    isMatch = false;
                }
            }
            // handleReturnDataInNewRow reads this flag for each record when capping its
            // quantities.
            this.matchMap.put(invAcc.getLong("id"), isMatch);
            // Under reqqty, the base quantities of all matching records are summed, e.g.
            // avbbaseqty 4 and 3 give 7.
            if ("reqqty".equals(this.qtyRule) && this.row > -1 && isMatch && StringUtils.isNotBlank(invBaseQtyCol)
                && StringUtils.isNotBlank(this.billBaseQtyCol)) {
                BigDecimal invBaseQty = invAcc.getBigDecimal(invBaseQtyCol);
                invSumBaseQty = invSumBaseQty.add(invBaseQty);
            }
        }
        // 规则是reqqty，且库存数量之和小于单据实际需求数量
        this.billQtyGTInvQty = false;
        if ("reqqty".equals(this.qtyRule) && this.row > -1 && StringUtils.isNotBlank(this.billBaseQtyCol)) {
            BigDecimal billBaseQty = this.billQtyMap.get(this.billBaseQtyCol);
            // A requirement of 10 against a sum of 7 sets the flag, so no record fills the row
            // directly; a requirement of 7 or less leaves it false.
            if (billBaseQty.compareTo(invSumBaseQty) > 0) {
                this.billQtyGTInvQty = true;
            }
        }
    }

    /**
     * 获取库存key值的bill.subentity.key的后一段
     *
     * @param currentKey
     * @return
     */
    private String getPureKey(String currentKey) {
        // Returns the part after the last dot: bill.entry.qty gives qty, and a key without a dot
        // is returned unchanged.
        if (currentKey.lastIndexOf('.') != -1) {
            return currentKey.substring(currentKey.lastIndexOf('.') + 1);
        }
        return currentKey;
    }

    /**
     * 从匹配字段列表中解析出bill.subentity.material
     *
     * @param matchFields
     * @return
     */
    private String getBillMatKey(List<Map<String, Object>> matchFields) {
        // Returns the bill column of the first match field mapped to the inventory material, or
        // null when material is not a match field.
        for (Map<String, Object> field : matchFields) {
            String key = (String)field.get(KEY_METADATAKEY);
            if (key.equals(MATERIAL)) {
                String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
                return currentKey;
            }
        }
        return null;
    }

    private Map<String, String> getBillQtyAndQty2ndKey(List<Map<String, Object>> matchFields) {
        Map<String, String> keyMap = new HashMap<String, String>();
        // Builds the qty and qtyunit2nd keys from whichever list is passed; initControlParam
        // passes returnFields.
        for (Map<String, Object> field : matchFields) {
            String key = (String)field.get(KEY_METADATAKEY);
            String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
            if ("avbqty".equals(key) || "qty".equals(key)) {
                keyMap.put("qty", currentKey);
            }
            // Fields other than secondary quantities stop here; qty2nd and avbqty2nd map to
            // qtyunit2nd.
            if (!("avbqty2nd".equals(key)) && !("qty2nd".equals(key))) {
                continue;
            } else {
                keyMap.put("qtyunit2nd", currentKey);
            }
        }
        return keyMap;
    }

    /**
     * 从更新字段列表中解析bill.subentity.unit
     *
     * @param updateFields 字段列表
     * @return
     */
    private String getBillUnitKey(List<Map<String, Object>> updateFields) {
        // Returns the bill column of the first field mapped to unit, or null. initControlParam
        // passes the full fielddata, so a unit field counts even if it is neither an update nor a
        // match field.
        if (updateFields != null) {
            for (Map<String, Object> field : updateFields) {
                String key = (String)field.get(KEY_METADATAKEY);
                if (key.equals("unit")) {
                    String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
                    return currentKey;
                }
            }
        }
        return null;
    }

    /**
     * 获取物料策略主实体ID，普通物料字段(bd_material)返回null
     *
     * @param currentKey
     * @param invacc
     * @param model
     * @return 物料主实体id
     */

    private Long getMaterialStrategyId(String currentKey, DynamicObject invacc, IDataModel model) {
        // Reads the type referenced by the bill field; a plain bd_material gives null, so the
        // caller keeps the inventory material's own key.
        IDataEntityType strategyType = ((MaterielProp)MetadataServiceHelper.getDataEntityType(this.billtype)
            .getAllFields().get(currentKey)).getComplexType();
        String materialStrategy = strategyType.getName();
        if (materialStrategy.equals(BD_MATERIAL)) {
            return null;
        }
        DynamicObject material = invacc.getDynamicObject(MATERIAL);
        DynamicObject accOrg = invacc.getDynamicObject("org");
        String materialName = material.getLocaleString("name").getLocaleValue();
        String materialStrategyname = strategyType.getDisplayName().getLocaleValue();
        Long orgId;
        String orgName;
        // The strategy organisation is the inventory record's org for bd_materialinventoryinfo,
        // and otherwise the bill's main organisation, which must be filled.
        if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {
            orgId = Long.parseLong(accOrg.getPkValue().toString());
            orgName = accOrg.getLocaleString("name").getLocaleValue();
        } else {
            String purMainOrgf = model.getDataEntityType().getMainOrg();
            DynamicObject orgDyc = (DynamicObject)model.getValue(purMainOrgf);
            if (orgDyc == null) {
                throw new KDBizException(ResManager.loadKDString("主业务组织不能为空。", "InventoryQuery_2", "bos-ext-scmc"));
            }
            orgId = Long.parseLong(orgDyc.getPkValue().toString());
            orgName = orgDyc.getLocaleString("name").getLocaleValue();
        }
        // The key format matches getMaterialStrategyIdMap, e.g. org 100 and material 200 give
        // "100$200". No entry means no strategy record for that organisation, which raises an
        // error naming the organisation, the material and the strategy.
        Long materialStrategyId = this.materialStrategyIdMap.get(orgId + "$" + material.getPkValue());
        if (materialStrategyId == null) {
            throw new KDBizException(SCMCLang.plsConfigMaterial(orgName, materialName, materialStrategyname));
        }
        return materialStrategyId;
    }

    /**
     * 获取组织物料和物料策略主实体id的映射
     *
     * @param invaccs
     * @param model
     * @return key=orgid$materialMasterId,value=id
     */
    private Map<String, Long> getMaterialStrategyIdMap(DynamicObject[] invaccs, IDataModel model) {
        // Returns an empty map when the bill has no material column or that column references a
        // plain material. Otherwise it groups the records' material ids by organisation, queries
        // the strategy entities per organisation, and fills matInfoUnitMap as a side effect.
        if (StringUtils.isBlank(this.materialCol)) {
            return new HashMap<>(0);
        }
        IDataEntityType strategyType = ((MaterielProp)MetadataServiceHelper.getDataEntityType(this.billtype)
            .getAllFields().get(this.materialCol)).getComplexType();
        String materialStrategy = strategyType.getName();
        if (materialStrategy.equals(BD_MATERIAL)) {//普通物料过滤
            return new HashMap<>(0);
        }
        Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(16);
        String purMainOrgf = model.getDataEntityType().getMainOrg();
        DynamicObject orgDyc = (DynamicObject)model.getValue(purMainOrgf);// 主业务组织
        for (DynamicObject invacc : invaccs) {
            DynamicObject material = invacc.getDynamicObject(MATERIAL);
            if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {// 物料库存信息
                DynamicObject accOrg = invacc.getDynamicObject("org");
                orgMaterialMap.computeIfAbsent(accOrg.getLong("id"), k -> new HashSet<>()).add(material.getLong("id"));
            } else {// 物料分配策略
                // The main-organisation check sits inside the loop, so with no records nothing is
                // thrown even when the organisation is empty.
                if (orgDyc == null) {
                    throw new KDBizException(ResManager.loadKDString("主业务组织不能为空。", "InventoryQuery_2", "bos-ext-scmc"));
                }
                orgMaterialMap.computeIfAbsent(orgDyc.getLong("id"), k -> new HashSet<>()).add(material.getLong("id"));
            }
        }
        // 查询主实体
        Map<String, Long> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> orgMaterialEntry : orgMaterialMap.entrySet()) {
            Long orgId = orgMaterialEntry.getKey();
            Set<Long> materialIds = orgMaterialEntry.getValue();
            // Selects strategy entities whose masterid is one of the collected material ids,
            // combined with the base-data filter of that organisation.
            QFilter qFilter = new QFilter("masterid.id", "in", materialIds)
                .and(BaseDataServiceHelper.getBaseDataFilter(materialStrategy, orgId));
            String selCols = "id,masterid";
            boolean isMatInvInfo = BD_MATERIALINVENTORYINFO.equals(materialStrategy);
            if (BD_MATERIALINVENTORYINFO.equals(materialStrategy)) {// 物料库存信息
                selCols = "id,masterid,inventoryunit";
            }
            // 获取物料策略主实体
            Map<Object, DynamicObject> materialInfos = BusinessDataServiceHelper.loadFromCache(materialStrategy,
                selCols, new QFilter[] {qFilter});
            for (DynamicObject materialInfo : materialInfos.values()) {// 按组织和物料主档映射物料策略主实体
                // Keys by the strategy's masterid, which is the inventory material id collected
                // above, so getMaterialStrategyId finds the entry through material.getPkValue().
                resultMap.put(orgId + "$" + materialInfo.getDynamicObject(MASTERID).getPkValue(),
                    (Long)materialInfo.getPkValue());
                // 获取物料策略的单位
                if (isMatInvInfo) {
                    this.matInfoUnitMap.put((Long)materialInfo.getPkValue(),
                        materialInfo.getDynamicObject("inventoryunit"));
                } else {
                    this.matInfoUnitMap.put((Long)materialInfo.getPkValue(),
                        materialInfo.getDynamicObject(MASTERID).getDynamicObject("baseunit"));
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取库存账户与批号档案的对应关系：
     * 按批号关联批号档案，并根据批号唯一性控制再按物料、组织关联
     *
     * @param invaccs 库存账户
     * @return key=库存账户id,value=批号档案id
     */

    private Map<Long, Long> getLotMainFileByInvaccs(DynamicObject[] invaccs) {
        // Builds an in-memory dataset of the records that have a lot number and left-joins it to
        // bd_lot rows of lottypeid on lot number, giving record id to lot master id. Records
        // without a lot number are absent, so setLotIdValue writes 0 for them.
        Map<Long, Long> map = new HashMap<>(invaccs.length);
        RowMeta billentryRowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType),
            new Field("matPK", DataType.LongType), new Field("orgId", DataType.LongType),
            new Field("lotnum", DataType.StringType)});
        DataSetBuilder billentryDsBuilder =
            Algo.create(this.getClass().getName()).createDataSetBuilder(billentryRowMeta);
        Set<String> lotnums = new HashSet<>(invaccs.length);
        for (DynamicObject invacc : invaccs) {
            String lotnum = invacc.getString("lotnum");
            if (lotnum != null && !lotnum.isEmpty()) {
                Object orgId = invacc.getDynamicObject("org").getPkValue();
                Object matPK = invacc.getDynamicObject(MATERIAL).getPkValue();
                Object id = invacc.getPkValue();
                lotnums.add(lotnum);
                billentryDsBuilder.append(new Object[] {id, matPK, orgId, lotnum});
            }
        }
        // No query runs when no record carries a lot number.
        if (lotnums != null && !lotnums.isEmpty()) {
            DataSet billentryDataSet = billentryDsBuilder.build();
            DataSet lotMainFileDataSet =
                QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_lot",
                        "id as mainfileid,number as mflotnumber, material as mfmaterialid,createorg as mfinvorg",
                        new QFilter("number", "in", lotnums).and("masterfiletype", "=", this.lottypeid).toArray(), "");
            // The left join keeps records that have no bd_lot row.
            JoinDataSet tempDataSet = billentryDataSet.leftJoin(lotMainFileDataSet).on("lotnum", "mflotnumber");

            // The service result adds join keys: 2 and 4 also require the same material, and 3 and
            // 4 the same creating organisation. Any other value joins on lot number alone.
            Integer unqCtrl = (Integer)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "LotMainFileService", "getUnqctrl", new Object[0]);
            if (unqCtrl == 2 || unqCtrl == 4) {
                tempDataSet.on("matPK", "mfmaterialid");
            }
            if (unqCtrl == 3 || unqCtrl == 4) {
                tempDataSet.on("orgId", "mfinvorg");
            }
            DataSet billLotRelWithMatDataSet = tempDataSet
                .select(billentryDataSet.getRowMeta().getFieldNames(), lotMainFileDataSet.getRowMeta().getFieldNames())
                .finish();

            // If several lot master rows join to one record, the last one read overwrites the
            // earlier ones in the map.
            while (billLotRelWithMatDataSet.hasNext()) {
                Row row = billLotRelWithMatDataSet.next();
                map.put(row.getLong("id"), row.getLong("mainfileid"));
            }
            // All three datasets are closed once reading ends.
            billLotRelWithMatDataSet.close();
            lotMainFileDataSet.close();
            billentryDataSet.close();
        }
        return map;
    }

    /**
     * 获取当前没有物料的分录行
     *
     * @param model 视图模型
     * @param matKey 物料字段key值
     * @return 此分录行
     */
    private int getNullRow(IDataModel model, String matKey) {
        // Returns the index of the first entry row with no material, or -1 when there is none.
        // When the entry has a producttype field, kitparent and kitchild rows are skipped.
        if (this.entrykey == null) {
            return -1;
        }
        DynamicObjectCollection entryCols = model.getEntryEntity(this.entrykey);
        if (entryCols == null || entryCols.size() == 0) {
            return -1;
        }
        for (int i = 0; i < entryCols.size(); i++) {
            if (entryCols.get(i).getDynamicObject(matKey) == null) {
                if (!this.isContainProductType) {
                    return i;
                }
                String productType = entryCols.get(i).getString("producttype");
                if (!("kitparent".equals(productType)) && !("kitchild".equals(productType))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 设置行类型字段的默认值
     *
     * @param model
     * @param row
     */
    private void setLineType(IDataModel model, int row) {
        // 如果存在行类型字段
        if (this.isContainLinetype) {
            // Written inside beginInit/endInit with the default line type key; nothing happens
            // when the entry has no linetype field.
            model.beginInit();
            model.setValue("linetype", this.defLinetypePK, row);
            model.endInit();
        }
    }

    /**
     * 获取批号档案字段
     *
     * @param model 界面视图模型
     * @param updateFields 更新字段
     * @return 批号档案字段的key值
     */
    private String getLotidCol(IDataModel model, List<Map<String, Object>> updateFields) {
        // Returns the bill's lot master id field only when lot master files are on, an update
        // field maps lotnum, and the service returns a configuration. As a side effect it sets
        // lottypeid.
        if (!this.isUseLotMF) { // 如果未开启批号档案
            return null;
        }
        // 1.查询出批号字段
        String lotnumKey = null;// 单据中，对应的批号字段的key
        for (Map<String, Object> field : updateFields) {
            String key = (String)field.get(KEY_METADATAKEY);
            if ("lotnum".equals(key)) {
                lotnumKey = (String)field.get(KEY_CURRENTMETADATAKEY);
                break;
            }
        }
        if (lotnumKey != null) {
            DynamicObject bill = model.getDataEntity();
            @SuppressWarnings("unchecked")
            Set<DynamicObject> lotCfgs = (Set<DynamicObject>)DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "LotMainFileService", "getLotMainFileBillConfigByBillAndLotNum",
                new Object[] {this.billtype, this.entrykey, bill, lotnumKey});
            if (lotCfgs == null || lotCfgs.size() == 0) {
                return null;
            }
            // Only the first configuration in the returned set is used, so the set's iteration
            // order decides which one that is.
            DynamicObject lotCfg = new ArrayList<>(lotCfgs).get(0);
            String lotidCol = lotCfg.getString("lotidfield");// 单据上，对应的批号档案ID字段
            this.lottypeid = lotCfg.getDynamicObject("masterfiletype").getLong("id");// 单据上，业务类型对应的批号档案类型ID
            return lotidCol;
        } else {
            return null;
        }
    }

    /**
     * 回填行的批号档案id
     *
     * @param invaccId 库存id
     */
    private void setLotIdValue(IDataModel model, int row, Long invaccId) {
        // Writes the lot master id mapped to this record, or 0 when the record has none; nothing
        // is written without a lot id column.
        if (this.lotidCol != null) {
            Long lotid = this.lotMainFileMap.getOrDefault(invaccId, 0L);
            model.setValue(this.lotidCol, lotid, row);
        }
    }

    /**
     * 单据上选择了行且物料相同时，将选中行中未回填的可复制字段复制到新行
     *
     * @param model
     * @param returnFields 回写字段
     * @param selectRow 选中行
     * @param newRow 新行
     * @param materialSame 新增行，对取的物料和单据选择列物料进行对比
     * @param relateReturnFields 关联返回字段
     */
    private void setNotAccFields(IDataModel model, List<Map<String, Object>> returnFields, int selectRow, int newRow,
        boolean materialSame, Set<String> relateReturnFields) {
        // Runs only with a selected row whose material equals the new row's. Each copyable entry
        // field is then copied from the selected row, unless it is filled from inventory, is a lot
        // field, or is a return-column target.
        if (selectRow > -1 && materialSame) { // 有选中行且物料相同
            Set<String> entryFillFields = new HashSet<>(returnFields.size());
            for (Map<String, Object> field : returnFields) {
                String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
                entryFillFields.add(currentKey);
            }
            // The lot id and lot master return fields are kept out, so the copy does not overwrite
            // them.
            if (this.lotidCol != null) {
                entryFillFields.add(this.lotidCol);
                for (String lotMainFileReturnField : this.lotMainFileReturnParamMaps.values()) {
                    entryFillFields.add(getPureKey(lotMainFileReturnField));
                }
            }
            Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();// 获取该模型下所有的实体
            Map<String, IDataEntityProperty> entryKeyMap = allEntities.get(this.entrykey).getFields();// 分录字段
            for (Map.Entry<String, IDataEntityProperty> entryField : entryKeyMap.entrySet()) {
                String field = entryField.getKey();
                // Every entry property is cast to IFieldHandle to read its copyable flag.
                IFieldHandle fieldHandle = (IFieldHandle)entryField.getValue();
                boolean copyable = fieldHandle.isCopyable();
                if (!entryFillFields.contains(field) && !relateReturnFields.contains(field) && copyable) {
                    model.beginInit();
                    // Each copied value is set inside beginInit/endInit.
                    model.setValue(field, model.getValue(field, selectRow), newRow);
                    model.endInit();
                }
            }
        }
    }

    /**
     * 处理匹配行对应的返回值
     *
     * @param view
     * @param model
     * @param updateFields
     * @param row
     * @param invacc
     */
    private void handleReturnDataInMatchedRow(IFormView view, IDataModel model,
        List<Map<String, Object>> updateFields, int row, DynamicObject invacc) {
        // Here row is the target row. When this.row is -1 the target came from getNullRow, so the
        // default line type is set first.
        if (this.row == -1) {
            setLineType(model, row);
        }
        Map<String, BigDecimal> avbQtyMap = new HashMap<>(3);
        Map<String, BigDecimal> qtyMap = new HashMap<>(3);
        Map<String, String> invQtyMap = new HashMap<>(9);
        Long materialmasterid = 0L;
        Object matPK = 0L;// 物料ID
        // With no selection and the base-unit parameter, conversion is switched on. Because
        // unittran is an instance field, it stays on for all later rows.
        if (this.row == -1) {// 单据上无选中行
            if (this.isBaseUtilUpdInv) {// 基础基本单位参与参数为true时,单位按库存账户带出的单位计算
                this.unittran = true;
            }
        }
        // updateFields are walked in order; matPK and materialmasterid hold 0 until a material
        // field has been processed.
        for (Map<String, Object> field : updateFields) {
            String key = (String)field.get(KEY_METADATAKEY);
            String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));

            // 同时返回的单据字段
            String returnKey = (String)field.get(KEY_RETURNCL);
            if (StringUtils.isNotEmpty(returnKey)) {
                returnKey = getPureKey((String)field.get(KEY_RETURNCL));
            }
            // Skips bill fields listed as not to update; the list comes from the selected row
            // only.
            if (this.entryNoUpdateFieldValueList.contains(currentKey)) {
                continue;
            }
            if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
                // 如果需求数量>0 并且 取值规则不为proqty；否则取库存量
                BigDecimal reqqty = (BigDecimal)model.getValue(currentKey, row);// 单据上的需求数量
                BigDecimal proqty = (BigDecimal)invacc.get(key);// 库存返回的数量
                // 是否需要单位换算
                if (this.unittran && UNITQTYFIELDS.contains(key)) {
                    DynamicObject rowUnitValue = invacc.getDynamicObject("unit");// 库存单位
                    // Without a selection and with the base-unit parameter, the target unit is the
                    // strategy's unit, looked up by matPK.
                    if (this.row == -1 && this.isBaseUtilUpdInv) {
                        this.unitValue = this.matInfoUnitMap.get(matPK);
                    }
                    // 计算出换算率
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
                        (Long)rowUnitValue.getPkValue(), (Long)this.unitValue.getPkValue(), this.unitCacheMap);
                    proqty = PrecisionAccountHelper.dealWithprecision(this.unitValue, proqty.multiply(unitRate));// 转换到业务单位按精度处理
                }
                BigDecimal value;
                // Unless the rule is proqty, a non-zero requirement caps the value: requirement 8
                // with inventory 5 gives 5, and requirement 3 gives 3. A zero or empty requirement
                // takes the inventory quantity.
                if (reqqty != null && reqqty.compareTo(new BigDecimal(0)) != 0 && !"proqty".equals(this.qtyRule)) {
                    value = reqqty.compareTo(proqty) > 0 ? proqty : reqqty;
                } else {
                    value = proqty;
                }
                // Positive values are subtracted from the remaining requirement in billQtyMap; a
                // key not yet present starts from zero.
                if (value.compareTo(BigDecimal.ZERO) > 0) {
                    this.billQtyMap.put(currentKey,
                        this.billQtyMap.getOrDefault(currentKey, BigDecimal.ZERO).subtract(value));
                }

                setModelValue(view, model, row, currentKey, value, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    // 字段返回
                    setModelValue(view, model, row, returnKey, value, key);
                }

                if (AVBFIELDS.contains(key)) {
                    avbQtyMap.put(currentKey, value);
                } else if (QTYFIELDS.contains(key)) {
                    qtyMap.put(currentKey, value);
                }
                // invQtyMap maps the inventory field to its bill column for the quantity rewrite
                // after the loop.
                invQtyMap.put(key, currentKey);
            } else if (this.unittran && "unit".equals(key)) {// 单位
                continue;
            } else {
                Object accValue = invacc.get(key);
                if (accValue instanceof DynamicObject) {
                    IDataEntityType accType = ((DynamicObject)accValue).getDataEntityType();
                    // 物料按物料策略主实体赋值
                    if (BD_MATERIAL.equals(accType.getName())) {
                        // 物料分配策略只会出现在物料字段上
                        Long materialStrategyId = getMaterialStrategyId(currentKey, invacc, model);
                        // Material fields receive the strategy entity id, or the plain material
                        // key when the bill field is bd_material, and are set without an init
                        // block.
                        matPK = materialStrategyId == null ? ((DynamicObject)accValue).getPkValue() : materialStrategyId;
                        model.setValue(currentKey, matPK, row);
                        materialmasterid = ((DynamicObject)accValue).getLong("id");
                        continue;
                    }
                }
                // Other fields, including lotnum, copy the inventory value, and returnKey gets the
                // same value.
                setModelValue(view, model, row, currentKey, accValue, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    // 字段返回
                    setModelValue(view, model, row, returnKey, accValue, key);
                }

                // 如果开启了批号档案的参数，需要在此回写批号档案
                if (this.isUseLotMF && "lotnum".equals(key)) {
                    Long invaccId = invacc.getLong("id");
                    // The lot master id is written right after the lot number.
                    setLotIdValue(model, row, invaccId);
                }
            }
        }

        setExpandUpdateFields(view, model, row, invacc);
        // 处理辅助单位和数量到单位数量(是对对应的单据单位数量进行设置）
        setBillQtyByDirFromQty(view, model, row, qtyMap, invQtyMap, "qty", "qty2nd");
        setBillQtyByDirFromQty(view, model, row, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");

        // 补丁类调用
        if (enableApps.contains(this.appid)) {
            // The hook receives the same row as both the selected and the new row.
            DispatchServiceHelper.invokeBizService("scmc", this.appid, "InvqueryService", "afterReturnRow",
                new Object[] {view, this.entrykey, row, row, this.operatekey});
        }
    }

    /**
     * Fills one freshly created or copied row from returnFields for one record. Once the material
     * field has been processed, materialSame tells whether the new row's material equals the
     * selected row's. That flag gates unit conversion and the copying of other selected-row
     * fields. The quantities of a record that matches the selected row are capped by that row's
     * remaining requirement.
     */
    private void handleReturnDataInNewRow(IFormView view, IDataModel model, List<Map<String, Object>> returnFields,
        int selectRow, int newRow, DynamicObject invacc) {

        // 设置行类型字段的默认值
        setLineType(model, newRow);
        if (enableApps.contains(this.appid)) {
            DispatchServiceHelper.invokeBizService("scmc", this.appid, "InvqueryService", "beforeCreateRow",
                new Object[] {view, this.entrykey, selectRow, newRow, this.operatekey});
        }

        // Filled by initControlParam with one flag per record id.
        boolean isMatch = this.matchMap.get(invacc.getLong("id"));
        boolean materialSame = false;

        Map<String, BigDecimal> avbQtyMap = new HashMap<>(3);
        Map<String, BigDecimal> qtyMap = new HashMap<>(3);
        Map<String, String> invQtyMap = new HashMap<>(9);
        Long materialmasterid = 0L;
        Object matPK = 0L;// 物料ID
        // Collects the return-column targets so setNotAccFields leaves them alone.
        Set<String> relateReturnFields = new HashSet<>(16);
        for (Map<String, Object> field : returnFields) {
            String key = (String)field.get(KEY_METADATAKEY);
            String currentKey = getPureKey((String)field.get(KEY_CURRENTMETADATAKEY));
            String returnKey = (String)field.get(KEY_RETURNCL);
            if (StringUtils.isNotEmpty(returnKey)) {
                returnKey = getPureKey(returnKey);
                relateReturnFields.add(returnKey);
            }

            Object accValue = invacc.get(key);
            if (accValue instanceof DynamicObject) {
                IDataEntityType accType = ((DynamicObject)accValue).getDataEntityType();
                // 物料按物料策略主实体赋值
                if (BD_MATERIAL.equals(accType.getName())) {
                    // 物料分配策略只会出现在物料字段上
                    Long materialStrategyId = getMaterialStrategyId(currentKey, invacc, model);
                    matPK = materialStrategyId == null ? ((DynamicObject)accValue).getPkValue() : materialStrategyId;
                    model.beginInit();
                    // Clearing the field inside beginInit/endInit first makes the following plain
                    // setValue a change from empty, even when a copied row already holds the same
                    // material.
                    model.setValue(currentKey, null, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, null, newRow);
                    }
                    model.endInit();
                    model.setValue(currentKey, matPK, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, matPK, newRow);
                    }
                    if (this.materialValue != null) {
                        // materialSame gates unit conversion and setNotAccFields; it stays false
                        // when the selected row has no material.
                        materialSame = matPK.equals(this.materialValue.getPkValue());
                    }
                    materialmasterid = ((DynamicObject)accValue).getLong("id");
                    continue;
                }
            }

            if ("unit".equals(key)) {// 单位字段单独处理
                // 单据上无选中行，并且物流基础参数基本单位参与关键业务为true，单位字段直接取值物料策略对应单位值
                if (this.row == -1 && this.isBaseUtilUpdInv) {
                    // With no selection and the base-unit parameter, the unit comes from
                    // matInfoUnitMap, keyed by the strategy id set earlier. It is also written
                    // into the record so the quantity conversion below uses it.
                    DynamicObject unit = this.matInfoUnitMap.get(matPK);
                    model.beginInit();
                    model.setValue(currentKey, unit, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        model.setValue(returnKey, unit, newRow);
                    }
                    model.endInit();
                    view.updateView(currentKey, newRow);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        view.updateView(returnKey, newRow);
                    }
                    // 单位转换需要重新设置invacc值
                    invacc.set("unit", unit);
                    continue;
                } else if (this.unittran && materialSame) {
                    // With conversion on and the same material, the selected row's unit is used
                    // instead of the inventory unit.
                    setModelValue(view, model, newRow, currentKey, this.unitValue, key);
                    if (StringUtils.isNotEmpty(returnKey)) {
                        setModelValue(view, model, newRow, returnKey, this.unitValue, key);
                    }
                    continue;
                }
            }

            // 数量字段
            if (StringUtils.isNotBlank(key) && ALLQTYFIELDS.contains(key)) {
                BigDecimal accBigDecimal = ((BigDecimal)accValue);
                // 单据上无选中行，并且物流基础参数基本单位参与关键业务为true，数量由基本单位换算到单位
                if (this.row == -1 && this.isBaseUtilUpdInv && UNITQTYFIELDS.contains(key)) {
                    // Multiplies the base quantity by the rate from the base unit to the record's
                    // unit and rounds to that unit; the record's qty already holds the base
                    // quantity when the parameter is on.
                    DynamicObject rowUnit = invacc.getDynamicObject("unit");
                    DynamicObject rowbaseUnit = invacc.getDynamicObject("baseunit");
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
                        (Long)rowbaseUnit.getPkValue(), (Long)rowUnit.getPkValue(), this.unitCacheMap);
                    accBigDecimal = PrecisionAccountHelper.dealWithprecision(rowUnit, accBigDecimal.multiply(unitRate));
                } else if (this.unittran && materialSame && UNITQTYFIELDS.contains(key)) {
                    // 是否需要单位换算
                    DynamicObject rowUnitValue = invacc.getDynamicObject("unit");
                    // 计算出换算率
                    BigDecimal unitRate = BillUnitHelper.getUnitRateConv(materialmasterid,
                        (Long)rowUnitValue.getPkValue(), (Long)this.unitValue.getPkValue(), this.unitCacheMap);
                    // 转换到业务实体精度设置
                    accBigDecimal =
                        PrecisionAccountHelper.dealWithprecision(this.unitValue, accBigDecimal.multiply(unitRate));
                }
                BigDecimal qtyValue = accBigDecimal;
                // For a matching record, negative remainders count as 0; e.g. remaining 3 against
                // inventory 4 gives 3 and leaves 0.
                if (isMatch) {// isMatch为true时，选中的这一行肯定有值
                    // 按选中行剩余需求数量回填
                    BigDecimal reqQty = this.billQtyMap.get(currentKey);
                    if (reqQty.compareTo(BigDecimal.ZERO) < 0) {// 负数时当0
                        reqQty = BigDecimal.ZERO;
                    }
                    // Under proqty the full inventory quantity is used but still subtracted, so
                    // remaining 3 taking 4 leaves -1, which counts as 0 for the next record.
                    if ("proqty".equals(this.qtyRule)) {
                        qtyValue = accBigDecimal;
                    } else {
                        qtyValue = reqQty.compareTo(accBigDecimal) > 0 ? accBigDecimal : reqQty;
                    }
                    if (qtyValue.compareTo(BigDecimal.ZERO) > 0) {
                        this.billQtyMap.put(currentKey, reqQty.subtract(qtyValue));
                    }
                }
                if (AVBFIELDS.contains(key)) {
                    avbQtyMap.put(currentKey, qtyValue);
                } else if (QTYFIELDS.contains(key)) {
                    qtyMap.put(currentKey, qtyValue);
                }
                invQtyMap.put(key, currentKey);
                setModelValue(view, model, newRow, currentKey, qtyValue, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    // 字段返回
                    setModelValue(view, model, newRow, returnKey, qtyValue, key);
                }
            } else {
                // Non-quantity fields copy the inventory value as is.
                setModelValue(view, model, newRow, currentKey, accValue, key);
                if (StringUtils.isNotEmpty(returnKey)) {
                    // 字段返回
                    setModelValue(view, model, newRow, returnKey, accValue, key);
                }
                // 如果开启了批号档案的参数，需要在此回写批号档案
                if (this.isUseLotMF && "lotnum".equals(key)) {
                    Long invaccId = invacc.getLong("id");
                    setLotIdValue(model, newRow, invaccId);
                }
            }
        }

        // Runs after the loop, so it sees the final materialSame and every return-column target.
        setNotAccFields(model, returnFields, selectRow, newRow, materialSame, relateReturnFields);
        setExpandUpdateFields(view, model, newRow, invacc);
        setBillQtyByDirFromQty(view, model, newRow, qtyMap, invQtyMap, "qty", "qty2nd");
        setBillQtyByDirFromQty(view, model, newRow, avbQtyMap, invQtyMap, "avbqty", "avbqty2nd");
        // 补丁类调用
        if (enableApps.contains(this.appid)) {
            DispatchServiceHelper.invokeBizService("scmc", this.appid, "InvqueryService", "afterReturnRow",
                new Object[] {view, this.entrykey, selectRow, newRow, this.operatekey});
        }
    }

    /**
     * 将选中行的来源单据相关字段复制到新行
     *
     * @param view 视图
     * @param model 数据模型
     * @param currentRow 选中行号
     * @param newRow 新行号
     */
    private void copySouceFiledsInfo(IFormView view, IDataModel model, int currentRow, int newRow) {
        // Sets the fields directly on the row entities inside beginInit/endInit and refreshes each
        // cell; fields the entry lacks are skipped.
        model.beginInit();
        DynamicObject rowData = model.getEntryRowEntity(this.entrykey, currentRow);// 获取拷贝分录实体
        DynamicObject newRowData = model.getEntryRowEntity(this.entrykey, newRow);// 新增的分录实体
        // 手动设置需要拷贝分录数据
        newRowData.getDataEntityState().setPushChanged(true);
        Map<String, IDataEntityProperty> allEntryFields = model.getDataEntityType().getAllEntities().get(this.entrykey)
            .getFields();
        for (String key : SCMC_SOURCE_COLS) {
            if (allEntryFields.containsKey(key)) {
                newRowData.set(key, rowData.get(key));
                view.updateView(key, newRow);
            }
        }
        model.endInit();
    }

    /**
     * 回写单据数量
     *
     * @param model
     * @param row
     * @param qtyMap
     * @param invQtyMap 库存字段和单据上的对应关系
     * @param invQtyCol 处理的库存字段
     */

    private void setBillQty(IDataModel model, int row, Map<String, BigDecimal> qtyMap,
        Map<String, String> invQtyMap, String invQtyCol) {
        // Does nothing when the inventory field was not returned.
        String invQtyBillCol = invQtyMap.get(invQtyCol);
        if (invQtyBillCol != null) {
            model.beginInit();
            // Writing -1 inside init first makes the following setValue a change from a different
            // value, even when the quantity equals the row's current one.
            model.setValue(invQtyBillCol, BigDecimal.ONE.negate(), row);
            model.endInit();
            model.setValue(invQtyBillCol, qtyMap.get(invQtyBillCol), row);
        }
    }

    /**
     * 处理辅助单位对应单位数量
     *
     * @param view
     * @param model
     * @param setRow
     * @param qtyMap
     * @param invQtyMap
     * @param qtyCol 库存qty
     * @param qty2ndCol 库存qty2nd
     */
    private void setBillQtyByDirFromQty(IFormView view, IDataModel model, int setRow, Map<String, BigDecimal> qtyMap,
        Map<String, String> invQtyMap, String qtyCol, String qty2ndCol) {
        // Handles one pair, e.g. qty and qty2nd: rewrites the quantity column, then sets the
        // secondary quantity either to 0 under updateQty2ndZero or to the collected value, with
        // negatives raised to 0.
        setBillQty(model, setRow, qtyMap, invQtyMap, qtyCol);
        // 2-处理辅助单位数量和辅助单位
        String qty2ndBillCol = invQtyMap.get(qty2ndCol);
        if (qty2ndBillCol == null) {
            return;
        }
        // 选中行有数量但辅助数量为空或0时，辅助数量置0
        if (this.updateQty2ndZero) {
            setModelValue(view, model, setRow, qty2ndBillCol, BigDecimal.ZERO, qty2ndCol);
        } else if (qty2ndBillCol != null) {
            BigDecimal avbqty2ndValue = qtyMap.get(qty2ndBillCol).compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                : qtyMap.get(qty2ndBillCol);
            setModelValue(view, model, setRow, qty2ndBillCol, avbqty2ndValue, qty2ndCol);
        }
    }

    /**
     * Scans every entity of the bill type for a link entry whose parent is entrykey and returns an
     * empty string when none exists; billtype and entrykey must already be set.
     */
    private String getLinkEntityKey() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(this.billtype);
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (EntityType entity : allEntities.values()) {
            if (entity instanceof LinkEntryType) {

                if (this.entrykey.equals(entity.getParent().getName())) {
                    return entity.getName();
                }
            }
        }
        return "";

    }

    /**
     * 获取当前选中下游的源行联查
     *
     * @param model
     * @return
     */
    private DynamicObjectCollection getSrcRowRelation(IDataModel model) {
        // Reads the link rows of the selected row; initControlParam calls it only when middle
        // insert is on, which already requires a selection.
        DynamicObjectCollection entrys = model.getEntryEntity(this.entrykey);
        DynamicObject selectedEntry = entrys.get(this.row);
        return selectedEntry.getDynamicObjectCollection(this.entrykey_lk);
    }

    /**
     * 复制源行联查数据
     *
     * @param model
     * @param setRow 目标行号
     * @param srcEntryLks 源行联查数据
     */
    private void copyEntryRelation(IDataModel model, int setRow, DynamicObjectCollection srcEntryLks) {
        if (srcEntryLks == null || srcEntryLks.isEmpty()) {// 非下游或无联查数据
            return;
        }
        DynamicObject entry = model.getEntryEntity(this.entrykey).get(setRow);// 目标行
        DynamicObjectCollection newEntryLk = entry.getDynamicObjectCollection(this.entrykey_lk);

        for (DynamicObject srcEntryLk : srcEntryLks) {
            // Each link row is rebuilt with the same type, copying seq and the stable id, source
            // bill id and source row id columns, whose names are prefixed with the link entry
            // name.
            DynamicObject newLk = new DynamicObject(srcEntryLk.getDynamicObjectType());
            newLk.set("seq", srcEntryLk.get("seq"));
            newLk.set(this.entrykey_lk + "_stableid", srcEntryLk.get(this.entrykey_lk + "_stableid"));
            newLk.set(this.entrykey_lk + "_sbillid", srcEntryLk.get(this.entrykey_lk + "_sbillid"));
            newLk.set(this.entrykey_lk + "_sid", srcEntryLk.get(this.entrykey_lk + "_sid"));
            newEntryLk.add(newLk);
        }
    }

    /**
     * Applies expandUpdateFields to one row: type acc copies the inventory field named by formula,
     * the EXPANDUPDATE_FIX type writes the formula text itself, and any other type is ignored. A
     * EXPANDUPDATE_FIX value is passed with no inventory field, so setModelValue writes it inside
     * beginInit/endInit.
     */
    private void setExpandUpdateFields(IFormView view, IDataModel model, int row, DynamicObject invacc) {
        for (Map<String, String> field : this.expandUpdateFields) {
            String currentkey = field.get(EXPANDUPDATE_KEY);
            String type = field.get(EXPANDUPDATE_TYPE);
            String formula = field.get(EXPANDUPDATE_FORMULA);

            switch (type) {
                case EXPANDUPDATE_ACC:
                    Object value = invacc.get(formula);
                    setModelValue(view, model, row, getPureKey(currentkey), value, formula);
                    break;
                case EXPANDUPDATE_FIX:
                    setModelValue(view, model, row, getPureKey(currentkey), formula, null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Single write path for returned values. Fields in NOTUPDATEFIELDS and calls without an
     * inventory field are set inside beginInit/endInit, and all others with a plain setValue. The
     * cell is refreshed either way, because the grid's own cell updates are stopped during
     * filling.
     */
    private void setModelValue(IFormView view, IDataModel model, int row, String currentKey, Object value,
        String invaccCol) {
        if (invaccCol != null && !NOTUPDATEFIELDS.contains(invaccCol)) {
            model.setValue(currentKey, value, row);
        } else {
            model.beginInit();
            model.setValue(currentKey, value, row);
            model.endInit();
        }
        view.updateView(currentKey, row);
    }

    /**
     * 新增行时是否触发模型事件
     *
     * @return true:新增行时触发;false:新增行时不触发
     */
    private boolean isFireEventAfterAddRow() {
        // Returns false, so dealInvData wraps each row creation in beginInit/endInit.
        return false;
    }

    // 判断物流基础参数，是否启用基本单位参与关键业务
    private static boolean isEnableScmParam(String number) {
        // True when sbs_scmcapplevelparam has an enabled row with this number.
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and("enable", "=", true);
        return QueryServiceHelper.exists("sbs_scmcapplevelparam", qFilter.toArray());
    }

}
