/*
 * Loads the configuration for custom logic. loadAppid reads a bill's app from its form metadata.
 * loadWorkerBean first finds the group in mpdm_atmocfggp by bill number, then the operation in
 * mpdm_atmocfg by operation code and group id, and builds one MmcServiceBean per entry row. Each
 * lookup requires status C and enable 1. A lookup that finds nothing ends with an empty list.
 */
package kd.bos.ext.mmc.operation.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自定义逻辑配置读取的构建：单据的应用取自其表单元数据，自定义逻辑取自原子操作配置
 * （mpdm_atmocfggp 按单据编码、mpdm_atmocfg 按操作编码，分录每行一个自定义逻辑）
 */
public class MmcServiceDataLoadHandlerBuilder implements IMmcServiceDataLoadHandler {

    /**
     * A single shared instance, handed out by getInstance. The class keeps no fields, so callers
     * on any thread share it.
     */
    private static final MmcServiceDataLoadHandlerBuilder INSTANCE = new MmcServiceDataLoadHandlerBuilder();

    private MmcServiceDataLoadHandlerBuilder() {
    }

    public static IMmcServiceDataLoadHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public String loadAppid(String billid) {
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "bizappid",
                new QFilter[] {new QFilter("number", "=", billid)});
        // Returns null when no form metadata has this number.
        return meta == null ? null : meta.getString("bizappid");
    }

    @Override
    public List<MmcServiceBean> loadWorkerBean(String billid, String opnum) {
        List<MmcServiceBean> beans = new ArrayList<>();
        // Only the id is loaded, because the group is used just to filter the operation lookup.
        DynamicObject group = BusinessDataServiceHelper.loadSingle("mpdm_atmocfggp", "id", new QFilter[] {
            new QFilter("number", "=", billid), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        if (group == null) {
            // An empty list, never null, so callers can loop without a check.
            return beans;
        }
        // Only the entry fields copied into the beans are loaded.
        DynamicObject op = BusinessDataServiceHelper.loadSingle("mpdm_atmocfg",
                "entryentity.atmop,entryentity.period,entryentity.inparam,entryentity.dataentitynum,entryentity.dataentityid",
                new QFilter[] {new QFilter("number", "=", opnum), new QFilter("group", "=", group.get("id")),
                    new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        if (op == null) {
            return beans;
        }
        // The beans keep the order of the entry rows.
        for (DynamicObject row : op.getDynamicObjectCollection("entryentity")) {
            DynamicObject atmop = row.getDynamicObject("atmop");
            MmcServiceBean bean = new MmcServiceBean();
            bean.setNumber(atmop.getString("number"));
            bean.setAppId(atmop.getString("appid"));
            bean.setClassPath(atmop.getString("classpath"));
            bean.setMs(atmop.getBoolean("isms"));
            bean.setPeriod(row.getString("period"));
            bean.setInparam(row.getString("inparam"));
            bean.setDataEntityNum(row.getString("dataentitynum"));
            bean.setDataEntityId(row.getString("dataentityid"));
            List<MmcServiceFieldBean> fields = new ArrayList<>();
            // fields stays empty when the atmop's type has no paramentry property.
            if (atmop.getDataEntityType().getProperties().containsKey("paramentry")) {
                for (DynamicObject field : atmop.getDynamicObjectCollection("paramentry")) {
                    fields.add(new MmcServiceFieldBean(field.getString("fieldkey"), field.getBoolean("ismust")));
                }
            }
            // Always set, so getFields on a loaded bean is never null.
            bean.setFields(fields);
            beans.add(bean);
        }
        return beans;
    }
}
