/*
 * Checks each bill against requirement-type tracking rules and reports every required tracking
 * dimension left empty. validate reads the entity's dimension-to-field maps from
 * ManustrConfigCache and prepares parallel check and config lists with dealFieldMap. For each map
 * it splits the paths into head and entry parts with getEntryFields, then flattens the bills into
 * an Algo dataset with buildBillDataSet, getAllFields, createBuilder and setRowData. It matches
 * rows to bd_requiretype records by the GZ009 value and adds errors at head, entry or subentry
 * level. filedNameMap is shared: setRowData fills it with display names that the error messages
 * read.
 */
package kd.bos.ext.mmc.operation.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.mmc.cache.ManustrConfigCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

public class CheckMTOStrategyValidator extends AbstractValidator {
     private static final Log log = LogFactory.getLog(CheckMTOStrategyValidator.class);
     /**
      * dealFieldMap keeps these dimensions in the config field set but leaves them out of the
      * check map, so a map holding only these dimensions and GZ009 still counts because GZ009 is
      * absent here.
      */
     private static final String[] ARR = {"GZ004", "GZ005", "GZ007"};
     private static final String SAVE = "save";
     private static final String IMPORTTYPE = "importtype";
     //不参与检查的业务类型
     private static final String NOTCHECK_OTHERS_BIZTYPE = "notcheck_others_biztype";
     /**
      * Option variable naming the bill property that holds the biz type; the skip applies only
      * when both variables are present.
      */
     private static final String NOTCHECK_OTHERS_BIZTYPENAME = "notcheck_others_biztypename";
     private static final String GZ004 = "GZ004";//需求跟踪号
     private static final String GZ005 = "GZ005";//交货跟踪号
     private static final String GZ009 = "GZ009";//需求范围
     @Override
     public void validate() {
         Long startTime = System.currentTimeMillis();
         log.warn("--------" + CheckMTOStrategyValidator.class.getSimpleName() + " BEGIN------------");
         Map<String, Object> manustrConfigFieldMap = ManustrConfigCache.getManustrConfigFieldMap(entityKey);
         if(manustrConfigFieldMap == null || manustrConfigFieldMap.isEmpty()){
             return;
         }
         // Each element maps dimension codes such as GZ004 or GZ009 to a field path on the bill;
         // the element at index i lines up with ischeckMapList and configList after dealFieldMap.
         List<Map<String, String>> fieldMapList = (List<Map<String, String>>) manustrConfigFieldMap.getOrDefault("filedMapList", new ArrayList<>());
         if(fieldMapList.isEmpty()){
             return;
         }
         // A missing flag defaults to true, so saves are checked unless the config turns it off.
         Boolean ischecksave = (Boolean) manustrConfigFieldMap.getOrDefault("ischecksave", Boolean.TRUE);
         /**
          * 若不是流程导入，则判断是否为保存
          * 保存 需要判断是否检查
          */
         if (SAVE.equals(getOperateKey()) && !getOption().getVariables().containsKey(IMPORTTYPE) && !ischecksave) {//若是通过流程导入则需要校验
             return;
         }
         // These four filters restrict the requirement types to status C, enabled, and having both
         // a trace way and a trace range.
         QFilter qf = new QFilter("status", "=", "C");
         QFilter qf1 = new QFilter("enable", "=", "1");
         QFilter qf3 = new QFilter("traceway.fbasedataid", "is not null", null);
         QFilter qf4 = new QFilter("tracerange.fbasedataid", "is not null", null);
         MainEntityType appBillMainType = MetadataServiceHelper.getDataEntityType(entityKey);
         DataEntityPropertyCollection properties = appBillMainType.getProperties();
         List<Map<String, String>> ischeckMapList = new ArrayList<>();
         List<ConfigEntryEntity> configList = new ArrayList<>();
         Long startTime1 = System.currentTimeMillis();
         Map<String, String> filedNameMap = new HashMap<>(16);
         List<Long> domainIds = (List<Long>) manustrConfigFieldMap.getOrDefault("domainIds", new ArrayList<>());
         // Fills ischeckMapList and configList with one element per field map, so all three lists
         // share indexes.
         dealFieldMap(fieldMapList, ischeckMapList, configList, domainIds);
         log.warn("--------" + CheckMTOStrategyValidator.class.getSimpleName() + " getFieldMap End------------" + ((System.currentTimeMillis() - startTime1) / 1000) + 's');
         // Walks backwards so that removing index i does not shift the indexes still to be
         // visited; the same index is removed from all three lists to keep them aligned.
         for (int i = ischeckMapList.size() - 1; i >= 0; i--) {
             if (ischeckMapList.get(i).isEmpty()) {
                 fieldMapList.remove(i);
                 ischeckMapList.remove(i);
                 configList.remove(i);
             }
         }
         if (ischeckMapList.isEmpty()) {
             return;
         }
         int rowCount = 0;
         Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bd_requiretype", "id,traceway,tracerange", new QFilter[]{qf, qf1, qf3, qf4});
         int n = fieldMapList.size();
         for (int i = 0; i < n; i++) {
             Map<String, String> filedMap = fieldMapList.get(i);
             ConfigEntryEntity configEntity = configList.get(i);
             Map<String, String> headMap = new HashMap<>(8);
             Map<String, String> entryMap = new HashMap<>(8);
             // headMap and entryMap are filled as outputs; the returned map gives the entry and
             // subentry property names and their display names, with "" where absent.
             Map<String, String> entryEntityMap = this.getEntryFields(headMap, entryMap, filedMap, properties);
             // A map is skipped only when it lacks GZ009 and also lacks GZ004 or GZ005; a map with
             // GZ009 set to "" falls through both branches and is not checked.
             boolean isExist = filedMap.get(GZ005) == null || filedMap.get(GZ004) == null;
             if (isExist && filedMap.get(GZ009) == null) {
                 continue;
             } else if (filedMap.get(GZ009) != null && !"".equals(filedMap.get(GZ009))) {
                 startTime1 = System.currentTimeMillis();
                 try(AlgoContext context = Algo.newContext()) {
                     Set<Object> invSet = new HashSet<>(dataEntities.length);
                     // Builds one row per bill, entry row or subentry row, depending on where the
                     // mapped fields live.
                     DataSet billDataSet = this.buildBillDataSet(entryEntityMap.get("entry"), entryEntityMap.get("subentry"), headMap, entryMap, invSet, filedNameMap);
                     billDataSet = billDataSet.where("GZ009 != '0' or GZ009 != null");
                     for (DynamicObject obj : datas.values()) {
                         // copy() lets the same bill dataset be filtered again for the next
                         // requirement type; the primary key is compared as a quoted literal
                         // against the string GZ009 column.
                         try (DataSet dataSet = billDataSet.copy().where("GZ009 = '" + obj.getPkValue() + "'")) {
                             while (dataSet.hasNext()) {
                                 Row row = dataSet.next();
                                 rowCount++;
                                 // Only types whose trace range contains the domain chosen in
                                 // dealFieldMap apply to this map; for example, with domain 0, a
                                 // type whose range ids are {5, 7} is passed over.
                                 Set<Long> rangeSet = obj.getDynamicObjectCollection("tracerange").stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
                                 if (!rangeSet.contains(configEntity.getDomain())) {
                                     continue;
                                 }
                                 Set<String> fields = configEntity.getFields();
                                 // Trace way numbers serve both as dimension codes in the config
                                 // field set and as column names in the row, so they must match
                                 // the keys of the field map.
                                 Set<String> waySet = obj.getDynamicObjectCollection("traceway").stream().map(x -> x.getString("fbasedataid.number")).collect(Collectors.toSet());
                                 waySet.forEach(traceway -> {
                                     String entryName = entryEntityMap.get("entryname");
                                     if (StringUtils.isEmpty(entryName)) {
                                         entryName = ResManager.loadKDString("单据体", "CheckMTOStrategyValidator_9", "bos-ext-mmc");
                                     }
                                     String subentryName = entryEntityMap.get("subentryname");
                                     if (StringUtils.isEmpty(subentryName)) {
                                         subentryName = ResManager.loadKDString("子单据体", "CheckMTOStrategyValidator_10", "bos-ext-mmc");
                                     }
                                     // An error is added only when the dimension is configured for
                                     // this map and its cell is null; a way number with no column
                                     // is not in fields and is ignored.
                                     if (fields.contains(traceway) && row.get(traceway) == null) {
                                         // A null entry seq means the row came from a head-only
                                         // dataset, so the message names just the field; rows with
                                         // an entry seq but no subentry seq name the entry row.
                                         if (row.get(key_entryseq) == null) {//非分录字段
                                             addErrorMessage(dataEntities[row.getInteger(key_seq)],
                                                     String.format(ResManager.loadKDString("请填写“%s”。", "CheckMTOStrategyValidator_0", "bos-ext-mmc"), filedNameMap.get(traceway)));
                                         } else if (row.get(key_subentryseq) == null) {
                                             addErrorMessage(dataEntities[row.getInteger(key_seq)],
                                                     String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行：“%3$s”。", "CheckMTOStrategyValidator_1", "bos-ext-mmc"), entryName, row.get(key_entryseq), filedNameMap.get(traceway)));
                                         } else {
                                             addErrorMessage(dataEntities[row.getInteger(key_seq)],
                                                     String.format(ResManager.loadKDString("请填写“%1$s”第%2$s行,“%3$s”第%4$s行：“%5$s”。", "CheckMTOStrategyValidator_2", "bos-ext-mmc"), entryName, row.get(key_entryseq), subentryName, row.get(key_subentryseq), filedNameMap.get(traceway)));
                                         }
                                     }
                                 });
                             }
                         }
                     }
                     // Closes the filtered bill dataset before the Algo context closes.
                     billDataSet.close();
                 }
                 log.warn("--------" + CheckMTOStrategyValidator.class.getSimpleName() + " getFieldMap INVENTORY END------------" + ((System.currentTimeMillis() - startTime1) / 1000) + 's');
             }
         }
         log.warn(String.format("--------" + CheckMTOStrategyValidator.class.getSimpleName() + " END ROW:%s------------%ss", rowCount, (System.currentTimeMillis() - startTime)/1000));
     }
       /**
        * Builds, for each field map, a ConfigEntryEntity holding the domain and the kept dimension
        * codes, plus a check map of the kept dimensions outside ARR. It removes dimensions
        * disabled by options from the field map itself, so later steps no longer see them.
        */
       private void dealFieldMap(List<Map<String, String>> fieldMapList, List<Map<String, String>> ischeckMapList, List<ConfigEntryEntity> configList, List<Long> domainIds) {
         Long domainId = 0L;
         if (domainIds != null && !domainIds.isEmpty()) {
             // Only the first domain id is used; a missing, empty or non-positive first id leaves
             // the domain at 0.
             domainId = domainIds.get(0) > 0 ? Long.parseLong(domainIds.get(0).toString()) : 0L;
         }
         for (Map<String, String> fieldMap : fieldMapList) {
             // Maps without GZ009 get an empty config entry and check map, so they are dropped later.
             if (!fieldMap.containsKey("GZ009")) {
                 configList.add(new ConfigEntryEntity());
                 ischeckMapList.add(new HashMap<>(8));
                 continue;
             }
             ConfigEntryEntity configEntity = new ConfigEntryEntity();
             configEntity.setDomain(domainId);
             Set<String> fieldSet = new HashSet<>(8);
             Map<String, String> ischeckMap = new HashMap<>(8);
             Iterator<Map.Entry<String, String>> iterator = fieldMap.entrySet().iterator();
             while (iterator.hasNext()) {
                 Map.Entry<String, String> fieldEntry = iterator.next();
                 String dimesion = fieldEntry.getKey();
                 // An option variable such as notcheck_gz009 drops that dimension. Example: map
                 // {GZ004: a, GZ009: b} with notcheck_gz009 set gives fields {GZ004} and an empty
                 // check map, so validate drops the map.
                 if (getOption().getVariables().containsKey("notcheck_" + dimesion.toLowerCase())) {
                     iterator.remove();
                     continue;
                 }
                 String field = fieldEntry.getValue();
                 // Without the option, the same example gives check map {GZ009: b} and fields
                 // {GZ004, GZ009}.
                 if (!Arrays.asList(ARR).contains(dimesion)) {
                     ischeckMap.put(dimesion, field);
                 }
                 fieldSet.add(dimesion);
             }
             configEntity.setFields(fieldSet);
             configList.add(configEntity);
             ischeckMapList.add(ischeckMap);
         }
       }
       /**
        * Column 0 holds the index of the bill in dataEntities, not its seq, so errors can be
        * attached through dataEntities[row.getInteger(key_seq)].
        */
       private final String key_seq = "seq";
       private final String key_entryseq = "entryseq";
       /**
        * Column 2 holds the subentry row seq; it stays null for head and entry rows.
        */
       private final String key_subentryseq = "key_subentryseq";
       /**
        * Builds the dataset columns: the three integer seq columns first, at indexes 0, 1 and 2
        * that buildBillDataSet writes by position, then one nullable string column per head key
        * and entry key, skipping names already added.
        */
       private List<Field> getAllFields(Map<String, String> headMap, Map<String, String> entryMap){
           List<Field> fields = new ArrayList<>(16);
           List<String> fieldStrs = new ArrayList<>(16);
           fields.add(new Field(this.key_seq, DateType.IntegerType, true));
           fieldStrs.add(this.key_seq);
           fields.add(new Field(this.key_entryseq, DateType.IntegerType, true));
           fieldStrs.add(this.key_entryseq);
           fields.add(new Field(this.key_subentryseq, DateType.IntegerType, true));
           fieldStrs.add(this.key_subentryseq);
           for (String key : headMap.keySet()) {
               if (fieldStrs.contains(key)) {
                   continue;
               }
               fieldStrs.add(key);
               fields.add(new Field(key, DateType.StringType, true));
           }
           for (String key : entryMap.keySet()) {
               if (fieldStrs.contains(key)) {
                   continue;
               }
               fieldStrs.add(key);
               fields.add(new Field(key, DateType.StringType, true));
           }
           return fields;
       }
       /**
        * Wraps the columns in a RowMeta and gets a builder from an Algo instance named after this
        * class.
        */
       private DataSetBuilder createBuilder(List<Field> fields) {
           RowMeta metas = new RowMeta(fields.toArray(new Field[0]));
           Algo algo = Algo.create(this.getClass().getName());
           DataSetBuilder builder = algo.createDataSetBuilder(metas);
           return builder;
       }
       /**
        * Collects rows from dataEntities in order. A bill with entry fields adds one row per entry
        * row, or per subentry row when a subentry is set; a bill with no such rows adds none and
        * is not checked.
        */
       private DataSet buildBillDataSet(String entryEntity, String subEntryEntity, Map<String, String> headMap, Map<String, String> entryMap, Set<Object> invSet, Map<String, String> filedNameMap) {
           List<Field> allFields = getAllFields(headMap, entryMap);
           DataSetBuilder builder = createBuilder(allFields);
           boolean isExist = false;
           String bizTypeName = "";//入库类型名称 和 出库类型名称
           List<Long> bizIdList = new ArrayList<>();
           // Both variables must be present; bizIdList holds the excluded biz type ids parsed from
           // JSON.
           if (this.getOption().getVariables().containsKey(NOTCHECK_OTHERS_BIZTYPE) && this.getOption().getVariables().containsKey(NOTCHECK_OTHERS_BIZTYPENAME)) {
               isExist = true;
               bizTypeName = this.getOption().getVariables().get(NOTCHECK_OTHERS_BIZTYPENAME);
               bizIdList = SerializationUtils.fromJsonStringToList(this.getOption().getVariables().get(NOTCHECK_OTHERS_BIZTYPE), Long.class);
           }
           MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.getEntityKey());
           int n = dataEntities.length;
           for(int i=0; i<n; i++){
               DynamicObject dataEntity = dataEntities[i].getDataEntity();
               if(isExist){
                   DynamicObject bizType = dataEntity.getDynamicObject(bizTypeName);
                   // The bill is skipped when its biz type is set and its primary key is in the
                   // excluded list.
                   if(bizType != null && bizIdList.contains(bizType.getPkValue())){
                       continue;
                   }
               }
               // With no entry fields, the head values fill one row whose entry and subentry seqs
               // stay null.
               if(entryMap.isEmpty()){
                   Object[] rowData = new Object[allFields.size()];
                   rowData[0] = i;
                   headMap.forEach((k, v) -> {
                       setRowData(invSet, dataEntity, rowData, k, v, allFields, dataEntityType, filedNameMap);
                   });
                   builder.append(rowData);
               } else {
                   DynamicObjectCollection col = dataEntity.getDynamicObjectCollection(entryEntity);
                   // getEntryFields returns "" when no subentry was found, so this branch walks
                   // subentry rows only when one was recorded.
                   if(!"".equals(subEntryEntity)){
                       for (DynamicObject entry : col) {
                           DynamicObjectCollection subCol = entry.getDynamicObjectCollection(subEntryEntity);
                           for (DynamicObject subEntry : subCol) {
                               Object[] rowData = new Object[allFields.size()];
                               rowData[0] = i;
                               rowData[1] = entry.get("seq");
                               rowData[2] = subEntry.get("seq");
                               headMap.forEach((k, v) -> {
                                   setRowData(invSet, dataEntity, rowData, k, v, allFields, dataEntityType, filedNameMap);
                               });
                               entryMap.forEach((k, v) -> {
                                   // Entry paths are relative to the entry row, for example
                                   // "subentryentity.track"; removing the subentry prefix gives
                                   // "track", which is read from the subentry row, while paths
                                   // without that prefix are read from the entry row.
                                   String value = v.replace(subEntryEntity+".", "");
                                   if(v.startsWith(subEntryEntity)){
                                       setRowData(invSet, subEntry, rowData, k, value, allFields, dataEntityType, filedNameMap);
                                   } else {
                                       setRowData(invSet, entry, rowData, k, v, allFields, dataEntityType, filedNameMap);
                                   }
                               });
                               builder.append(rowData);
                           }
                       }
                   } else {
                       // Without a subentry, each entry row adds one row with its seq in column 1.
                       for (DynamicObject entry : col) {
                           Object[] rowData = new Object[allFields.size()];
                           rowData[0] = i;
                           rowData[1] = entry.get("seq");
                           headMap.forEach((k, v) -> {
                               setRowData(invSet, dataEntity, rowData, k, v, allFields, dataEntityType, filedNameMap);
                           });
                           entryMap.forEach((k, v) -> {
                               setRowData(invSet, entry, rowData, k, v, allFields, dataEntityType, filedNameMap);
                           });
                           builder.append(rowData);
                       }
                   }
               }
           }
           return builder.build();
       }

    /**
     * Writes the value at path v into the column named k. It returns without writing when the
     * first segment of v is not found by findProperty on the bill's main type, which leaves that
     * cell null and so reports it as unfilled. For example, with v "material.number" it looks up
     * "material" and stores dataEntity.get("material.number").
     */
    private void setRowData(Set<Object> invSet, DynamicObject dataEntity, Object[] rowData, String k, String v, List<Field> allFields, MainEntityType dataEntityType, Map<String, String> filedNameMap) {
        for (int i = 0; i < allFields.size(); i++) {
            Field field = allFields.get(i);
            String name = field.getName();
            if (name.equals(k)) {
                String[] split = v.split("\\.");
                if (split.length == 0) {
                    return;
                }
                String fieldStr = split[0];
                // Returning here also stops the loop, so nothing is written for k.
                if (dataEntityType.findProperty(fieldStr) == null) {
                    return;
                }
                // dataEntity is the head, entry or subentry object passed in, so v must be
                // relative to it.
                rowData[i] = dataEntity.get(v);
                if (GZ009.equals(k)) {
                    invSet.add(dataEntity.get(v));
                }
                if (dataEntityType.findProperty(fieldStr) != null) {
                    // Records the display name of the first segment under dimension k; later rows
                    // overwrite it with the same name, and error messages read it by the dimension
                    // code.
                    filedNameMap.put(k, dataEntityType.findProperty(fieldStr).getDisplayName().getLocaleValue());
                }
            }
        }
    }

    /**
     * Splits a dimension-to-path map into head and entry paths. A path without a dot, or whose
     * first segment is not an EntryProp, stays in headMap whole. For an entry path such as
     * "billentry.subentryentity.track", entryMap gets "subentryentity.track" and the subentry is
     * recorded when "subentryentity" is a SubEntryProp of the entry row type.
     */
    private Map<String, String> getEntryFields(Map<String, String> headMap, Map<String, String> entryMap, Map<String, String> filedMap, DataEntityPropertyCollection properties) {
         String entryEntityName = "";
         String subEntryEntityName = "";
         String entryName = "";
         String subEntryName = "";
         String name = "";
        for (Map.Entry<String, String> entry : filedMap.entrySet()) {
            // Null or empty paths add no column, so their dimension can never be reported missing.
            if(entry == null || StringUtils.isEmpty(entry.getValue())){
                continue;
            }
            int index = entry.getValue().indexOf(".");
            if(index < 0){
                headMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            String substring = entry.getValue().substring(0, index);
            // The names recorded are overwritten by each entry path in turn, so buildBillDataSet
            // reads all entry paths from the last entry seen.
            if(properties.get(substring) instanceof EntryProp){
                entryMap.put(entry.getKey(), entry.getValue().substring(index + 1, entry.getValue().length()));
                entryEntityName = substring;
                entryName = properties.get(substring).getDisplayName().toString();
                name = entry.getValue().substring(index + 1,entry.getValue().length());
                DynamicObjectType propertyType = ((EntryProp)properties.get(substring)).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProp = propertyType.getProperties();
                // The subentry is recorded only when the remainder still has a dot and its first
                // segment is a SubEntryProp; a plain entry field such as "reqtype" leaves it as
                // "".
                if(name.indexOf(".") != -1 && entryProp.get(name.substring(0, name.indexOf("."))) instanceof SubEntryProp){
                    subEntryEntityName = (name.substring(0, name.indexOf(".")));
                    subEntryName = entryProp.get(name.substring(0, name.indexOf("."))).getDisplayName().toString();
                }
            }else {
                // Paths through a head-level reference, such as "org.number", stay in headMap with
                // the full path.
                headMap.put(entry.getKey(), entry.getValue());
            }
        }
        // validate reads all four keys, falling back to default entry and subentry labels when the
        // names are empty.
        Map<String, String> map = new HashMap<>(2);
        map.put("entry", entryEntityName);
        map.put("subentry", subEntryEntityName);
        map.put("entryname", entryName);
        map.put("subentryname", subEntryName);
        return map;
    }
}
