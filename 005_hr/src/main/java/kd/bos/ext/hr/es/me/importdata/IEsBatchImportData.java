package kd.bos.ext.hr.es.me.importdata;

import java.util.List;

/**
 * Imports the rows of a query entity into the search index.
 */
public interface IEsBatchImportData {

    void batchImportData(String queryEntityName, List<Object> idList);
}
