/*
 * Fills price and related fields on the open bill by calling the remote quote service twice: once
 * to learn, per pricing org, which key fields and result fields each price position needs, and
 * once to quote with the key values read from the bill. initialize parses the operation parameter
 * into mapParam, and invokeOperation then runs every step in order. collectOrgId sets orgSign and
 * orgPosition, initSelectRowsInfo fills selectRows and noPriceRows, buildSelectRows4Entry groups
 * those rows by org, and buildMap4Entry turns them into key maps. Optional IQuoteDataHadler
 * plugins may veto the result before bindDataToModel writes it into the model for each position.
 * These steps share the instance fields, so collectOrgId must run before the position and row
 * steps, and the row maps must be filled before binding.
 */
package kd.bos.ext.scmc.operation.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.operation.quote.events.AfterDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.events.BeforeDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.plugin.IQuoteDataHadler;
import kd.bos.ext.scmc.operation.quote.plugin.impl.QuoteDataHadler;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @Description 统一取价操作
 */
public class QuoteOp extends FormOperate implements ICloseCallBack {
    /**
     * Key inside settingparam whose value is a JSON list of plugin descriptors, each read by its
     * "ClassName" entry.
     */
    private static final String PK_PLUGINS = "plugins";
    /**
     * Regex for dotted field paths: "billentry.material" splits into the entry key and the field
     * key.
     */
    public static final String SPLIT = "\\.";
    /**
     * Regex form of the separator in quote result keys: "x$$price" splits into two parts.
     */
    public static final String RESULT_SPLIT = "\\$\\$";
    /**
     * Literal form of the same separator, for joining key parts rather than splitting them.
     */
    public static final String REGEX_SPLIT = "$$";
    /**
     * Last segment of a result key that carries the overwrite marker instead of a field value; a
     * value of "B" makes bindDataToModel overwrite rows that already hold a price.
     */
    public static final String ISCOVER_KEY = "iscover";
    /**
     * Parsed operation parameter; initialize leaves it as an empty map when the raw string is
     * blank.
     */
    private Map<String, Object> mapParam;
    /*选中岗位及其需要填充的行*/
    private Map<String, List<Integer>> selectRows = new HashMap<>();//key = schemeEntry，value 选择的行号
    //选中岗位无法填充价格需要取价的行
    private Map<String, List<Integer>> noPriceRows = new HashMap<>();
    /**
     * Set by collectOrgId: the entry key that holds the org field, or HEAD_POSITION_VALUE when the
     * org is a header field; stays null when the org field is not found in the bill metadata.
     */
    private String orgPosition;
    /**
     * Field key of the pricing org, the last segment of the configured org path.
     */
    private String orgSign;
    /**
     * When false, entry writes run between beginInit and endInit, and the changed fields are then
     * refreshed on the view one by one.
     */
    private boolean islistener;
    /**
     * Position marker for the bill header; isEntryPosition treats every other non-empty position
     * as an entry key.
     */
    private static final String HEAD_POSITION_VALUE = "headposition";
    /**
     * Keys of the per-position key map returned by the key query: header key paths and entry key
     * paths.
     */
    private static final String HEAD_FLAG = "header";
    private static final String ENTRY_FLAG = "entry";
    private static final String PRICE_FLAG = "result";

    /**
     * Nothing is done when a child form closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * Expects params to hold a "parameter" map whose own "parameter" entry is a JSON string; a
     * blank string gives an empty map instead of a parse.
     */
    @Override
    public void initialize(Map<String, Object> params) {
        super.initialize(params);
        Map<String, Object> custParamObj = (Map<String, Object>) params.get("parameter");
        String paramValue = (String) custParamObj.get("parameter");
        if (StringUtils.isBlank(paramValue)) {
            this.mapParam = new HashMap<>();
        } else {
            this.mapParam = SerializationUtils.fromJsonString(paramValue, Map.class);
        }

    }

    @Override
    public OperationResult invokeOperation() {
        // Every later setting is read from this nested map, so the parameter JSON must contain
        // "settingparam".
        Map<String, Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
        String PluginsStr = (String) settingParam.get(PK_PLUGINS);
        String orgsign = (String) settingParam.get("orgsign");
        String defaultPosition = "";
        String pricePosition = (String) settingParam.get("priceposition");
        String otherPosition = "";
        List<String> otherPositions = new ArrayList<>();
        int index = 0;
        // The first non-empty comma item is the default position, and the non-empty items after it
        // are the others. For ",entry1,,entry2" the default is "entry1", index becomes 2, and
        // otherPositions is ["entry2"].
        if (StringUtils.isNotEmpty(pricePosition)) {
            String[] pricePositionArray = pricePosition.split("\\,");
            if (pricePositionArray.length > 0) {
                for (int i = 0; i < pricePositionArray.length; i++) {
                    if (StringUtils.isNotEmpty(pricePositionArray[i])) {
                        defaultPosition = pricePositionArray[i];
                        index = i + 1;
                        break;
                    }
                }
            }
            // Scanning starts after the default item so it is not added again; when no item is
            // non-empty, index stays 0 and nothing is added.
            for (int s = index; s < pricePositionArray.length; s++) {
                if (StringUtils.isNotEmpty(pricePositionArray[s])) {
                    otherPositions.add(pricePositionArray[s]);
                }
            }
            if (otherPositions.size() > 0) {
                otherPosition = String.join(",", otherPositions);
            }
        }
        String islistener = (String) settingParam.get("islistener");
        // Only the exact string "Y" turns listener mode on; any other value, including null, turns
        // it off.
        if ("Y".equals(islistener)) {
            this.islistener = true;
        } else {
            this.islistener = false;
        }

        //获取当前组织
        Set<Long> orgIds = collectOrgId(orgsign);

        //调用服务按照取价组织获取单据相关取价键值
        Map<String, Object> quoteParam = new HashMap<>(8);
        quoteParam.put("auto", "0");
        quoteParam.put("appoint_default_priceposition", defaultPosition);
        quoteParam.put("appoint_other_priceposition", otherPosition);
        // Returns one map per org id; each holds a "success" flag and key info, plus a sub-map per
        // other position with its own "success" flag.
        Map<Long, Map<String, Object>> priceMapKey = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService", "queryMapKeyIgnoreExp", new Object[]{orgIds.toArray(new Long[orgIds.size()]), this.getEntityType(), quoteParam});
        //去除服务调用失败的key
        final Set<Long> removeKey = new HashSet<>(priceMapKey.size());
        priceMapKey.forEach((k, v) -> {
            if (v.get("success") == null || Boolean.FALSE.equals(v.get("success"))) {
                removeKey.add(k);

            }
            otherPositions.forEach(o4 -> {
                if (v.get(o4) != null && (((Map<String, Object>) (v.get(o4))).get("success") == null || Boolean.FALSE.equals(((Map<String, Object>) (v.get(o4))).get("success")))) {
                    removeKey.add(k);
                }
            });

        });
        removeKey.forEach(rk -> {
            Map map = priceMapKey.remove(rk);
        });
        // With no usable org the bill is left unpriced and only the base operation runs.
        if (priceMapKey.size() == 0) {
            return super.invokeOperation();
        }
        // When no default position is configured, it is taken from the returned result fields; the
        // same call rejects result fields that sit in a different entry from the org.
        if (StringUtils.isEmpty(defaultPosition)) {
            defaultPosition = checkOrgPostion(priceMapKey);
            quoteParam.put("appoint_default_priceposition", defaultPosition);
        }
        String positionParam = defaultPosition;
        List<String> allQuotePositions = new ArrayList<>();
        // The default position comes first, so its rows and results are bound before those of the
        // other positions.
        allQuotePositions.add(positionParam);
        allQuotePositions.addAll(otherPositions);
        initSelectRowsInfo(priceMapKey, allQuotePositions);
        Map<Long, Map<String, List<Integer>>> orgRowMap = new HashMap<>();
        // A header org owns every selected row, so the whole selectRows map goes under that one
        // org id; otherwise rows are split by the org value on each row.
        if (HEAD_POSITION_VALUE.equals(this.orgPosition)) {
            IDataModel model = this.getView().getModel();
            DynamicObject org = (DynamicObject) model.getValue(this.orgSign);
            if (org != null) {
                orgRowMap.put((Long) org.getPkValue(), this.selectRows);
            }
        } else {
            buildSelectRows4Entry(orgRowMap);
        }

        // Empty when the header org is null, when no entry row has an org, or when rows were
        // selected in more than one entry.
        if (orgRowMap.size() == 0) {
            return super.invokeOperation();
        }


        // Key values for the default position are passed as the main argument; those of each other
        // position travel inside quoteParam under the position name.
        Map<Long, List<Map<String, Object>>> propertiesMap = buildMap4Entry(priceMapKey, positionParam, orgRowMap, orgIds);


        for (String otherPositionParam : otherPositions) {
            Map<Long, List<Map<String, Object>>> otherPropertiesMap = buildMap4Entry(priceMapKey, otherPositionParam, orgRowMap, orgIds);
            quoteParam.put(otherPositionParam, otherPropertiesMap);

        }


        /* 调用取价服务整体取价*/
        Map<Long, Map<String, Object>> priceMapObj = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam", new Object[]{propertiesMap, this.getEntityType(), quoteParam});
        // Orgs whose quote failed or lacked a success flag are removed, so binding only sees
        // successful results.
        List<Long> removeResultKey = new ArrayList<>(priceMapObj.size());
        priceMapObj.forEach((k, v) -> {
            if (v.get("success") == null || Boolean.FALSE.equals(v.get("success"))) {
                removeResultKey.add(k);
            }
        });
        removeResultKey.forEach(rk -> {
            Map map = priceMapObj.remove(rk);
        });
        if (StringUtils.isNotBlank(PluginsStr)) {
            List<Map<String, Object>> pluginMap = SerializationUtils.fromJsonString(PluginsStr, List.class);
            List<IQuoteDataHadler> pluginInstances = getAllplugins(pluginMap);
            BeforeDoQuoteEventArgs beforeArgs = new BeforeDoQuoteEventArgs(priceMapObj);
            beforeArgs.setModel(this.getView().getModel());
            // The selected rows of the default position are passed to plugins as an int array, or
            // null when no rows were recorded for it, as for a header position.
            List<Integer> actualSelectRows = selectRows.get(positionParam);
            int[] quoteRows = null;
            if (actualSelectRows != null) {
                quoteRows = new int[actualSelectRows.size()];
                for (int i = 0; i < actualSelectRows.size(); i++) {
                    quoteRows[i] = actualSelectRows.get(i);
                }
            }
            beforeArgs.setSelectRows(quoteRows);
            beforeArgs.setAllPositionSelectRows(selectRows);
            AfterDoQuoteEventArgs afterArgs = new AfterDoQuoteEventArgs();
            afterArgs.setView(this.getView());
            afterArgs.setSelectRows(quoteRows);
            afterArgs.setAllPositionSelectRows(selectRows);
            afterArgs.setIslistener(this.islistener);
            // Plugins run in list order and share one event object; the first cancel stops the
            // operation, throwing when a message is set and otherwise returning null without
            // binding any values or running the base operation.
            for (IQuoteDataHadler plugin : pluginInstances) {
                plugin.beforeDoQuoteOperation(beforeArgs);
                if (beforeArgs.cancel) {
                    if (StringUtils.isNotBlank(beforeArgs.getCancelMessage())) {
                        String message = String.format(ResManager.loadKDString("取价失败：%s", "QuoteOp_1", "bos-ext-scmc", new Object[0]), beforeArgs.getCancelMessage());
                        throw new KDBizException(message);
                    }
                    return null;
                }
            }
            //将mapPriceObj取价结果存放映射关系

            bindDataToModel(priceMapObj, positionParam);
            for (String otherPositionParam : otherPositions) {
                bindDataToModel(priceMapObj, otherPositionParam);
            }

            pluginInstances.forEach(plugin -> plugin.afterDoQuoteOperation(afterArgs));
        } else {
            bindDataToModel(priceMapObj, positionParam);
            for (String otherPositionParam : otherPositions) {
                bindDataToModel(priceMapObj, otherPositionParam);
            }
        }
        // The base operation runs after pricing, whether or not plugins were configured.
        return super.invokeOperation();
    }

    /**
     * 如果当前未进行分录勾选，则取所有分录行记录
     *
     * @param schemeEntry
     */
    private void selectAllRows(String schemeEntry) {
        // Does nothing for an empty or header position; the grid control must use the same key as
        // the entry. With no grid selection every row is taken, using 1-based seq minus one, so
        // seq 3 becomes row index 2. The list replaces any earlier one for the same entry.
        List<Integer> selectRows_mark = new ArrayList<>();
        if (this.isEntryPosition(schemeEntry)) {
            DynamicObjectCollection col = this.getView().getModel().getEntryEntity(schemeEntry);
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(schemeEntry);
            if (entryGrid.getSelectRows().length == 0) {
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject entryInfo = col.get(i);
                    selectRows_mark.add(((Integer) entryInfo.get("seq")).intValue() - 1);
                }
            } else {
                int[] selects = entryGrid.getSelectRows();
                for (int rowIndex : selects) {
                    selectRows_mark.add(rowIndex);
                }
            }
            this.selectRows.put(schemeEntry, selectRows_mark);
        }
    }

    /**
     * 校验当前行是否存在无价格数据行
     *
     * @param priceTotalFields
     * @param schemeEntry
     */
    private void setNoPriceRow(List<String> priceTotalFields, String schemeEntry) {
        // A row needs a quote when none of the given fields holds a nonzero BigDecimal. A row with
        // price 0 and an empty amount is added, while a row with price 12.5 is not. The list
        // replaces any earlier one for the entry.
        IDataModel model = getView().getModel();
        DynamicObjectCollection col = model.getEntryEntity(schemeEntry);
        List<Integer> noPriceRows_Mark = new ArrayList<>();
        for (int i = 0; i < col.size(); i++) {
            DynamicObject entryInfo = col.get(i);
            boolean needQuote = true;
            for (String filed : priceTotalFields) {
                if (entryInfo.get(filed) instanceof BigDecimal && ((BigDecimal) entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0) {
                    needQuote = false;
                    break;
                }
            }
            //加入待取价行
            if (needQuote) {
                noPriceRows_Mark.add(((Integer) entryInfo.get("seq")).intValue() - 1);
            }
        }
        this.noPriceRows.put(schemeEntry, noPriceRows_Mark);
    }


    /**
     * The org path must have exactly two dotted segments, such as "billentry.org" or "head.org". A
     * one-segment path, or a field missing from the metadata, collects nothing and ends in the "no
     * org" error.
     */
    private Set<Long> collectOrgId(String orgsign) {
        Set<Long> orgIDSet = new HashSet<>();
        IDataModel model = this.getView().getModel();
        if (StringUtils.isEmpty(orgsign)) {
            String message = ResManager.loadKDString("取价失败：获取价格操作未配置“取价组织”字段。", "QuoteOp_5", "bos-ext-scmc", new Object[0]);
            throw new KDBizException(message);
        }

        String[] orgDevideFiled = orgsign.split(SPLIT);
        if (orgDevideFiled.length > 2) {
            String message = ResManager.loadKDString("取价失败：取价组织层级不能大于2。", "QuoteOp_6", "bos-ext-scmc", new Object[0]);
            throw new KDBizException(message);
        } else if (orgDevideFiled.length == 2) {
            // Set before the metadata lookup, which needs the field key.
            this.orgSign = orgDevideFiled[orgDevideFiled.length - 1];
            MainEntityType type = MetadataServiceHelper.getDataEntityType(this.getEntityType());
            IDataEntityProperty orgProperty = type.getAllFields().get(orgSign);
            if (orgProperty != null) {
                // For an entry-level org, ids are collected from every row of that entry, not only
                // the selected ones, and the set removes repeated orgs.
                if (orgProperty.getParent() instanceof EntryType) {
                    this.orgPosition = orgDevideFiled[orgDevideFiled.length - 2];

                    //收集当前的组信息
                    DynamicObjectCollection colls = model.getEntryEntity(this.orgPosition);

                    this.orgSign = orgDevideFiled[orgDevideFiled.length - 1];
                    for (int i = 0; i < colls.size(); i++) {
                        int row = (((Integer) colls.get(i).get("seq")).intValue() - 1);
                        DynamicObject entryOrg = (DynamicObject) model.getValue(this.orgSign, row);
                        if (entryOrg != null) {
                            orgIDSet.add((Long) entryOrg.getPkValue());
                        }
                    }

                } else {
                    this.orgSign = orgDevideFiled[orgDevideFiled.length - 1];
                    DynamicObject org = (DynamicObject) model.getValue(this.orgSign);
                    if (org != null) {
                        orgIDSet.add((Long) org.getPkValue());
                    }
                    this.orgPosition = HEAD_POSITION_VALUE;
                }
            }
        }


        // Reached whenever no org value was found, whatever the reason.
        if (orgIDSet.size() == 0) {
            String message = ResManager.loadKDString("取价失败：未选择取价组织。", "QuoteOp_4", "bos-ext-scmc", new Object[0]);
            throw new KDBizException(message);
        }

        return orgIDSet;
    }


    /**
     * Each descriptor's "ClassName" is loaded by reflection and built with its no-arg constructor;
     * a blank name gets the default QuoteDataHadler. Any load or construction failure becomes a
     * KDBizException.
     */
    private List<IQuoteDataHadler> getAllplugins(List<Map<String, Object>> pluginMap) {
        List<String> pluginNames = new ArrayList<>();
        List<IQuoteDataHadler> pluginInstances = new ArrayList<>();
        if (pluginMap != null) {
            for (Map<String, Object> map : pluginMap) {
                pluginNames.add((String) map.get("ClassName"));
            }
        }
        try {
            if (pluginNames.size() > 0) {
                for (String pluginName : pluginNames) {
                    IQuoteDataHadler plugin = StringUtils.isNotBlank(pluginName) ? (IQuoteDataHadler) Class.forName(pluginName).newInstance() : new QuoteDataHadler();
                    pluginInstances.add(plugin);
                }
            }
            return pluginInstances;
        } catch (IllegalAccessException | ClassNotFoundException | InstantiationException e) {
            String message = ResManager.loadKDString("取价失败：获取取价插件异常。", "QuoteOp_2", "bos-ext-scmc", new Object[0]);
            throw new KDBizException(message);
        }

    }

    /**
     * Writes one position's results in two passes. Two-part keys ("x$$field") are header values,
     * and four-part keys ("a$$b$$row$$field") are entry values. Header values are written before
     * beginInit, so only the entry writes fall inside the init block.
     */
    private void bindDataToModel(Map<Long, Map<String, Object>> priceMapObj, String quotePosition) {
        //遍历组织
        priceMapObj = this.getQuoteResult(priceMapObj, quotePosition);
        IDataModel model = this.getView().getModel();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getEntityType());
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        Set<String> headFiledSet = new HashSet<>();
        Set<String> entryFiledSet = new HashSet<>();
        List<String> headFields = new ArrayList<>(16);

        for (Map<String, Object> priceMap : priceMapObj.values()) {
            Set<Map.Entry<String, Object>> entrySet = priceMap.entrySet();
            for (Map.Entry<String, Object> valueEntry : entrySet) {
                String priceKey = valueEntry.getKey();
                String[] fileds = priceKey.split("\\$\\$");
                if (fileds.length == 2) {
                    String filed = fileds[1];
                    if (ISCOVER_KEY.equals(filed)) {
                        continue;
                    }

                    Object value = valueEntry.getValue();
                    // The change check runs before the zero check, so a header field whose new
                    // value is "0" is still reported as changed but is not written.
                    if (isRealChanged(model.getValue(filed), value)) {
                        headFields.add(filed);
                    }
                    if (value != null && "0".equals(value.toString())) {
                        continue;
                    }
                    headFiledSet.add(filed);

                    model.setValue(filed, value);

                }
            }
        }
        //提示变更头字段
        if (headFields.size() > 0) {
            List<String> headFieldsAlias = new ArrayList<>(headFields.size());
            MainEntityType type = MetadataServiceHelper.getDataEntityType(this.getEntityType());
            Map<String, IDataEntityProperty> allFileds = type.getAllFields();
            StringBuilder tipMsg = new StringBuilder();
            for (String headField : headFields) {
                if (!(allFileds.get(headField) instanceof PriceProp)) {
                    headFieldsAlias.add(allFileds.get(headField).getDisplayName().getLocaleValue());
                }
            }
            if (headFieldsAlias.size() > 0) {
                String message = ResManager.loadKDString("单头字段“%1$s” 已被变更或清空。", "QuoteOp_8", "bos-ext-scmc", new Object[0]);
                tipMsg.append(String.format(message, String.join(",", headFieldsAlias)));
                this.getView().showSuccessNotification(tipMsg.toString());
            }
        }


        //强制触发联动先屏蔽
        if (!islistener) {
            model.beginInit();
        }
        //行存值且有效
        if (this.isEntryPosition(quotePosition)) {
            List<Integer> actualNoPriceRows = noPriceRows.get(quotePosition);
            for (Map<String, Object> priceMap : priceMapObj.values()) {
                Set<Map.Entry<String, Object>> entrySet = priceMap.entrySet();
                for (Map.Entry<String, Object> valueEntry : entrySet) {
                    String priceKey = valueEntry.getKey();
                    String[] fileds = priceKey.split("\\$\\$");

                    if (fileds.length == 4) {
                        String filed = fileds[3];
                        int rowindex = Integer.parseInt(fileds[2]) - 1;
                        //不处理头取价
                        if (rowindex < 0) {
                            continue;
                        }
                        if (ISCOVER_KEY.equals(filed)) {
                            continue;
                        }
                        // The overwrite marker for a row is found by swapping the field part of
                        // the key for ISCOVER_KEY.
                        String iscover_Key = new StringBuilder(fileds[0]).append("$$").append(fileds[1]).append("$$").append(fileds[2]).append("$$").append(ISCOVER_KEY).toString();
                        Object iscover_value = priceMap.get(iscover_Key);

                        //以非行价格填充
                        if ((iscover_value != null && "B".equals(iscover_value.toString())) || actualNoPriceRows == null || actualNoPriceRows.contains(rowindex)) {
                            Object value = valueEntry.getValue();
                            //值为0时，基础资料字段值null覆盖
                            if (allFields.get(filed) instanceof BasedataProp && (value != null && (Long.valueOf("0").equals(value) || "0".equals(value.toString())))) {
                                value = null;
                            }

                            entryFiledSet.add(filed);

                            model.setValue(filed, value, rowindex);
                        }
                    }
                }
            }
        }

        //放开屏蔽，视图更新
        if (!islistener) {
            model.endInit();
            headFiledSet.forEach(f -> this.getView().updateView(f));
            if (this.isEntryPosition(quotePosition)) {
                List<Integer> actualSelectRows = selectRows.get(quotePosition);
                if (actualSelectRows != null) {
                    if (actualSelectRows.size() > BigDecimal.TEN.intValue()) {
                        this.getView().updateView(quotePosition);
                    } else {
                        for (int i = 0; i < actualSelectRows.size(); i++) {
                            for (String f : entryFiledSet) {
                                this.getView().updateView(f, actualSelectRows.get(i));
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Walks a dotted path from startIndex. The last segment returns the pk when it holds a
     * DynamicObject, and the raw value otherwise. Any exception, or a startIndex past the end,
     * gives null. Header paths start at 0; entry paths start at 1 because source is already the
     * row, so "billentry.material" on a row returns the material's pk.
     */
    private static Object getValue(String[] dividePropertys, int startIndex, DynamicObject source) {
        if (startIndex < dividePropertys.length) {
            try {
                if (startIndex == dividePropertys.length - 1) {
                    //判断引用属性值是否为基础资料，如果则取主键
                    if (source.get(dividePropertys[startIndex]) instanceof DynamicObject) {
                        return ((DynamicObject) source.get(dividePropertys[startIndex])).getPkValue();
                    }
                    return source.get(dividePropertys[startIndex]);
                } else {
                    source = source.getDynamicObject(dividePropertys[startIndex]);
                    ++startIndex;
                    return getValue(dividePropertys, startIndex, source);
                }
            } catch (Exception e) {

                return null;
            }
        }
        return null;
    }

    /**
     * Default position derivation. Result fields of all orgs are merged, and any dotted one marks
     * an entry result whose entry becomes the default; when several exist, the last one wins.
     * Without entry results, the entry of each org's first entry condition field is used, later
     * orgs overwriting earlier ones. With neither, the header marker stays. The one-entry map is a
     * holder the lambdas can write to.
     */
    private String checkOrgPostion(Map<Long, Map<String, Object>> priceMapKey) {
        Map<String, String> defaultSchemeEntryCache = new HashMap<>();
        defaultSchemeEntryCache.put("defaultSchemeEntry", HEAD_POSITION_VALUE);
        List<String> resultTotalFields = new ArrayList<>();
        priceMapKey.forEach((k, v) -> {
            List<String> resultFields = (List<String>) v.get("result");
            resultFields.forEach(p -> {
                if (!resultTotalFields.contains(p)) {
                    resultTotalFields.add(p);
                }
            });
        });
        List<String> priceTotalFields = null;
        String defaultSchemeEntry = null;
        boolean defaultSchemeEntryHasPriceField = false;
        List<String> entryResultFields = new ArrayList<>();
        for (String resultField : resultTotalFields) {
            if (resultField.split(SPLIT).length == 1) {
            } else {
                defaultSchemeEntryHasPriceField = true;
                entryResultFields.add(resultField);
            }

        }
        //校验方案与取价组织的一致性检验
        if (entryResultFields.size() > 0) {
            priceTotalFields = new ArrayList<>(entryResultFields.size());
            for (int i = 0; i < entryResultFields.size(); i++) {
                String r = entryResultFields.get(i);
                String[] resultField = r.split(SPLIT);
                priceTotalFields.add(resultField[resultField.length - 1]);
                defaultSchemeEntry = resultField[resultField.length - 2];
                defaultSchemeEntryCache.put("defaultSchemeEntry", defaultSchemeEntry);
            }
        } else {
            priceMapKey.forEach((k, v) -> {
                List<String> entryConditonFields = (List<String>) v.get("entry");
                if (entryConditonFields != null && entryConditonFields.size() > 0) {
                    String r = entryConditonFields.get(0);
                    String[] conditionField = r.split("\\.");
                    String defaultSchemeEntry1 = conditionField[conditionField.length - 2];
                    defaultSchemeEntryCache.put("defaultSchemeEntry", defaultSchemeEntry1);
                }
            });
        }
        defaultSchemeEntry = defaultSchemeEntryCache.get("defaultSchemeEntry");


        // Example: result "billentry.price" with org "billentry.org" passes, but the same result
        // with the org in another entry throws; header orgs are not checked.
        if (defaultSchemeEntryHasPriceField && StringUtils.isNotEmpty(this.orgPosition) && StringUtils.isNotEmpty(defaultSchemeEntry)) {
            if (!HEAD_POSITION_VALUE.equals(this.orgPosition)) {
                if (isEntryPosition(defaultSchemeEntry) && !defaultSchemeEntry.equals(orgPosition)) {
                    String message = ResManager.loadKDString("取价失败：取价方案中配置的价格返回字段和取价组织字段不在同一个分录。", "QuoteOp_7", "bos-ext-scmc", new Object[0]);
                    throw new KDBizException(message);
                }
            }
        }
        return defaultSchemeEntry;
    }

    /**
     * 初始化选中岗位取价影响行
     *
     * @param priceMapKey
     * @param allQuotePostion
     */
    private void initSelectRowsInfo(Map<Long, Map<String, Object>> priceMapKey, List<String> allQuotePostion) {
        // For each position, result fields are gathered org by org, and resultTotalFields keeps
        // growing across orgs of the same position. The entry of the last dotted result field gets
        // its no-price rows recorded; without dotted results, the first entry condition field
        // names the entry. The selected rows of that entry are then recorded.
        for (String quotePostion : allQuotePostion) {
            List<String> resultTotalFields = new ArrayList<>();
            priceMapKey.forEach((k, v) -> {
                String currentEntry = "";
                Map<String, Object> tempResult = getQuoteKey(v, quotePostion) != null ? getQuoteKey(v, quotePostion) : null;
                if (tempResult != null) {
                    List<String> resultFields = (List<String>) tempResult.get("result");
                    resultFields.forEach(p -> {
                        if (!resultTotalFields.contains(p)) {
                            resultTotalFields.add(p);
                        }
                    });
                }

                List<String> priceTotalFields = null;
                List<String> entryResultFields = new ArrayList<>();
                for (String resultField : resultTotalFields) {
                    if (resultField.split(SPLIT).length == 1) {
                    } else {
                        entryResultFields.add(resultField);
                    }

                }
                if (entryResultFields.size() > 0) {
                    priceTotalFields = new ArrayList<>(entryResultFields.size());
                    for (int i = 0; i < entryResultFields.size(); i++) {
                        String r = entryResultFields.get(i);
                        String[] resultField = r.split(SPLIT);
                        priceTotalFields.add(resultField[resultField.length - 1]);
                        currentEntry = resultField[resultField.length - 2];
                    }
                    //记录无效行
                    setNoPriceRow(priceTotalFields, currentEntry);
                } else if (StringUtils.isEmpty(currentEntry) && tempResult != null) {
                    List<String> entryConditonFields = (List<String>) tempResult.get("entry");
                    if (entryConditonFields != null && entryConditonFields.size() > 0) {
                        String r = entryConditonFields.get(0);
                        String[] conditionField = r.split("\\.");
                        currentEntry = conditionField[conditionField.length - 2];
                    }
                }
                selectAllRows(currentEntry);
            });
        }
    }

    /**
     * Builds one list of key maps per org that has key info for the position. Header key values
     * are read once from the bill into headMap. Each selected entry row gives a map of its entry
     * key values plus the header values. With no rows, a single header-only map is sent. Example:
     * org 100 with rows [0,2] and entry key "billentry.material" gives two maps, each also holding
     * the header keys.
     */
    private Map<Long, List<Map<String, Object>>> buildMap4Entry(Map<Long, Map<String, Object>> priceMapKey, String pricePosition, Map<Long, Map<String, List<Integer>>> orgRowMap, Set<Long> orgIds) {
        IDataModel model = this.getView().getModel();
        DynamicObject curObj = model.getDataEntity(true);
        Map<String, Object> headMap = new HashMap<>();
        Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>(2);
        for (Long orgID : orgIds) {
            if (priceMapKey.get(orgID) == null) {
                continue;
            }
            List<Map<String, Object>> parasList = new ArrayList<>(16);
            Map<String, List<String>> keys = (Map<String, List<String>>) (Map) getQuoteKey(priceMapKey.get(orgID), pricePosition);
            if (keys == null || keys.size() == 0) {
                continue;
            }
            List<String> headKeys = keys.get(HEAD_FLAG);
            List<String> entryKeys = keys.get(ENTRY_FLAG);
            // Gives the bill, and each row below, a nonzero id before key values are read.
            genPKValue(curObj);

            headKeys.forEach(l -> headMap.put(l, getValue(l.split(SPLIT), 0, curObj)));

            String currentEntry = pricePosition;
            List<Integer> rowList = null;
            if (isEntryPosition(pricePosition) && orgRowMap.get(orgID) != null) {
                rowList = orgRowMap.get(orgID).get(pricePosition);
            }
            //分录取价分录与取价组织不同时以条件字段取分录
            if (rowList == null && entryKeys != null && entryKeys.size() > 0) {
                String r = entryKeys.get(0);
                String[] conditionField = r.split("\\.");
                currentEntry = conditionField[conditionField.length - 2];
                if (orgRowMap.get(orgID) != null) {
                    rowList = orgRowMap.get(orgID).get(currentEntry);
                }
            }


            if (rowList != null && rowList.size() > 0) {
                DynamicObjectCollection col = model.getEntryEntity(currentEntry);
                for (int i = 0; i < rowList.size(); i++) {
                    Map<String, Object> map = new HashMap<>();

                    DynamicObject entryInfo = col.get(rowList.get(i));
                    genPKValue(entryInfo);

                    entryKeys.forEach(l -> map.put(l, getValue(l.split(SPLIT), 1, entryInfo)));
                    map.putAll(headMap);

                    parasList.add(map);
                }
            } else {
                parasList.add(headMap);
            }
            propertiesMap.put(orgID, parasList);
        }
        return propertiesMap;
    }

    /**
     * When rows were recorded for exactly one entry, they are grouped by the org value on each
     * row. Rows [0,1,2] with orgs A,B,A give A→{entry:[0,2]} and B→{entry:[1]}. When none were
     * recorded, each org in the org entry gets an empty row list, which leads to header-only key
     * maps. With two or more entries nothing is added.
     */
    private void buildSelectRows4Entry(Map<Long, Map<String, List<Integer>>> orgRowMap) {
        IDataModel model = this.getView().getModel();
        if (this.selectRows.size() == 1) {
            this.selectRows.forEach((key, value) -> {
                if (value.size() > 0) {
                    for (Integer integer : value) {
                        int row = integer.intValue();
                        DynamicObject org = (DynamicObject) model.getValue(this.orgSign, row);
                        if (org != null) {
                            Map<String, List<Integer>> orgRowMapInfo = orgRowMap.computeIfAbsent((Long) org.getPkValue(), k -> new HashMap<>());
                            List<Integer> list = orgRowMapInfo.computeIfAbsent(key, k -> new ArrayList<>());
                            list.add(row);
                        }
                    }
                }
            });

        } else if (this.selectRows.size() == 0) {
            DynamicObjectCollection colls = model.getEntryEntity(this.orgPosition);
            for (int i = 0; colls != null && i < colls.size(); i++) {

                DynamicObject org = colls.get(i).getDynamicObject(this.orgSign);
                if (org != null) {
                    Map<String, List<Integer>> orgRowMapInfo = orgRowMap.computeIfAbsent((Long) org.getPkValue(), k -> new HashMap<>());
                    orgRowMapInfo.computeIfAbsent(this.orgPosition, k -> new ArrayList<>());
                }
            }
        }
    }

    private String getEntityType() {
        String entityType = this.getView().getEntityId();
        return entityType;
    }

    /**
     * A missing id or an id of 0 is replaced by a new global long id on the "id" property.
     */
    private void genPKValue(DynamicObject curObj) {
        if (curObj.getPkValue() == null || Long.valueOf("0").equals(curObj.getPkValue())) {
            curObj.set("id", DBServiceHelper.genGlobalLongId());
        }
    }

    /**
     * Reports whether a header value differs: BigDecimals are compared by value, so 1.0 and 1.00
     * are equal. A basedata object is compared by pk with the new value, which must then be a
     * Long, and a new value of 0 never counts as a change.
     */
    private boolean isRealChanged(Object oldObject, Object newObject) {
        if (oldObject == null && newObject == null) {
            return false;
        }
        if (oldObject == null && newObject != null) {
            return true;
        }
        if (oldObject != null && newObject == null) {
            return true;
        }
        if (oldObject instanceof BigDecimal) {
            if (((BigDecimal) oldObject).compareTo((BigDecimal) newObject) != 0) {
                return true;
            }
        } else if (!(oldObject instanceof DynamicObject)) {
            return !oldObject.equals(newObject);
        } else {
            if (!((DynamicObject) oldObject).getPkValue().equals(newObject) && ((Long) newObject).longValue() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the position's sub-map when the key info holds one, and otherwise the whole map,
     * which serves the default position.
     */
    private Map<String, Object> getQuoteKey(Map<String, Object> quoteKey, String quotePosition) {
        if (quoteKey.containsKey(quotePosition)) {
            Map<String, Object> afterQuoteKey = (Map<String, Object>) quoteKey.get(quotePosition);
            return afterQuoteKey;
        }
        return quoteKey;
    }

    /**
     * Shallow copy in which each org's result map is replaced by its sub-map for the position,
     * when present.
     */
    private Map<Long, Map<String, Object>> getQuoteResult(Map<Long, Map<String, Object>> priceMapObj, String quotePosition) {
        Map<Long, Map<String, Object>> afterQuoteResult = new HashMap<>();
        afterQuoteResult.putAll(priceMapObj);
        priceMapObj.forEach((key, value) -> {
            if (value.containsKey(quotePosition)) {
                afterQuoteResult.put(key, (Map<String, Object>) value.get(quotePosition));
            }
        });
        return afterQuoteResult;
    }

    /**
     * True for any non-empty position other than the header marker.
     */
    private boolean isEntryPosition(String quotePosition) {
        return StringUtils.isNotEmpty(quotePosition) && !HEAD_POSITION_VALUE.equals(quotePosition);
    }

}
