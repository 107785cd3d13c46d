/*
 * Intercepts save, submit, audit and similar operations on a bill form or bill list and checks
 * each affected bill against enabled black/white list menus and their control schemes. If a bill
 * hits a controlling scheme, the operation is cancelled and the user is asked to confirm before it
 * runs again. beforeDoOperation loads the bills, runs match for every menu and scheme, and keeps
 * the first result after sorting for each bill. The page cache carries the operation key, its
 * variables, the rule status and the ids of bills that were not flagged to confirmCallBack.
 * confirmCallBack reinvokes the operation with isPandaCheck set to true, so the second pass
 * returns before checking again.
 */
package kd.bos.ext.tmc.plugin.fbd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.tmc.bizrule.entity.OpBizRuleExecStatus;
import kd.bos.ext.tmc.bizrule.fbd.pandalist.PandaCheckResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 黑白名单预警控制插件
 */
public class PandaWarningControlPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(PandaWarningControlPlugin.class);

    /**
     * Operation types that are checked. The list is compared with the operation's type, not its
     * key, so a custom key whose type is one of these is checked too.
     */
    private static final List<String> PANDA_OP_LIST = Arrays.asList("save", "submit", "audit", "donothing", "committobe");

    /**
     * Entity of the black/white list menus. It is used both in the base-data org filter and in the
     * cached loads.
     */
    private static final String PANDA_MENU = "fbd_pandamenu";

    private static final String DOT = ".";

    /**
     * Offset added to the score of substring ("contains") matches, so they score 3 to 5 while
     * exact matches score 0 to 2. For example, a substring match on menuname scores 3 + 1 = 4.
     */
    private static final int MATCH_FIELD_NUM = 3;

    /**
     * Callback id that ties the confirm dialog shown in beforeDoOperation to the branch handled in
     * confirmCallBack.
     */
    private static final String PANDA_WARNING_CALLBACK = "pandaWarning";

    /**
     * Operation variable that confirmCallBack sets to "true" before reinvoking the operation, so
     * the reinvoked pass skips this check.
     */
    private static final String PANDA_CHECK_KEY = "isPandaCheck";

    /**
     * 单据标识
     */
    private String billFormId;

    /**
     * Runs before every operation. It returns early for unlisted types, for isCheck or
     * isPandaCheck set to true, and when the rule status says no check is needed. It loads the
     * affected bills, matches them, and either cancels the operation and shows a confirm dialog
     * (status HANDING) or marks the status SUCCESS. In both cases the status is written back into
     * the option as JSON.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        String opType = op.getType();
        // 不做控制处理
        if (!PANDA_OP_LIST.contains(opType)) {
            return;
        }
        OperateOption option = op.getOption();
        if (option.containsVariable("isCheck") && Boolean.parseBoolean(option.getVariableValue("isCheck"))) {
            return;
        }
        //已经过了盼达名单组件检查
        if (option.containsVariable(PANDA_CHECK_KEY) && Boolean.parseBoolean(option.getVariableValue(PANDA_CHECK_KEY))) {
            return;
        }
        // The status arrives as JSON in the option variables. When it is absent, a fresh status
        // object is used, and that object's needCheckPandaWarning decides whether to go on.
        String opStatus = option.getVariableValue("opBizRuleExecStatus", null);
        OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus) ?
                SerializationUtils.fromJsonString(opStatus, OpBizRuleExecStatus.class) : new OpBizRuleExecStatus();
        // 已经调用过了并且无需检查，不做控制处理
        if (!ruleExecStatus.needCheckPandaWarning()) {
            return;
        }
        // The key and the original variables are cached before any early return below, so
        // confirmCallBack can rebuild the same operation after the dialog closes.
        getView().getPageCache().put("opKey", operateKey);
        getView().getPageCache().put("opVariables", SerializationUtils.toJsonString(option.getVariables()));
        int selectRowCount;
        if (getView() instanceof IListView) {
            selectRowCount = ((IListView) getView()).getSelectedRows().size();
            // A list with no selected rows has nothing to check, so the operation continues
            // unchanged.
            if (selectRowCount <= 0) {
                return;
            }
        }
        else {
            selectRowCount = 1;
        }
        List<DynamicObject> billList = new ArrayList<>(selectRowCount);
        if (getView() instanceof IListView) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            if (list == null) {
                PandaWarningControlPlugin.logger.warn("billlistap not found.");
                return;
            }
            List<Long> pkList = new ArrayList<>(selectRowCount);
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            for (ListSelectedRow row : selectedRows) {
                // Primary keys are cast to Long, so this path assumes a list whose keys are Long
                // values.
                pkList.add((Long) row.getPrimaryKeyValue());
            }
            this.billFormId = list.getListModel().getEntityId();
            // The selected bills are reloaded in full by key so that every field a scheme may read
            // is present, rather than only the list columns.
            billList.addAll(Arrays.asList(BusinessDataServiceHelper.load(pkList.toArray(), list.getListModel().getDataEntityType())));
        }
        else {
            billList.add(this.getModel().getDataEntity());
            this.billFormId = getView().getEntityId();
        }
        PandaWarningControlPlugin.logger.info("PandaWarningControlPlugin Start billFormId: " + this.billFormId + " operateKey: " + operateKey + " pkIds: " + billList.stream().map(b -> b.getLong("id")).collect(Collectors.toList()));
        Map<String, PandaCheckResult> warningMap = new HashMap<>(billList.size());
        Set<Long> noWarningRowIds = new HashSet<>(billList.size());
        for (DynamicObject bill : billList) {
            List<PandaCheckResult> results = new ArrayList<>(10);
            String billNo = bill.getString("billno");
            // Every bill starts as not flagged. Its id is removed only when its top result
            // controls the operation, and the ids left are the ones confirmCallBack can still run
            // on Cancel.
            noWarningRowIds.add(bill.getLong("id"));
            if (EmptyUtil.isEmpty(billNo)) {
                // A blank bill number becomes "0". Because warningMap is keyed by bill number,
                // bills that share a number, including several blank ones, share one entry and the
                // last one written is kept.
                billNo = "0";
            }
            // Menus are looked up per bill because the base-data filter depends on each bill's
            // main org.
            Collection<DynamicObject> pandaList = this.loadPandaMenuByEntity(this.billFormId, this.getBillMainOrgId(bill));
            if (CollectionUtils.isEmpty(pandaList)) {
                continue;
            }
            List<Object> pandaIds = pandaList.stream().map(t -> t.get("id")).collect(Collectors.toList());
            Map<String, List<DynamicObject>> schemaMap = this.loadPandaSchemaByEntity(this.billFormId, pandaIds);
            for (DynamicObject panda : pandaList) {
                // The bill is passed as both bill and cache, so field lookups in match always read
                // from this same bill.
                this.match(operateKey, bill, bill, panda, schemaMap.get(panda.getString("number")), results);
            }
            if (CollectionUtils.isNotEmpty(results)) {
                // Results are ordered by PandaCheckResult's own comparison, and only the first one
                // decides whether this bill is flagged.
                Collections.sort(results);
                PandaCheckResult result = results.get(0);
                PandaWarningControlPlugin.logger.info("单据【{}】匹配名单【{}】执行方案【{}】", billNo, result.getPandaNumber(), result.getSchemaName());
                // A matched result only blocks when its control flag is true. Otherwise the bill
                // stays in noWarningRowIds.
                if (result.getControl() != null && result.getControl()) {
                    warningMap.put(billNo, result);
                    noWarningRowIds.remove(bill.getLong("id"));
                }
            }
        }
        // Written on every checked pass, even when nothing is flagged, so the cache reflects the
        // latest run.
        this.getView().getPageCache().put("noWarningRowIds", SerializationUtils.toJsonString(noWarningRowIds));
        if (!warningMap.isEmpty()) {
            ruleExecStatus.setPandaWarningCheck(OpBizRuleExecStatus.FLAG_HANDING);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, PandaCheckResult> resultEntry : warningMap.entrySet()) {
                String warningMsg = resultEntry.getValue().getWarningMsg();
                if (EmptyUtil.isEmpty(warningMsg)) {
                    // Used when the scheme has no warning text of its own. The message is
                    // formatted with the menu number.
                    warningMsg = ResManager.loadKDString("当前操作已被黑白名单管控方案预警（黑白名单编码：%s），确定要继续操作吗？", "PandaWarningControlPlugin_1", "bos-ext-tmc", resultEntry.getValue().getPandaNumber());
                }
                // With several bills, each message line is prefixed by its bill number. With a
                // single bill, the message stands alone as the dialog title text.
                if (billList.size() > 1) {
                    sb.append(resultEntry.getKey());
                    sb.append(": ");
                    sb.append(warningMsg);
                    sb.append(" \n");
                }
                else {
                    sb.append(warningMsg);
                }
            }
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            // Relabels the dialog button with result value 6 as "Continue". That button leads to
            // the Yes branch of confirmCallBack.
            btnNameMaps.put(6, ResManager.loadKDString("继续", "PandaWarningControlPlugin_2", "bos-ext-tmc"));
            if (billList.size() > 1) {
                // The header reads, for example, "3 records in total, 2 to confirm" when three
                // rows are selected and two are flagged.
                String msgHead = ResManager.loadKDString("共%1$s条记录，待确认%2$s条。", "PandaWarningControlPlugin_3", "bos-ext-tmc", billList.size(), warningMap.size());
                this.getView().showConfirm(msgHead, sb.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(PANDA_WARNING_CALLBACK, this), btnNameMaps);
            } else {
                this.getView().showConfirm(sb.toString(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(PANDA_WARNING_CALLBACK, this), btnNameMaps);
            }
            // Cancelling here stops the current run. The status is cached as HANDING so
            // confirmCallBack can resume from it.
            option.setVariableValue(PANDA_CHECK_KEY, "false");
            this.getView().getPageCache().put("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
            args.setCancel(true);
        }
        else {
            ruleExecStatus.setPandaWarningCheck(OpBizRuleExecStatus.FLAG_SUCCESS);
        }
        option.setVariableValue("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
    }

    /**
     * Handles only the panda warning dialog. It rebuilds the operation option from the cached key
     * and variables. On Yes it reruns the whole operation. On Cancel in a list it reruns the
     * operation only for the rows that were not flagged. Any other answer marks the status FAILED.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (PANDA_WARNING_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            // A new option is built instead of reusing the cancelled one. All original variables
            // are copied into it below.
            OperateOption option = OperateOption.create();
            String opStatus = this.getView().getPageCache().get("opBizRuleExecStatus");
            OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus) ?
                    SerializationUtils.fromJsonString(opStatus, OpBizRuleExecStatus.class) : new OpBizRuleExecStatus();
            String opKey = this.getView().getPageCache().get("opKey");
            // Without a cached key, the operation cannot be rebuilt, so the status is set to
            // FAILED and nothing is invoked.
            if (EmptyUtil.isEmpty(opKey)) {
                ruleExecStatus.setPandaWarningCheck(OpBizRuleExecStatus.FLAG_FAILED);
                option.setVariableValue("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
                PandaWarningControlPlugin.logger.warn("pandaWarning opKey is empty");
                return;
            }
            // Restores every variable the user's operation originally carried, for example a
            // previously set status JSON, before the check flag is overridden.
            Map<String, String> variables = SerializationUtils.fromJsonString(this.getView().getPageCache().get("opVariables"), Map.class);
            for (Map.Entry<String, String> opVariable : variables.entrySet()) {
                option.setVariableValue(opVariable.getKey(), opVariable.getValue());
            }
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Marks the rerun as already checked, so beforeDoOperation returns at the
                // isPandaCheck test instead of showing the dialog again.
                option.setVariableValue(PANDA_CHECK_KEY, "true");
                this.getView().invokeOperation(opKey, option);
                ruleExecStatus.setPandaWarningCheck(OpBizRuleExecStatus.FLAG_SUCCESS);
            }
            else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult()) && getView() instanceof IListView) {
                // Cancel in a list still lets the unflagged bills through. If every selected bill
                // was flagged, nothing is rerun.
                Set<Long> noWarningRowIds = SerializationUtils.<Set>fromJsonString(getPageCache().get("noWarningRowIds"), Set.class);
                if (noWarningRowIds == null || noWarningRowIds.isEmpty()) {
                    return;
                }
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // Keeps only the currently selected rows whose primary key is in the unflagged
                // set. The reduced collection is passed to the rerun as the "selectedRows"
                // variable.
                selectedRows = selectedRows.stream().filter(row -> noWarningRowIds.contains(row.getPrimaryKeyValue()))
                        .collect(Collectors.toCollection(ListSelectedRowCollection::new));
                option.setVariableValue("selectedRows", SerializationUtils.toJsonString(selectedRows));
                option.setVariableValue(PANDA_CHECK_KEY, "true");
                this.getView().invokeOperation(opKey, option);
                this.getView().getPageCache().remove("noWarningRowIds");
                ruleExecStatus.setPandaWarningCheck(OpBizRuleExecStatus.FLAG_SUCCESS);
            }
            else {
                ruleExecStatus.setPandaWarningCheck(OpBizRuleExecStatus.FLAG_FAILED);
            }
            // The cached key is cleared after any handled answer, so a later callback without a
            // new check hits the empty-key branch.
            this.getView().getPageCache().remove("opKey");
            option.setVariableValue("opBizRuleExecStatus", SerializationUtils.toJsonString(ruleExecStatus));
        }
    }

    /**
     * Returns the primary key of the bill's main org. It returns 0 when the entity declares no
     * main org, when the type lacks that property, or when the org field is empty.
     */
    private Long getBillMainOrgId(DynamicObject bill) {
        String mainOrg = ((MainEntityType) bill.getDataEntityType()).getMainOrg();
        if (StringUtils.isBlank(mainOrg) || Objects.isNull(bill.getDataEntityType()) || Objects.isNull(bill.getDataEntityType().getProperties())) {
            return 0L;
        }
        if (bill.getDataEntityType().getProperties().containsKey(mainOrg) && Objects.nonNull(bill.getDynamicObject(mainOrg))) {
            return (Long) bill.getDynamicObject(mainOrg).getPkValue();
        }
        return 0L;
    }

    /**
     * Loads enabled menus that the given org can see through the base-data filter and whose scheme
     * entries include the bill type. It returns an empty list when the cached load yields null.
     */
    private Collection<DynamicObject> loadPandaMenuByEntity(String entityType, Long orgId) {
        PandaWarningControlPlugin.logger.info("加载单据类型【{}】，创建组织【{}】", entityType, orgId);
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(PANDA_MENU, orgId);
        if (Objects.nonNull(baseDataFilter)) {
            filter.and(baseDataFilter);
        }
        // Matches menus by comparing the scheme entry's bizbill with the form id string.
        filter.and("schemeentry.bizbill", "=", entityType);
        String selectProp = "id,number,menuprop,biztype,createorg,menuentry,menuentry.menuno,menuname,menucusname";
        // Reads through the business data cache, so only the listed properties are filled on the
        // returned objects.
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(setBills)) {
            return Collections.emptyList();
        }
        return setBills.values();
    }

    /**
     * Builds a map from each menu's number to its scheme entries that apply to this bill type.
     * Entries are kept when bizbill.number equals entityType. Collectors.toMap throws
     * IllegalStateException if two loaded menus share a number.
     */
    private Map<String, List<DynamicObject>> loadPandaSchemaByEntity(String entityType, List<Object> pandaIds) {
        QFilter filter = new QFilter("id", "in", pandaIds);
        String selectProp = "number,schemeentry,schemename,bizbill,billcheck,billmatchidfield,billmatchfield,matchway," +
                "menumatchfield,billconditionval_tag,scheme,billnotifyfield,matchtip,warningmsg";
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache(PANDA_MENU, selectProp, filter.toArray());
        if (Objects.isNull(setBills)) {
            return Collections.emptyMap();
        }
        return setBills.values().stream()
                .collect(Collectors.toMap(t -> t.getString("number"), t -> t.getDynamicObjectCollection("schemeentry")
                        .stream().filter(w -> entityType.equals(w.getString("bizbill.number"))).collect(Collectors.toList())));
    }

    /**
     * 数据匹配
     * @param bill 单据实体
     * @param pandaList 盼达单据实体
     * @param results 匹配结果集合
     */
    private void match(String operateKey, DynamicObject bill, DynamicObject cache, DynamicObject pandaList, List<DynamicObject> schemeList, List<PandaCheckResult> results) {
        // 黑白名单类型
        Boolean isWhiteList = "W".equals(pandaList.getString("menuprop"));
        // 菜单实体
        DynamicObjectCollection menuList = pandaList.getDynamicObjectCollection("menuentry");
        // 组织匹配结果
        Integer orgMatch = this.getOrgMatch(cache, pandaList);
        String billNo = bill.getString("billno");
        String pandaNo = pandaList.getString("number");
        // billcheck is compared as a comma-delimited list. For example, ",save,submit," contains
        // ",submit," but not ",sub,", so surrounding commas prevent partial key hits.
        String opCheck = "," + operateKey + ",";
        for (DynamicObject schema : schemeList) {
            String schemaName = schema.getString("schemename");
            // 非当前操作，过滤
            String billcheck = schema.getString("billcheck");
            if (!billcheck.contains(opCheck)) {
                PandaWarningControlPlugin.logger.info("单据【{}】匹配名单【{}】方案【{}】操作过滤", billNo, pandaNo, schemaName);
                continue;
            }
            if (!this.isFilterBill(schema.getString("billconditionval_tag"), bill, cache)) {
                PandaWarningControlPlugin.logger.info("单据【{}】匹配名单【{}】方案【{}】条件过滤", billNo, pandaNo, schemaName);
                continue;
            }
            PandaCheckResult result = new PandaCheckResult(isWhiteList, orgMatch);
            String fieldKey = schema.getString("billmatchfield");
            // Reads the bill field named by the scheme as a string. Multi-select base data values
            // are joined with ";", and a failed read returns null, which counts as blank in
            // scoring.
            String billField = this.getBillDynamicSafeString(this.getBillDynamicObject(bill, cache, fieldKey), fieldKey);
            this.processCheckResult(result, billField, schema, menuList);
            if (result.getMatchType() >= 0) {
                result.setPandaNumber(pandaList.getString("number"));
                result.setSchemaName(schemaName);
                result.setBillMatchIdField(schema.getString("billmatchidfield"));
                result.setBillNotifyField(schema.getString("billnotifyfield"));
                result.setMatchTip(schema.getString("matchtip"));
                result.setWarningMsg(schema.getString("warningmsg"));
                PandaWarningControlPlugin.logger.info("单据【{}】匹配名单【{}】方案【{}】成功匹配", billNo, pandaNo, schemaName);
                results.add(result);
            }
            else {
                PandaWarningControlPlugin.logger.info("单据【{}】匹配名单【{}】方案【{}】字段过滤", billNo, pandaNo, schemaName);
            }
        }
    }

    /**
     * Picks the object that owns a field path by its first segment before the dot. For example,
     * "org.number" checks for "org" on the bill's type, and it falls back to cache when the bill
     * lacks it.
     */
    private DynamicObject getBillDynamicObject(DynamicObject bill, DynamicObject cache, String key) {
        int idx = key.indexOf(".");
        key = idx > 0 ? key.substring(0, idx) : key;
        return bill.getDataEntityType().getProperties().containsKey(key) ? bill : cache;
    }

    /**
     * 单据匹配关系确认
     * @param result 匹配结果对象
     * @param billField 单据字段值
     * @param schema 方案实体
     * @param menuList 菜单实体集合
     */
    private void processCheckResult(PandaCheckResult result, String billField, DynamicObject schema, List<DynamicObject> menuList) {
        String controlScheme = schema.getString("scheme");
        if (result.getWhiteList()) {
            this.setWhiteMatchScore(billField, schema, menuList, result);
            Boolean match = result.getMatch();
            Boolean isWarning = "M".equals(controlScheme) && !match;
            result.setControl(isWarning);
        }
        else {
            int matchScore = this.getMatchBillList(billField, schema, menuList);
            result.setMatchType(matchScore);
            if (matchScore >= 0) {
                result.setMatchType(matchScore);
                result.setControl("W".equals(controlScheme));
            }
        }
    }

    /**
     * White-list scoring sets both the match type and the match flag. The score depends only on
     * the match way and the menu field, not on whether a value matched. For example, match way "E"
     * with menuname gives 0 + 1 = 1.
     */
    private void setWhiteMatchScore(String billField, DynamicObject schema, List<DynamicObject> menuList, PandaCheckResult result) {
        String matchWay = schema.getString("matchWay");
        String menuField = schema.getString("menumatchfield");
        // Any match way other than "E" is treated as substring matching here.
        int wayScore = "E".equals(matchWay) ? 0 : MATCH_FIELD_NUM;
        int menuScore = this.getMenuScore(menuField);
        boolean isMatch;
        if (StringUtils.isBlank(billField)) {
            isMatch = false;
        }
        else {
            // Collects the non-blank menu values of the chosen field. For menucusname, each value
            // is split on ";" after full-width "；" is normalised. For example, "A；B;C" yields A, B
            // and C.
            List<String> menuValList = menuList.stream().map(t -> t.getString(menuField)).filter(StringUtils::isNotBlank)
                    .flatMap(t -> {
                        if ("menucusname".equals(menuField)) {
                            return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                        }
                        return Stream.of(t);
                    }).collect(Collectors.toList());
            // Exact mode needs the whole bill value to equal one menu value. Substring mode needs
            // the bill value to contain one. For example, "ABC Trading" contains "ABC".
            isMatch = "E".equals(matchWay) ? menuValList.contains(billField) : menuValList.stream().anyMatch(billField::contains);
        }
        result.setMatchType(wayScore + menuScore);
        result.setMatch(isMatch);
    }

    /**
     * Returns the black-list score, or -1 for a blank bill value, no match, or a match way other
     * than "E" and "M". For example, match way "M" on menuno with bill value "XYZ Ltd" and menu
     * value "XYZ" returns 3 + 0 = 3.
     */
    private int getMatchBillList(String billField, DynamicObject schema, List<DynamicObject> menuList) {
        if (StringUtils.isBlank(billField)) {
            return -1;
        }
        String matchWay = schema.getString("matchWay");
        String menuField = schema.getString("menumatchfield");
        int menuScore = this.getMenuScore(menuField);
        List<String> menuValList = menuList.stream().map(t -> t.getString(menuField)).filter(StringUtils::isNotBlank)
                .flatMap(t -> {
                    if ("menucusname".equals(menuField)) {
                        return Arrays.stream(StringUtils.split(t.replaceAll("；", ";"), ";"));
                    }
                    return Stream.of(t);
                }).collect(Collectors.toList());
        if ("E".equals(matchWay)) {
            if (menuValList.contains(billField)) {
                return menuScore;
            }
        }
        else if ("M".equals(matchWay)) {
            for (String menuVal : menuValList) {
                if (billField.contains(menuVal)) {
                    return MATCH_FIELD_NUM + menuScore;
                }
            }
        }
        return -1;
    }

    /**
     * Ranks the compared menu field: menuno gives 0, menuname gives 1, and any other field, such
     * as menucusname, gives 2. A null name throws NullPointerException from the switch.
     */
    private int getMenuScore(String menuVal) {
        switch (menuVal) {
            case "menuno":
                return 0;
            case "menuname":
                return 1;
            default:
                return 2;
        }
    }

    /**
     * 组织匹配结果确认
     * @param bill 单据实体
     * @param pandaList 盼达实体
     * @return 0 单据主组织与名单创建组织一致，否则 1
     */
    private Integer getOrgMatch(DynamicObject bill, DynamicObject pandaList) {
        // The menu's create org number is compared with the bill's main org number. Only an exact
        // number match gives 0.
        String createOrg = pandaList.getDynamicObject("createorg").getString("number");
        String mainOrg = ((MainEntityType) bill.getDataEntityType()).getMainOrg();
        if (StringUtils.isNotBlank(mainOrg)) {
            Object orgVal = this.getBillDynamicValSafe(bill, mainOrg);
            if (Objects.nonNull(orgVal)) {
                DynamicObject org1 = (DynamicObject) orgVal;
                String billOrg = org1.getString("number");
                return createOrg.equals(billOrg) ? 0 : 1;
            }
        }
        // 主组织为空或取值失败
        return 1;
    }

    /**
     * Swallows any exception from reading the property, logs it, and returns null. This lets a
     * missing field count as no org match instead of aborting the check.
     */
    private Object getBillDynamicValSafe(DynamicObject object, String key) {
        try {
            return object.get(key);
        }
        catch (Exception e) {
            PandaWarningControlPlugin.logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    /**
     * Reads a field as a string. For a dotted key whose first segment is a multi-select base data
     * collection, it recurses into each element's fbasedataid with the rest of the key and joins
     * the results with ";". For example, "banks.name" over two banks gives "A;B". It returns null
     * when any exception is thrown.
     */
    private String getBillDynamicSafeString(DynamicObject object, String key) {
        try {
            if (key.contains(".")) {
                int idx = key.indexOf(".");
                String entity = key.substring(0, idx);
                Object enObj = object.get(entity);
                if (enObj instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection mulBase = (MulBasedataDynamicObjectCollection)enObj;
                    List<String> multiList = new ArrayList<>(mulBase.size());
                    for (DynamicObject dynamicObject : mulBase) {
                        DynamicObject typeObj = (DynamicObject) dynamicObject.get("fbasedataid");
                        if (typeObj != null) {
                            multiList.add(this.getBillDynamicSafeString(typeObj, key.substring(idx + 1)));
                        }
                    }
                    // Elements without base data are skipped, so the joined string can hold fewer
                    // parts than the collection has elements.
                    return StringUtils.join(multiList, ";");
                }
            }
            return object.getString(key);
        }
        catch (Exception e) {
            PandaWarningControlPlugin.logger.info("单据【{}】获取值【{}】失败", object.get("billno"), key);
            return null;
        }
    }

    /**
     * Returns true when the scheme has no condition. Otherwise the serialized condition is
     * deserialized, and the ConditionFactory, initialised for this form, evaluates it against a
     * flat object that holds only the fields the condition uses.
     */
    private boolean isFilterBill(String filterStr, DynamicObject bill, DynamicObject cache) {
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }
        CRCondition targetCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, this.billFormId);
        DynamicObject obj = convertToPlainObject(bill, cache, getAllFields(targetCondition));
        return conditionFactory.isMatchCondition(obj);
    }

    /**
     * Gathers the distinct field names from the condition's filter rows, treating null rows as
     * none. It always adds "id", so the built object has at least one property.
     */
    private List<String> getAllFields(CRCondition targetCondition) {
        Set<String> fields = Optional.ofNullable(targetCondition.getFilterCondition().getFilterRow()).orElseGet(Collections::emptyList)
                .stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toSet());
        fields.add("id");
        return new ArrayList<>(fields);
    }

    @SuppressWarnings("unchecked")
    private DynamicObject convertToPlainObject(DynamicObject bill, DynamicObject cache, List<String> fields) {
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        DynamicObject obj = new DynamicObject(dt, true);
        // Properties are registered and filled between beginInit and endInit.
        obj.beginInit();
        for (String field : fields) {
            DynamicObject object = this.getBillDynamicObject(bill, cache, field);
            Class<?> propertyType = this.getPropertyType(field, object);
            DynamicSimpleProperty property = new DynamicSimpleProperty(field, propertyType, (Object) null);
            dt.registerSimpleProperty(property);
            Object val;
            if (ILocaleString.class.equals(property.getPropertyType())) {
                val = object.getString(field);
            }
            else {
                val = object.get(field);
            }
            property.setValueFast(obj, val);
        }
        obj.endInit();
        return obj;
    }

    /**
     * Resolves a property's class by walking a dotted path one segment at a time. For example,
     * "org.number" looks up "number" on the bill's org object.
     */
    private Class<?> getPropertyType(String field, DynamicObject bill) {
        int idx = field.indexOf(DOT);
        if (idx < 0) {
            return bill.getDataEntityType().getProperties().get(field).getPropertyType();
        }
        return this.getPropertyType(field.substring(idx + 1), bill.getDynamicObject(field.substring(0, idx)));
    }
}
