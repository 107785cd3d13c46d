package kd.bos.ext.fi.botp.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads an org's cash-management initialisation (cas_cashmgtinit): its exchange-rate table and standard
 * currency. An org without one is not initialised, which is a business error.
 */
public class SystemStatusCtrolHelper {

    private static DynamicObject getCashMgtInit(long orgId) {
        DynamicObject init = BusinessDataServiceHelper.loadSingleFromCache("cas_cashmgtinit", "org,standardcurrency,exratetable",
            new QFilter[] {new QFilter("org", "=", orgId)});
        if (init == null) {
            throw new KDBizException(ResManager.loadKDString("组织未完成出纳初始化，请先进行出纳初始化。", "SystemStatusCtrolHelper_0", "fi-cas-common"));
        }
        return init;
    }

    public static DynamicObject getExrateTable(long orgId) {
        return getCashMgtInit(orgId).getDynamicObject("exratetable");
    }

    public static DynamicObject getStandardCurrency(long orgId) {
        return getCashMgtInit(orgId).getDynamicObject("standardcurrency");
    }
}
