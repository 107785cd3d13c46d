/*
 * Blocks an operation when the advance receipts required by sales-order collection plans are not
 * met. validate skips entities listed in the payment_control_extbill parameter. It then checks a
 * sales order locally against its collection-plan amounts. For any other bill it turns each entry
 * row and its source links into a row map and sends them all in one call to the scmc/sm
 * DeliverControlService, which returns error texts keyed by bill id. preparePropertys loads the
 * plan and link fields these paths read, and any exception in lookup or checking is logged and
 * ends the check without being rethrown.
 */
package kd.bos.ext.scmc.operation.paycontrol.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 预收控制校验
 */
public class AdvancePaymentValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(AdvancePaymentValidator.class);

    private static final String ENTITY_SALORDERBILL = "sm_salorder";

    private static final String ENTITY_DELIVERNOTICE = "sm_delivernotice";

    private static final String ENTITY_SALOUTBILL = "im_saloutbill";

    private static final String ENTITY_CONTROLSETTING = "sm_delcontrolsetting";

    private static String MSBD_DBPARAM_EENTITY = "msbd_dbparam";

    private static String SBS_BILLFIELDMAPPING = "sbs_billfieldmapping";

    private static final String REC_PLAN_ENTRY = "recplanentry";

    /**
     * Cache from entity number to the entry key whose source links are checked; it is seeded for
     * delivery notices and sales outbound bills and extended at runtime by getLinkEntryKey, hence
     * the synchronized wrapper.
     */
    private static final Map<String, String> entityToEntryKeyMap = Collections.synchronizedMap(new HashMap<>(4));

    /**
     * Table id of the sales outbound bill's billentry, used to build source row ids when a row has
     * no link records; stays empty if the table define cannot be loaded.
     */
    private static final Map<String, Long> entityToTableIdMap = new HashMap<>(2);

    static {
        // Delivery notices and sales outbound bills are known to link through billentry, so they
        // skip the mapping lookup.
        entityToEntryKeyMap.put(ENTITY_DELIVERNOTICE, "billentry");
        entityToEntryKeyMap.put(ENTITY_SALOUTBILL, "billentry");
        TableDefine salOutTable = EntityMetadataCache.loadTableDefine(ENTITY_SALOUTBILL, "billentry");
        if (salOutTable != null) {
            entityToTableIdMap.put(salOutTable.getEntityNumber(), salOutTable.getTableId());
        }
    }

    /**
     * Adds the collection-plan fields read by doSalOrderControlValid, and the charge-off,
     * inventory scheme, entry amount, source id and billentry link fields read by the other-bill
     * path, so they are loaded before validate runs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> fieldKeys = super.preparePropertys();
        fieldKeys.add(REC_PLAN_ENTRY + "." + "r_needrecadvance");
        fieldKeys.add(REC_PLAN_ENTRY + "." + "r_recamount");
        fieldKeys.add(REC_PLAN_ENTRY + "." + "r_controlsend");
        fieldKeys.add(REC_PLAN_ENTRY + "." + "r_recadvanceamount");
        fieldKeys.add(REC_PLAN_ENTRY + "." + "r_recadvanceamount");

        fieldKeys.add("ischargeoff");
        fieldKeys.add("invscheme");

        //分录及其关联源单信息
        fieldKeys.add("billentry");
        // Link subentity columns named as the entry key plus _lk, matching the names getLkKey
        // builds for billentry.
        fieldKeys.add("billentry_lk");
        fieldKeys.add("billentry_lk_sbillid");
        fieldKeys.add("billentry_lk_sid");
        fieldKeys.add("billentry_lk_stableid");
        fieldKeys.add("billentry.amountandtax");
        fieldKeys.add("billentry.srcbillid");
        fieldKeys.add("billentry.srcbillentryid");
        return fieldKeys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        String entityNumber = this.entityKey;

        // The parameter value is treated as text: if the current entity number appears anywhere in
        // it, the whole check is skipped.
        QFilter qFilter = new QFilter("key", "=", "payment_control_extbill");
        try {
            DynamicObject dbParam = BusinessDataServiceHelper.loadSingleFromCache(MSBD_DBPARAM_EENTITY, qFilter.toArray());
            if (dbParam != null) {
                String paramValue = dbParam.getString("value");
                if (paramValue.contains(entityNumber)) {
                    return;
                }

            }
        } catch (Exception e) {
            // A failed parameter lookup ends validation with no errors added, so the operation is
            // not blocked.
            logger.error("msbd_dbparam query error", e);
            return;
        }

        try {
            // Sales orders are checked locally against their own collection plan; every other
            // entity goes through the link-based remote check.
            if (ENTITY_SALORDERBILL.equals(entityNumber)) {
                doSalOrderControlValid();
            } else {
                doOtherControlValid(entityNumber);
            }
        } catch (Exception e) {
            logger.error("controlValid error", e);
            return;
        }
    }

    /**
     * 其它单据预收控制校验
     *
     * @param entityNumber
     */
    private void doOtherControlValid(String entityNumber) {
        // Entities with no known entry key are not checked at all.
        String entryKey = getLinkEntryKey(entityNumber);
        if (StringUtils.isBlank(entryKey)) {
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        // Finds the link subentity whose parent is the chosen entry; its name, for example
        // billentry_lk, prefixes the source bill, source row and source table columns.
        Optional<EntityType> lk = dataEntityType.getAllEntities().values().stream()
                                                                          .filter(e -> e instanceof LinkEntryType)
                                                                          .filter(e -> java.util.Objects.equals(e.getParent().getName(), entryKey))
                                                                          .findFirst();
        if (lk.isPresent()) {
            String entryLkKey = lk.get().getName();
            if (StringUtils.isBlank(entryLkKey)) {
                return;
            }
            String sBillIdKey = this.getLkKey(entryLkKey, "sbillid");
            String sIdKey = this.getLkKey(entryLkKey, "sid");
            String sTableIdKey = this.getLkKey(entryLkKey, "stableid");

            ExtendedDataEntity[] extDatas = getDataEntities();
            List<ExtendedDataEntity> newExtDatas = Arrays.stream(extDatas).collect(Collectors.toList());

            boolean isNegativeBill = false;

            // Negative handling is decided only for a single sales outbound bill, from its
            // inventory scheme and charge-off flag; otherwise every amount keeps its sign.
            if (this.isSalOutBill() && newExtDatas.size() == 1) {
                DynamicObject dataEntity = extDatas[0].getDataEntity();
                isNegativeBill = (boolean) DispatchServiceHelper.invokeBizService(
                        "scmc",
                        "sm",
                        "DeliverControlService",
                        "isNegativeBill",
                        new Object[]{dataEntity.getLong("invscheme.id"), dataEntity.getBoolean("ischargeoff")}
                );
            }

            // The lambda below needs an effectively final copy of the flag.
            boolean finalIsNegativeBill = isNegativeBill;
            // Flattens all bills into one list of row maps; rows without usable source data are
            // dropped, and if nothing remains there is nothing to send.
            List<Map<String, Object>> collect = newExtDatas.stream().flatMap(s -> packageDataInfo(s, entryKey, entryLkKey, sBillIdKey, sIdKey, sTableIdKey, finalIsNegativeBill)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collect)) {
                logger.info("AdvancePaymentValidator: linkData is empty, entryKey -> {}", entryKey);
                return;
            }

            // Sends the entity key, operation name and row maps; the reply maps a bill primary key
            // to an error text.
            Map<Long, String> result = (Map) DispatchServiceHelper.invokeBizService(
                    "scmc",
                    "sm",
                    "DeliverControlService",
                    "executeOpRecController",
                    new Object[]{this.getEntityKey(), this.getValidateContext().getOperateName(), collect});

            if (result != null) {
                // Only bills with a non-blank message get a fatal error; others pass.
                for (ExtendedDataEntity extData : extDatas) {
                    Object pkValue = extData.getDataEntity().getPkValue();
                    String errorMsg = result.get(pkValue);
                    if (errorMsg != null && StringUtils.isNotBlank(errorMsg)) {
                        this.addFatalErrorMessage(extData, errorMsg);
                    }
                }
            }
            return;
        }
        // Reached only when the entity has no link subentity under the entry, in which case
        // nothing is checked.
        logger.error("not link entry error");
    }

    /**
     * Looks first in the cached map. Otherwise it reads the enabled sbs_billfieldmapping from this
     * entity to sm_delcontrolsetting and uses the sourcebillcol of the column row whose
     * targetobjcol is billentry. A found key is cached. A miss returns null and is not cached, so
     * the mapping is queried again on the next call.
     */
    private String getLinkEntryKey(String entityNumber) {
        String entryKey = entityToEntryKeyMap.get(entityNumber);
        if (StringUtils.isBlank(entryKey)) {
            QFilter qFilter = new QFilter("targetobj", "=", ENTITY_CONTROLSETTING);
            qFilter.and("sourcebill", "=", entityNumber);
            qFilter.and("isenable", "=", true);
            DynamicObject mapping = BusinessDataServiceHelper.loadSingleFromCache(SBS_BILLFIELDMAPPING, qFilter.toArray());
            if (mapping != null) {
                DynamicObjectCollection colsmap = mapping.getDynamicObjectCollection("colsmap");
                if (colsmap == null || colsmap.isEmpty()) {
                    return null;
                }
                for (DynamicObject row : colsmap) {
                    String sourceField = row.getString("targetobjcol");
                    if ("billentry".equals(sourceField)) {
                        String sourceBillCol = row.getString("sourcebillcol");
                        entityToEntryKeyMap.put(entityNumber, sourceBillCol);
                        return sourceBillCol;
                    }
                }
            }
        }
        return entryKey;
    }

    /**
     * Produces one row map per entry row of the bill, passing the bill id along, and drops rows
     * for which packageRowInfo returns null.
     */
    private Stream<Map<String, Object>> packageDataInfo(ExtendedDataEntity extendedDataEntity, String entryKey, String entryLkKey, String sBillIdKey, String sIdKey, String sTableIdKey, boolean isNegativeBill) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);

        return rows.stream()
                   .map(s -> packageRowInfo(s, entryLkKey, sBillIdKey, sIdKey, sTableIdKey, dataEntity.getLong("id"), isNegativeBill))
                   .filter(Objects::nonNull);
    }

    /**
     * Rows with link records yield one BFRowId per link row. Without links, a sales outbound row
     * with a non-zero bill id falls back to its srcbillid and srcbillentryid with the billentry
     * table id; any other unlinked row returns null and is skipped.
     */
    private Map<String, Object> packageRowInfo(
            DynamicObject row, String entryLkKey, String sBillIdKey,
            String sIdKey, String sTableIdKey, Long billId, boolean isNegativeBill) {
        DynamicObjectCollection lkRows = null;
        Long entryId = row.getLong("id");

        if (row.containsProperty(entryLkKey)) {
            lkRows = row.getDynamicObjectCollection(entryLkKey);
        }

        if (lkRows == null || lkRows.isEmpty()) {
            // 销售出库单无关联记录时，取分录上的源单信息
            if (this.isSalOutBill() && billId != null && billId != 0) {
                List<BFRowId> bfRowIds = new ArrayList<>(1);
                BFRowId bfRowId = new BFRowId(
                        null, row.getLong("srcbillid"),
                        entityToTableIdMap.get(ENTITY_SALOUTBILL),
                        row.getLong("srcbillentryid")
                );
                bfRowIds.add(bfRowId);
                return buildRowInfo(bfRowIds, getAmountAndTax(row, isNegativeBill), entryId, billId);
            }
            return null;
        }

        List<BFRowId> bfRowIds = lkRows.stream()
                                       .map(s -> packageLkRowInfo(s, sBillIdKey, sIdKey, sTableIdKey))
                                       .collect(Collectors.toList());
        return buildRowInfo(bfRowIds, getAmountAndTax(row, isNegativeBill), entryId, billId);
    }

    private boolean isSalOutBill() {
        return ENTITY_SALOUTBILL.equals(this.entityKey);
    }

    /**
     * The keys bfRowIds, amount, rowId and billId are the shape the remote service receives for
     * each row.
     */
    private Map<String, Object> buildRowInfo(List<BFRowId> bfRowIds, BigDecimal amountAndTax, Long entryId, Long billId) {
        Map<String, Object> rowInfo = new HashMap<>(4);
        rowInfo.put("bfRowIds", bfRowIds);
        rowInfo.put("amount", amountAndTax);
        rowInfo.put("rowId", entryId);
        rowInfo.put("billId", billId);
        return rowInfo;
    }

    /**
     * A delete operation contributes zero, as does a row without amountandtax. For a negative bill
     * the sign is forced: both 120 and -120 become -120.
     */
    private BigDecimal getAmountAndTax(DynamicObject row, boolean isNegativeBill) {
        if ("delete".equals(this.getOperateKey())) {
            return BigDecimal.ZERO;
        }
        BigDecimal amountAndTax = BigDecimal.ZERO;
        if (row.containsProperty("amountandtax")) {
            amountAndTax = row.getBigDecimal("amountandtax");
            if (isNegativeBill) {
                amountAndTax = amountAndTax.abs().negate();
            }
        }
        return amountAndTax;
    }

    /**
     * Copies the source bill, source row and source table ids from one link row, using the
     * prefixed column names.
     */
    private BFRowId packageLkRowInfo(DynamicObject lkRow, String sBillIdKey, String sIdKey, String sTableIdKey) {
        BFRowId bfRowId = new BFRowId();
        bfRowId.setBillId(lkRow.getLong(sBillIdKey));
        bfRowId.setEntryId(lkRow.getLong(sIdKey));
        bfRowId.setTableId(lkRow.getLong(sTableIdKey));
        return bfRowId;
    }

    /**
     * For example, billentry_lk with sid gives billentry_lk_sid.
     */
    private String getLkKey(String entryLkKey, String suffix) {
        return entryLkKey + "_" + suffix;
    }

    //销售订单的预收控制发货校验
    private void doSalOrderControlValid() {
        // For each bill, sums r_recamount over plan rows needing an advance receipt and takes
        // r_recadvanceamount from the controlling row whose r_controlsend is sm_salorder; when
        // several rows control, the last one wins. Rows of 300 and 200 give 500, and a control
        // amount of 600 makes 500 < 600 a fatal error. Bills with no plan rows, or no controlling
        // row, pass.
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject validData = data.getDataEntity();
            DynamicObjectCollection recPlanEntry = validData.getDynamicObjectCollection(REC_PLAN_ENTRY);
            if (recPlanEntry != null && !recPlanEntry.isEmpty()) {
                boolean isContainControl = false;
                BigDecimal totalRecAmount = BigDecimal.ZERO;
                BigDecimal recAdvanceAmount = BigDecimal.ZERO;
                for (DynamicObject recPlanRow : recPlanEntry) {
                    if (!recPlanRow.getBoolean("r_needrecadvance")) {
                        continue;
                    }
                    totalRecAmount = totalRecAmount.add(recPlanRow.getBigDecimal("r_recamount"));
                    if (ENTITY_SALORDERBILL.equals(recPlanRow.getString("r_controlsend"))) {
                        isContainControl = true;
                        recAdvanceAmount = recPlanRow.getBigDecimal("r_recadvanceamount");
                    }
                }
                if (isContainControl && totalRecAmount.compareTo(recAdvanceAmount) < 0) {
                    String salOrderBillNo = validData.getString("billno");
                    logger.info("doSalOrderControlValid false,salOrderBillNo -> {},totalRecAmount -> {},recAdvanceAmount -> {}",
                            salOrderBillNo, totalRecAmount, recAdvanceAmount);
                    String message = ResManager.loadKDString(
                            "销售订单的收款计划，通过预收控制发货，订单{0}关联已收金额合计{1}小于应收金额{2}，不允许{3}。",
                            "SM-W-016553",
                            "bos-ext-scmc",
                            new Object[]{salOrderBillNo, totalRecAmount, recAdvanceAmount, getOperationName()});
                    this.addFatalErrorMessage(data, message);
                }
            }
        }
    }
}
