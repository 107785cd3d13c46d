/*
 * Decides, per bill form, which manufacturing strategy configuration applies and caches the result
 * per tenant. getManustrConfigFieldMap reads the tenant's cache entry for the bill: JSON text is
 * parsed back into a map, the DATA_LOADED marker yields an empty map, and a missing value calls
 * getManustrConfig. That method loads the configuration with status C and enable 1 that lists the
 * bill, falls back to the bill's parent form, and reduces the matching entry rows to field maps,
 * domain ids, a demand type and a check-save flag.
 */
package kd.bos.ext.mmc.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManustrConfigCache {
    
    public static final String ENTITY_MANUSTRCONFIG = "bd_manustrconfig";
	public static final String ENTITY_MANUSTRATEGYDIM = "bd_manustrategydim";
	
    /**
     * Keys of the map that getManustrConfig builds and stores as JSON.
     */
    public static final String FILEDMAPLIST = "filedMapList";
    public static final String DOMAINIDS = "domainIds";
    public static final String ALONEDEMANDTYPE = "alonedemandtype";
    public static final String ISCHECKSAVE = "ischecksave";

    private ManustrConfigCache(){}
    
    public static Map<String,Object> getManustrConfigFieldMap(String key){
    	// The cache type embeds the tenant id, so each tenant keeps its own set of bill entries.
    	String type = ManustrConfigCacheMrg.getManustrConfigBilltype();
    	String result = ManustrConfigCacheMrg.getCache(type, key);
    	Map<String, Object> map = new HashMap<>();
    	// Three outcomes: JSON text is parsed into the map, the DATA_LOADED marker means the bill
    	// was already looked up without result so an empty map is returned, and no value at all
    	// triggers a load from the configuration entity.
    	if(StringUtils.isNotBlank(result) && !ManustrConfigCacheMrg.DATA_LOADED.equals(result)) {
                map = (Map<String,Object>)SerializationUtils.fromJsonString(result,Map.class);
    	        return map;
    	}else if(StringUtils.isBlank(result)) {
            map = getManustrConfig(key,type);

            return map;
        }
        return map;
    }
    
    /**
     * billType is the form number that getManustrConfigFieldMap passes as its cache key; type is
     * the tenant's cache type.
     */
    private static Map<String,Object> getManustrConfig(String billType,String type){
        Map<String,Object> map = new HashMap<>(16);
        QFilter qf = new QFilter("status","=","C");
        QFilter qf1 = new QFilter("enable","=","1");
        QFilter qf2 = new QFilter("entryentity.billentity","=",billType);

      List<Map<String,String>> filedMapList = new ArrayList<>(2);
      List<String> billTypes = new ArrayList<>();
        billTypes.add(billType);
      List<Long> domainIds = new ArrayList<>(2);
      Boolean ischecksave = Boolean.valueOf(false);
      String alonedemandtype = "";
      String selectfield = "id,entryentity.ischecksave,entryentity.alonedemandtype,entryentity.domain,entryentity.billentity,entryentity.subentryentity,subentryentity.dimension,subentryentity.field";
      DynamicObject manuStrConfig = BusinessDataServiceHelper
                      .loadSingleFromCache(ManustrConfigCache.ENTITY_MANUSTRCONFIG, selectfield, new QFilter[] { qf, qf1, qf2 });
      // No configuration names this bill, so its parent form is tried; each dead end writes the
      // DATA_LOADED marker, so later calls return an empty map without repeating the lookups.
      if (manuStrConfig == null) {
          // 根据parentid来查找
          // 查出当前单据的bos_formmeta
          String billTypeId = MetadataDao.getIdByNumber(billType, MetaCategory.Form);
          DynamicObject  dynamicObject= BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_formmeta", "parentid");
          if (dynamicObject==null) {
              ManustrConfigCacheMrg.putCache(type, billType, ManustrConfigCacheMrg.DATA_LOADED);
              return map;
          }
          String parentBillTypeId = dynamicObject.getString("parentid_id");
          String parentBillType = MetadataDao.getNumberById(parentBillTypeId);
          if (StringUtils.isBlank(parentBillType)) {
              ManustrConfigCacheMrg.putCache(type, billType, ManustrConfigCacheMrg.DATA_LOADED);
              return map;
          }
          qf2 = new QFilter("entryentity.billentity", "=", parentBillType);
          manuStrConfig = BusinessDataServiceHelper
                  .loadSingleFromCache(ManustrConfigCache.ENTITY_MANUSTRCONFIG, selectfield, new QFilter[] { qf, qf1, qf2 });
          if (manuStrConfig == null) {
              ManustrConfigCacheMrg.putCache(type, billType, ManustrConfigCacheMrg.DATA_LOADED);
              return map;
          }
          // The parent number is accepted alongside the bill itself, so rows for either pass the
          // filter below.
          billTypes.add(parentBillType);
      }
        DynamicObjectCollection entryEntity = manuStrConfig.getDynamicObjectCollection("entryentity");
      for (DynamicObject entryRow:entryEntity) {
          DynamicObject billEntity = entryRow.getDynamicObject("billentity");

         if (billEntity == null) {continue;}
         String billEntityName = billEntity.getPkValue().toString();
        if (!billTypes.contains(billEntityName)) { continue; }
        // Becomes true if any matching row has it set and never goes back to false.
        if (entryRow.getBoolean("ischecksave")) {
            ischecksave = Boolean.TRUE;
        }
        // Overwritten per matching row, so with two matching rows the second row's value is kept;
        // like the domain id below, it is read before the dimension check, so rows later skipped
        // for lacking GZ009 still contribute.
        alonedemandtype = entryRow.getString("alonedemandtype");
    	Long domainId = entryRow.getLong("domain.id");
    	domainIds.add(domainId);
    	
        DynamicObjectCollection subEntryEntity = entryRow.getDynamicObjectCollection("subentryentity");
        // 当前的分录行，不存在 GZ009 维度行。 不符合 跳过该行
        boolean isMatchDim = false;
        Map<String,String> filedMap = new HashMap<>(8);
        
        for (DynamicObject subEntryRow:subEntryEntity) {
            String dimesion = subEntryRow.getString("dimension.number");
            if ("GZ009".equals(dimesion)) {
                isMatchDim = true;
            }
        }
        
        if (!isMatchDim) {
            continue;
        }
        // 遍历子分录，取出维度和单据字段之间的映射关系
        for (DynamicObject subEntryRow:subEntryEntity) {
            String dimesion = subEntryRow.getString("dimension.number");
            filedMap.put(dimesion, subEntryRow.getString("field"));
        }
        filedMapList.add(filedMap);
      }
     // 无配置
     if (filedMapList.isEmpty()) {
         ManustrConfigCacheMrg.putCache(type, billType, ManustrConfigCacheMrg.DATA_LOADED);
     }
     map.put(ManustrConfigCache.FILEDMAPLIST, filedMapList);
     map.put(ManustrConfigCache.DOMAINIDS, domainIds);
     map.put(ManustrConfigCache.ALONEDEMANDTYPE, alonedemandtype);
     map.put(ManustrConfigCache.ISCHECKSAVE, ischecksave);
     // The result is stored as JSON under the bill key with the cache timeout, and
     // getManustrConfigFieldMap parses it on later calls.
     String jsonString = SerializationUtils.toJsonString(map);
     ManustrConfigCacheMrg.putCache(type, billType, jsonString);
     return map;
    }
}
