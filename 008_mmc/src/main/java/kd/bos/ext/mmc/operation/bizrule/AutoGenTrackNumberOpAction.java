/*
 * Generates tracking numbers for the bills of an operation through the remote TrackNumberService
 * and writes them into a header field or an entry field. onPreparePropertys finds the enabled
 * lot-code rule and the configured field mapping, builds params, and asks for the four mapped
 * columns to be loaded. beginOperationTransaction rebuilds params for each batch and calls
 * autoGenerateTrackNumber in its own transaction. It then stamps the returned numbers onto the
 * bills or entry rows by primary key. Numbers the service marks for deletion pile up in
 * delTrackNumbers and are deleted in afterExecuteOperationTransaction. rollbackOperation deletes
 * by the keys of the rolled-back bills or of their entries.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.ext.mmc.cache.ManustrConfigCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class AutoGenTrackNumberOpAction extends AbstractOpBizRuleAction{
   private static final Log log = LogFactory.getLog(AutoGenTrackNumberOpAction.class);

    /**
     * Cleared only after the delete call in afterExecuteOperationTransaction. Because it is a set,
     * a number reported by two batches is sent for deletion once.
     */
    private Set<String> delTrackNumbers = new HashSet<>(16);

    /**
     * Set to true at the end of onPreparePropertys once a rule and a non-empty field mapping
     * exist, even when params could not be built.
     */
    private boolean isFromListOP = false;

    private List<DynamicObject[]> listBills = new ArrayList<>(16);

    /**
     * Latest service result. Keys are bill or entry primary keys as strings, mapped to tracking
     * numbers, plus the special keys "ERROR" and "DELTRACKNUMBER".
     */
    private Map<String, Object> sns;
    /**
     * Built by getBillParamsNew. Null means the mapping lacks a material, tracking-number or
     * requirement column, and then the transaction hooks skip their work. Before the service call
     * it also carries the batch's bills and bill type.
     */
    private Map<String, Object> params;
    private DynamicObject rule;

    private static final String BILLS = "bills";
    private static final String BILL_NUMBER = "billNumber";
    private static final String BILL_TYPE = "billType";
    private static final String ENTITYNAME = "entityName";
    private static final String ENTRYNAME = "entryName";
    private static final String RULE = "rule";
    private static final String COL_MATERIAL = "materialColName";
    private static final String COL_SEQ = "seqColName";
    private static final String COL_TRACKNUMBER = "tracknumberColName";
    private static final String COL_REQUIRETYPE = "requiretypeColName";
    /**
    * 跟踪号字段标识
    */
    public static final String GZ001 = "GZ001";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The rule is loaded before the config check, so a later params == null test in
        // beginOperationTransaction can tell whether it must be reloaded.
        this.rule = getRule();
        Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(this.billEntityType.getName());
        if(manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()){
            return;
        }

        // Without an enabled lot-code rule used in tracking numbers, no extra fields are
        // requested.
        if(this.rule == null || manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()){
            return;
        }

        List<Map<String, String>> fieldMapList = (List<Map<String, String>>) manustrConfigFieldMap.getOrDefault("filedMapList",new ArrayList<>());
        if(fieldMapList.isEmpty()){
            return;
        }
        // Built at most once here; beginOperationTransaction builds a fresh map for each batch
        // regardless.
        if(params == null){
            this.params = getBillParamsNew(fieldMapList,this.rule,this.billEntityType.getName());
        }
        if(params != null){
            // Each of the four column keys is always filled when getBillParamsNew returns
            // non-null, so toString cannot hit a null here.
            e.getFieldKeys().add(params.get("tracknumberColName").toString());
            e.getFieldKeys().add(params.get("seqColName").toString());
            e.getFieldKeys().add(params.get("materialColName").toString());
            e.getFieldKeys().add(params.get("requiretypeColName").toString());
        }

        isFromListOP = true;
        return;
    }

    /**
     * Only mapping groups that contain the GZ001 key are read. Each value is a dotted field path,
     * and a later group overrides an earlier one. For example, "entryentity.material.id" under
     * GZ005, where entryentity is an entry type, gives materialColName "entryentity.material" and
     * entryName "entryentity". A plain "material" gives "material" and leaves entryName as it was.
     * entryName ends as the entry of the last entry path processed in any role. The method returns
     * null if any of the three columns is blank.
     */
    private Map<String, Object> getBillParamsNew(List<Map<String, String>> fieldMapList, DynamicObject rule, String entityName) {
        String entryName = "";
        String materialColName = "";
        String tracknumberColName = "";
        String billNumber = "billno";
        String seqColName = "seq";
        String requiretypeColName = "";
        String colName = "";
        Map<String, EntityType> propertyMap = this.billEntityType.getAllEntities();
        Map<String, Object> returnParams = new HashMap<>(16);
        for(Map<String, String> fieldMap : fieldMapList){
            if(!fieldMap.containsKey(GZ001)){
                continue;
            }
            for(Map.Entry<String, String> fieldEntry : fieldMap.entrySet()){

                String key = fieldEntry.getKey();
                String[] fields = fieldEntry.getValue().split("\\.");
                if(fields.length <=0){
                    continue;
                }
                //判断字段是否为分录
                boolean isEntryField = isEntryField(propertyMap, fields);

                if(isEntryField){
                    // Paths longer than two segments are cut to two, so a column name has at most
                    // one dot.
                    colName = fields[0] + '.' + fields[1];
                    entryName = fields[0];
                }else{
                    colName = fields[0];
                }

                switch (key) {
                    case GZ001:
                        //跟踪号
                        tracknumberColName = colName;
                        break;

                    case "GZ005":
                        //物料
                        materialColName = colName;
                        break;
                    case "GZ009":
                        //要求
                        requiretypeColName = colName;
                        break;
                    default:
                        break;
                }
            }

        }

        // The requirement column (GZ009) is mandatory as well, even though only the tracking
        // column is written back.
        if(StringUtils.isBlank(materialColName) || StringUtils.isBlank(tracknumberColName) || StringUtils.isBlank(requiretypeColName)){
            return null;
        }

        returnParams.put(ENTITYNAME,entityName);
        returnParams.put(ENTRYNAME,entryName);
        returnParams.put(COL_SEQ,seqColName);
        returnParams.put(COL_MATERIAL,materialColName);
        returnParams.put(COL_TRACKNUMBER,tracknumberColName);
        returnParams.put(BILL_NUMBER,billNumber);
        returnParams.put(COL_REQUIRETYPE,requiretypeColName);
        returnParams.put(RULE,rule);

        return returnParams;
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        e.getDataEntities();
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        if(bills == null || bills.length == 0){
            return;
        }
        Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(this.billEntityType.getName());
        // The rule is reloaded only when onPreparePropertys did not get as far as building params.
        if(this.params == null){
            this.rule = getRule();
        }

        if(this.rule == null || manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()){
            return;
        }

        List<Map<String, String>> fieldMapList = (List<Map<String, String>>) manustrConfigFieldMap.getOrDefault("filedMapList",new ArrayList<>());
        if(fieldMapList.isEmpty()){
            return;
        }
        // getBillParamsNew returns a new map each time, so the bills and bill type of an earlier
        // batch never carry over.
        params = getBillParamsNew(fieldMapList, rule, this.billEntityType.getName());
        if(params == null){
            return;
        }
        if(params.get(BILL_TYPE) == null){
            // The bill type of the first bill stands for the whole batch.
            params.put(BILL_TYPE, getBillType(bills[0], this.billEntityType.getName()));
        }

        long timer1 = System.currentTimeMillis();
        params.put(BILLS,bills);
        long timer2 = System.currentTimeMillis();
        log.info(String.format("AutoGenTrackNumberOpAction-beginOperationTransaction-92: %s毫秒", (timer2 - timer1)));
        // requiresNew runs the service in its own transaction. A failure marks only that
        // transaction for rollback and rethrows, which aborts the operation. On success, the
        // numbers are committed apart from the operation's own transaction, which is why
        // rollbackOperation deletes them explicitly.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                sns = invokeTrackNumberService(params);
            }
            catch(Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }

        long timer3 = System.currentTimeMillis();
        log.info(String.format("AutoGenTrackNumberOpAction-beginOperationTransaction-105: %s毫秒", (timer3 - timer2)));
        // An empty or null result means nothing is written back.
        if(sns == null || sns.size() == 0){
            return;
        }
        //将生成的跟踪号填充至单据字段
        if(sns.get("ERROR") != null){
            // The error text from the service becomes a business exception after the generation
            // transaction has already closed.
            throw new KDBizException(sns.get("ERROR") == null ? "" : sns.get("ERROR").toString());
        }
        // The service's set for this batch may be null; its numbers are collected across batches
        // for afterExecuteOperationTransaction.
        Set<String> batchDelTrackNumbers = (Set<String>)sns.get("DELTRACKNUMBER");
        if(batchDelTrackNumbers != null){
            this.delTrackNumbers.addAll(batchDelTrackNumbers);
        }

        // One segment means a header field, matched on the bill's primary key. Two segments, e.g.
        // "entryentity.tracknumber", mean the "tracknumber" field on each row of the entryName
        // collection, matched on the row's key. Rows or bills with no entry in sns keep their
        // current value.
        String[] trackCols = this.params.get(COL_TRACKNUMBER).toString().split("\\.");
        // 写入字段,根据字段进行判断,方便处理分录情况
        for(int i = 0; i <bills.length; i ++){

            DynamicObject dataEntity = bills[i];
            if(dataEntity == null){
                continue;
            }
            if(trackCols.length == 1){
                if(sns.get(dataEntity.getPkValue().toString())!= null ){
                    dataEntity.set(trackCols[0], sns.get(dataEntity.getPkValue().toString()));
                }
            }else {
                DynamicObjectCollection billEntry = dataEntity.getDynamicObjectCollection(this.params.get(ENTRYNAME).toString());
                if(billEntry != null){
                    for (DynamicObject dynamicObject : billEntry) {
                        if(sns.get(dynamicObject.getPkValue().toString()) != null){
                            dynamicObject.set(trackCols[1], sns.get(dynamicObject.getPkValue().toString()));
                        }
                    }

                }
            }
        }
        long timer4 = System.currentTimeMillis();
        log.info(String.format("AutoGenTrackNumberOpAction-beginOperationTransaction-133: %s毫秒", (timer4 - timer3)));
    }

    /**
     * Calls autoGenerateTrackNumber on the bd/sbd TrackNumberService with params as its single
     * argument and returns the result as a map.
     */
    private Map<String, Object> invokeTrackNumberService(Map params) {
        String operationKey = (String) operateMeta.get("key");
        Map<String, Object> sns = (Map<String, Object>)DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService",
                "autoGenerateTrackNumber", new Object[] { params });
        return sns;
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        e.getDataEntities();
    }

    /**
     * Runs the deferred deletion once, after the operation transaction, with the numbers collected
     * from all batches. Clearing the set keeps a reused instance from deleting them again.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        this.getOperationResult();
        DynamicObject[] bills = null;
        if(this.params == null){
            return;
        }

        if(this.delTrackNumbers != null && this.delTrackNumbers.size() > 0){
            List<String> billEntrys = new ArrayList<>(this.delTrackNumbers);
            DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService",
                    "deleteTrackNumber", new Object[] { billEntrys });
            this.delTrackNumbers.clear();
        }
    }

    /**
     * Collects the keys the numbers were generated for, e.g. the bill primary key when the
     * tracking column is a header field, or the key of every row of the entry collection
     * otherwise. It then deletes them in a new transaction so the deletion is not undone by the
     * rollback in progress. No params means nothing was generated, so the method returns early.
     */
    public void rollbackOperation(RollbackOperationArgs e) {
        DynamicObject[] bills = e.getDataEntitys();
        if (this.params == null || bills == null || bills.length <= 0){
            return;
        }
        this.params.put(BILLS,bills);
        String[] trackCols = this.params.get(COL_TRACKNUMBER).toString().split("\\.");
        List<String> EntryIds = new ArrayList<>(16);
        for(int i = 0; i <bills.length; i ++){
            DynamicObject bill = bills[i];
            if(bill == null){
                continue;
            }
            if(trackCols.length == 1){
                EntryIds.add(bill.getPkValue().toString());
            }
            else{
                DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection(this.params.get(ENTRYNAME).toString());
                if(billEntrys != null && billEntrys.size() > 0){
                    for(DynamicObject billEntry : billEntrys){
                        EntryIds.add(billEntry.getPkValue().toString());
                    }
                }
            }
        }

        try (TXHandle txHandle = TX.requiresNew()) {
            try {
            	DispatchServiceHelper.invokeBizService("bd", "sbd", "TrackNumberService",
                        "deleteTrackNumber", new Object[] { EntryIds });
            }catch (Exception ex){
                txHandle.markRollback();
                throw ex;
            }
        }
        return;
    }

    /**
     * True only for a path with at least two segments whose first segment names an entry type
     * among all the bill's entities.
     */
    private boolean isEntryField(Map<String, EntityType> propertyMap, String[] fields) {
        // 判断字段是否为分录
        if(fields.length > 1){
            EntityType property = propertyMap.get(fields[0]);
            return property instanceof EntryType;
        }
        return false;
    }

    /**
     * Reads bd_lotcoderule from cache where useintracknumber and enable both equal the character
     * '1'. When several rules match, the loop keeps the last one in the map's iteration order. No
     * match gives null.
     */
    private DynamicObject getRule(){
        DynamicObject rule = null;
        QFilter qFilter2 = new QFilter("useintracknumber", "=", '1');
        QFilter qFilter3 = new QFilter("enable", "=", '1');
        Map mapRule = BusinessDataServiceHelper.loadFromCache("bd_lotcoderule", new QFilter[]{ qFilter2, qFilter3 });
        if(mapRule != null && mapRule.size() >= 1){
            for(Object value : mapRule.values()){
                rule = (DynamicObject)value;
            }
            return rule;
        }
        return null;
    }


    /**
     * Scans the main entity's top-level properties for the first basedata property that references
     * bos_billtype and reads that value from the bill. It falls back to
     * BillTypeQueryHelper.getBillTypesCache when the bill is null, no such property exists or the
     * value is empty.
     */
    private DynamicObject getBillType(DynamicObject bill, String entityName) {
        DynamicObject billType = null;
        if(bill != null){
            MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entityName);
            DataEntityPropertyCollection entityPro = appBillMainType.getProperties();
            for (Iterator iterator = entityPro.iterator(); iterator.hasNext(); ) {
                IDataEntityProperty en = (IDataEntityProperty) iterator.next();
                if (en instanceof BasedataProp) {
                    if ("bos_billtype".equals(((BasedataProp) en).getBaseEntityId())) {
                        billType = bill.get(en.getName()) == null ? null : (DynamicObject) bill.get(en.getName());
                        break;
                    }
                }
            }
        }

        if(null == billType){
            billType = BillTypeQueryHelper.getBillTypesCache(entityName);
        }

        return billType;
    }

}
