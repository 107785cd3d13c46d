/*
 * Declares cached reads of business data by one id, by a set of ids, or by filters. The
 * implementation names the entity and the properties to read.
 */
package kd.bos.ext.mmc.business.query;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 业务数据缓存读取接口：实体由 getKeyEntityID 给出，读取的属性由 getSelectProperties 给出
 */
public interface IMmcBizQuery {

    Map<Object, DynamicObject> getDataCacheBySet(Set<Object> idSet);

    DynamicObject getDataCacheByID(Object id);

    DynamicObject getSingleDataCacheByQFilter(QFilter[] filters);

    String getKeyEntityID();

    String getSelectProperties();
}
