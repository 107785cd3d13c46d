/*
 * Copies business records into a search index for a named query entity. It resolves the query
 * entity, collects the fields it selects, and loads the underlying records by primary key through
 * the encryption-aware loader. It then builds batch values from them and saves them with type
 * "t_data" to an index named from "hr" and the entity name. One shared instance is handed out
 * through double-checked locking.
 */
package kd.bos.ext.hr.es.me.importdata.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.es.api.EsBatchValue;
import kd.bos.ext.hr.es.api.common.util.EsCommonUtils;
import kd.bos.ext.hr.es.api.storage.EsStorage;
import kd.bos.ext.hr.es.me.common.EncryptionBusinessDataServiceHelper;
import kd.bos.ext.hr.es.me.common.EsStrageBaseHelper;
import kd.bos.ext.hr.es.me.importdata.IEsBatchImportData;
import kd.bos.metadata.entity.QueryEntity;

/**
 * 批量转换数据
 */
public class EsBatchImportData implements IEsBatchImportData {


    /**
     * volatile lets a thread that passes the unlocked null check see only a fully built instance.
     */
    private static volatile EsBatchImportData esBatchImportData = null;

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public static EsBatchImportData getInstance() {
        if (esBatchImportData == null) {
            // 同步
            synchronized (EsBatchImportData.class) {
                // The second check stops two threads that both saw null from each creating an
                // instance.
                if (esBatchImportData == null) {
                    esBatchImportData = new EsBatchImportData();
                }
            }
        }
        return esBatchImportData;
    }


    @Override
    public void batchImportData(String queryEntityName, List<Object> idList) {

        QueryEntity queryEntity = EsStrageBaseHelper.getQueryEntity(queryEntityName);
        if (queryEntity == null) {
            // An unknown name fails before the storage is initialised or any data is loaded.
            throw new KDBizException("QueryEntity[" + queryEntityName + "] not exists");
        }
        EsStorage storage = EsStrageBaseHelper.init();
        List<EsBatchValue> batchValue = buildBatchValue(queryEntity, queryEntityName, idList);
        // When nothing was loaded or built, nothing is written to the index.
        if (batchValue == null || batchValue.isEmpty()) {
            return;
        }
        String indexName = EsCommonUtils.getIndexName("hr", queryEntityName);
        storage.batchSave(indexName, "t_data", batchValue.toArray(new EsBatchValue[batchValue.size()]));
    }

    private List<EsBatchValue> buildBatchValue(QueryEntity queryEntity, String builderEntityName, List<Object> listIds) {

        // 获取当前业务实体下的所有属性
        Set<String> mainPropertys = new HashSet<>();
        Set<String> nestPropertys = new HashSet<>();
        //获取查询实体字段
        EsStrageBaseHelper.parseSelectField(queryEntity, mainPropertys, nestPropertys, Boolean.FALSE);

        // Records are loaded with the type of the entity behind the query entity, not the query
        // entity's own name.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());
        DynamicObject[] mainArray = EncryptionBusinessDataServiceHelper.loadDynamicObjectsByPks(listIds.toArray(new Object[listIds.size()]), dt);
        if (mainArray == null) {
            return null;
        }
        //构建批量数据
        return EsStrageBaseHelper.buildBatchBaseValue(builderEntityName, queryEntity, mainArray, mainPropertys, nestPropertys);
    }

}
