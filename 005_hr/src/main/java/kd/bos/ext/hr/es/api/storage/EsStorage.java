package kd.bos.ext.hr.es.api.storage;

import java.util.List;

import kd.bos.ext.hr.es.api.EsBatchValue;

/**
 * The search-index storage: documents saved, deleted by id or by query, per index and type.
 */
public interface EsStorage {

    void batchSave(String indexName, String type, EsBatchValue[] values);

    void delete(String indexName, String type, String id);

    void deleteByQuery(String indexName, String type, List<EsFilterField> filters);
}
