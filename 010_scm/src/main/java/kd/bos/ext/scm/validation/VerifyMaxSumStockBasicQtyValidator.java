/*
 * Validator for receipt bill entries that stops the summed base quantity per upstream entry from
 * going above the quantity the supplier platform reports. validate reads a JSON parameter that
 * picks the dimension (order, salout or warehouse), and the dimension fixes which entry field is
 * the key and which remote method is called. It then sums baseqty of the qualifying entries in
 * this batch and asks the pur service IPurAvailableStockBasicQtyService for the platform
 * quantities. After that it adds baseqty already saved in other non-virtual, non-charge-off bills
 * and flags each entry whose total exceeds the platform value. checkBill and checkEntry decide
 * which entries count, and preparePropertys lists the fields these steps read.
 */
package kd.bos.ext.scm.validation;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.scm.Util.OperateTypeVerifyHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验分录累计基本数量不超过供应商平台发货基本数量。
 */
public final class VerifyMaxSumStockBasicQtyValidator extends AbstractValidator {

    private static final Log log = LogFactory.getLog(VerifyMaxSumStockBasicQtyValidator.class);

    /**
     * JSON keys looked up in the validation's "parameter" value.
     */
    private static final String VERIFYBASICQTYDIM = "verifybasicqtydim";
    private static final String ASSISTFIELD = "assistfield";


    @Override
    public void validate() {
        if (!checkOperateType()){
            return;
        }
        // 根据参数内容判断需要验证的维度。
        Object parameterValue = this.getValidation().get("parameter");
        String parameter = parameterValue == null ? null : String.valueOf(parameterValue);
        String verifybasicqtydim = "order";
        String assistField = "warehouse";
        if (parameter != null && !parameter.trim().isEmpty()){
            // Once a non-blank parameter is given, both values come from the JSON and replace the
            // defaults. A missing key yields null, so with no dimension none of the branches below
            // matches and stockDImField and stockMethodName stay null. Example:
            // {"verifybasicqtydim":"warehouse","assistfield":"stock"} keys by mainbillentryid and
            // reads "stock.id" as the warehouse.
            Map<String,String> paramMap = SerializationUtils.fromJsonString(parameter,Map.class);
            verifybasicqtydim = paramMap.get(VERIFYBASICQTYDIM);
            assistField = paramMap.get(ASSISTFIELD);
        }

        String entityKey = this.getValidateContext().getEntityNumber();
        // 核心单据分录与交易单据分录之间传递的维度字段。
        String stockDImField = null;
        // 仓库维度使用的辅助字段。
        String warehouseField = "warehouse";
        // 库存接口方法，不同的维度调用不同的方法。
        String stockMethodName = null;

        if ("order".equals(verifybasicqtydim)){
            stockDImField = "mainbillentryid";
            stockMethodName = "queryOrderStockBasicQty";
        }else if ("salout".equals(verifybasicqtydim)){
            stockDImField = "srcsysbillentryid";
            stockMethodName = "querySalOutStockBasicQty";
        }else if("warehouse".equals(verifybasicqtydim)){
            stockDImField = "mainbillentryid";
            // 未配置辅助字段时默认使用仓库。
            if(assistField != null && !assistField.isEmpty()){
                warehouseField = assistField;
            }else{
                warehouseField = "warehouse";
            }
            stockMethodName = "queryOrderStockBasicQty";
        }

        // 获取待校验的分录。
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // A set, so a key shared by several entries is sent to the platform once.
        Collection<Object> verifyBillEntryPks = new HashSet<>(1024);
        // 待校验分录所属单据的内码。
        Collection<Object> verifyBillPks = new HashSet<>(16);

        // key：维度分录内码，value：累计基本数量。
        Map<String, BigDecimal> orderDimMap = new HashMap<>(1024);
        // key：维度分录内码，value：辅助字段（仓库）内码集合。
        Map<String,Collection<Long>> coreBillEntryOfAssistDataMap = new HashMap<>(1024);
        DynamicObject bill = null;
        // 循环获取到所有需要验证的分录记录。
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // getEntityKey returns "billentry", so each data entity is an entry and its parent is
            // the bill; checkBill runs again for every entry of the same bill.
            bill = (DynamicObject)dynamicObject.getParent();
            if (checkBill(bill) && checkEntry(dynamicObject)){
                verifyBillPks.add(bill.getPkValue());
                // 累计本次分录的基本数量。
                BigDecimal baseQty = dynamicObject.getBigDecimal("baseqty");
                String stockDimEntryId = dynamicObject.getString(stockDImField);
                // Example: two batch entries tied to upstream entry E with baseqty 3 and 4 leave
                // orderDimMap[E] at 7.
                BigDecimal stepOrderQty = orderDimMap.get(stockDimEntryId);
                if (stepOrderQty == null){
                    stepOrderQty = BigDecimal.ZERO;
                }
                stepOrderQty = stepOrderQty.add(baseQty);
                orderDimMap.put(stockDimEntryId,stepOrderQty);
                // 记录维度分录对应的仓库。
                Collection<Long> wareHouseColl = coreBillEntryOfAssistDataMap.get(stockDimEntryId);
                if (wareHouseColl == null){
                    wareHouseColl = new HashSet<>(1024);
                }
                // Warehouse ids are collected for every dimension, but they are only sent to the
                // platform and used in the filter for the warehouse dimension.
                Long warehouseId = dynamicObject.getLong(warehouseField +".id");
                wareHouseColl.add(warehouseId);
                coreBillEntryOfAssistDataMap.put(stockDimEntryId, wareHouseColl);
                // 收集待查询的维度分录内码。
                verifyBillEntryPks.add(dynamicObject.get(stockDImField));
            }
        }
        
        if (verifyBillEntryPks.isEmpty()){
            // 没有待校验的分录，不需要调用供应商平台。
            return;
        }

        Map<String, BigDecimal> srmStockDimMap = new HashMap<>(verifyBillEntryPks.size());
        try {
            // Keys are sent as strings to match the string keys of orderDimMap and of the returned
            // map.
            Collection<String> queryBillEntryIdsParam = new HashSet<>(verifyBillEntryPks.size());
            verifyBillEntryPks.forEach(billEntryId -> {
                queryBillEntryIdsParam.add(billEntryId.toString());
            });
            Map<String, String> customParamMap = new HashMap<>(2);
            // 仓库维度时传递维度分录对应的仓库。
            if ("warehouse".equals(verifybasicqtydim)){
                // The key-to-warehouse-ids map goes as one JSON string under warehouseAssistData.
                customParamMap.put("warehouseAssistData",SerializationUtils.toJsonString(coreBillEntryOfAssistDataMap));
            }
            // 标识调用来源。
            customParamMap.put("sourceJointChannelId","24BNIGS5JY/Z");
            // 查询供应商平台的可用基本数量。
            Map<String, String> orderDimDataMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("scm", "pur",
                    "IPurAvailableStockBasicQtyService", stockMethodName,
                    new Object[]{queryBillEntryIdsParam,customParamMap});
            if (!orderDimDataMap.isEmpty()){
                for (Map.Entry<String, String> entry : orderDimDataMap.entrySet()) {
                    // A non-numeric value makes new BigDecimal throw NumberFormatException, a
                    // RuntimeException that the catch below logs and rethrows.
                    srmStockDimMap.put(entry.getKey(), new BigDecimal(entry.getValue()));
                }
            }
        }catch (RuntimeException runtimeException){
            // Only the message of the cause is logged, and the exception is rethrown, so a failed
            // platform call stops the operation instead of letting it pass.
            if (log.isWarnEnabled()){
                Throwable cause = runtimeException.getCause() != null ? runtimeException.getCause() : runtimeException;
                log.warn("runtimeExceptionMessage:{}", String.valueOf(cause.getMessage()));
            }
            throw runtimeException;
        }
        if (srmStockDimMap.isEmpty()){
            // 供应商平台没有返回数量，不需要校验。
            return;
        }
        // 查询数据库中已有单据的分录基本数量。
        QFilter qFilter = new QFilter("isvirtualbill","=","0")
                .and(new QFilter("ischargeoff","=","0"))
                .and(new QFilter("ischargeoffed","=","0"))
                .and(new QFilter("id","not in",verifyBillPks));
        // The id-not-in condition leaves out the bills of this batch, whose quantities were
        // already summed from memory and would otherwise be counted twice.
        if ("order".equals(verifybasicqtydim)){
            qFilter.and(new QFilter("billentry.mainbillentryid","in",verifyBillEntryPks));
        }else if ("salout".equals(verifybasicqtydim)){
            qFilter.and(new QFilter("billentry.srcsysbillentryid","in",verifyBillEntryPks));
        }else if("warehouse".equals(verifybasicqtydim)){
            // 汇总所有仓库内码。
            Collection<Long> wareHouseIds = new HashSet<>(1024);
            // The union of warehouse ids across all keys: a saved entry for upstream entry A
            // passes the filter even if its warehouse was only seen on entries for B.
            for (Map.Entry<String, Collection<Long>> entry : coreBillEntryOfAssistDataMap.entrySet()) {
                Collection<Long> entryValue = entry.getValue();
                if (entryValue != null && !entryValue.isEmpty()){
                    wareHouseIds.addAll(entryValue);
                }
            }
            qFilter.and(new QFilter("billentry.mainbillentryid","in",verifyBillEntryPks))
                    .and(new QFilter("billentry." + warehouseField,"in",wareHouseIds));
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("VerifyMaxSumStockBasicQtyOpAction", entityKey,
                "billentry.mainbillentryid mainbillentryid,"
                        + "billentry.srcsysbillentryid srcsysbillentryid,"
                        + "billentry.baseqty baseqty", new QFilter[]{qFilter}, "id")) {
            try (DataSet groupDataSet = dataSet.groupBy(new String[]{"mainbillentryid","srcsysbillentryid", "baseqty"})
                    .sum("baseqty")
                    .finish()) {
                while (groupDataSet.hasNext()) {
                    Row row = groupDataSet.next();
                    BigDecimal baseQty = row.getBigDecimal("baseqty");
                    // The select aliases both mainbillentryid and srcsysbillentryid, so
                    // stockDImField names a column for either dimension. Example: continuing E at
                    // 7, a saved bill with baseqty 5 for E raises it to 12.
                    String stockDimEntryId = row.getString(stockDImField);
                    // 累加已有单据的基本数量。
                    BigDecimal stepOrderQty = orderDimMap.get(stockDimEntryId);
                    if (stepOrderQty == null){
                        stepOrderQty = BigDecimal.ZERO;
                    }
                    stepOrderQty = stepOrderQty.add(baseQty);
                    orderDimMap.put(stockDimEntryId,stepOrderQty);
                }
            }
        }
        // 校验分录累计数量是否超过供应商平台发货数量。
        StringBuilder checkMessage = null;
        // Counts every entry in getDataEntities, including ones checkBill or checkEntry skipped,
        // so the reported row is the position in the batch.
        int rowIndex = 1;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkMessage = new StringBuilder();
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String mainBillNumber = dynamicObject.getString("mainbillnumber");
            String stockDimEntryId = dynamicObject.getString(stockDImField);
            BigDecimal stockDimQty = orderDimMap.get(stockDimEntryId);
            BigDecimal srmStockDimQty = srmStockDimMap.get(stockDimEntryId);
            // Both values must exist, so keys the platform did not return are never flagged.
            // Example: 12 against a platform value of 10 adds a message, while 10 against 10
            // passes because only a strictly greater total fails.
            if (stockDimQty != null && srmStockDimQty != null && stockDimQty.compareTo(srmStockDimQty) > 0){
                checkMessage.append(ResManager.loadKDString("第{0}行确认接收后，订单{1}的关联数量将超过供应商发货数量。",
                        "VerifyMaxSumStockBasicQtyValidator_0", "bos-ext-scm",
                        new Object[] {rowIndex,mainBillNumber,stockDimQty.toPlainString(),srmStockDimQty.toPlainString()}));
            }
            rowIndex++;
            if (checkMessage.length() > 0){
                addMessage(extendedDataEntity,checkMessage.toString());
            }
        }
    }

    @Override
    public Set<String> preparePropertys() {
        // Bill-level fields (supplier, invscheme, isvirtualbill) and entry-level fields read in
        // validate, checkBill and checkEntry must be loaded here to be available during
        // validation.
        Set<String> propertys = super.preparePropertys();
        propertys.add("supplier");
        propertys.add("qty");
        propertys.add("seq");
        propertys.add("baseqty");
        propertys.add("mainbillentryid");
        propertys.add("srcsysbillentryid");
        propertys.add("mainbillnumber");
        propertys.add("invscheme");
        propertys.add("warehouse");
        propertys.add("isvirtualbill");
        propertys.add("ischargeoffed");
        propertys.add("ischargeoff");
        propertys.add("srcbillentity");
        return propertys;
    }
    @Override
    public String getEntityKey() {
        return "billentry";
    }

    /**
     * 判断当前操作是否需要执行校验。
     */
    private boolean checkOperateType(){
        // entityKey is the base validator's field and is passed together with the current operate
        // type; false makes validate return before reading anything.
        return OperateTypeVerifyHelper.verifyOperateTypeCanExecute(entityKey, getOperateType());
    }

    private boolean checkBill(DynamicObject bill){
        // All three conditions are checked, and any one of them turns the flag false. A missing
        // invscheme or supplier does not exclude the bill.
        Boolean checkFlag = Boolean.TRUE;
        // 虚单不校验。
        boolean isvirtualbill = bill.getBoolean("isvirtualbill");
        if (isvirtualbill){
            checkFlag = Boolean.FALSE;
        }
        // 库存事务业务方向为退货时不校验。
        DynamicObject invscheme = bill.getDynamicObject("invscheme");
        if (invscheme != null){
            String bizdirection = invscheme.getString("bizdirection");
            if ("1".equals(bizdirection)){
                checkFlag = Boolean.FALSE;
            }
        }
        // 非协同供应商不校验。
        DynamicObject supplier = bill.getDynamicObject("supplier");
        if (supplier != null){
            boolean issuppcolla = supplier.getBoolean("issuppcolla");
            if (!issuppcolla) {
                checkFlag = Boolean.FALSE;
            }
        }
        return checkFlag;
    }

    private boolean checkEntry(DynamicObject row){
        Boolean checkFlag = Boolean.TRUE;
        // 只校验源单为采购订单的分录。
        String srcbillentity = row.getString("srcbillentity");
        // Exact match on the source entity number; a null or other value excludes the entry from
        // the sums.
        if (!"pm_purorderbill".equals(srcbillentity)){
            checkFlag = Boolean.FALSE;
        }
        return checkFlag;
    }
}
