/*
 * Reads a bill form's default bill type from the cache, loading only its id, number and name.
 */
package kd.bos.ext.mmc.business.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型查询帮助类
 */
public class BillTypeQueryHelper {

    private BillTypeQueryHelper() {
    }

    /**
     * 从缓存取单据的默认单据类型
     *
     * @param entityName 单据标识
     * @return 默认单据类型，没有时为 null
     */
    public static DynamicObject getBillTypesCache(String entityName) {
        QFilter filter = new QFilter("billformid", "=", entityName);
        // and() joins the two conditions, so only a type of this bill form that is marked default
        // matches.
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id,number,name",
                new QFilter[] {filter});
    }
}
