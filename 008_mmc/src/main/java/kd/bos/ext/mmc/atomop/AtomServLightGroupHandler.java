/*
 * Resolves a business interface number and an operation number to a list of operation plugins
 * ready to run. create first finds the enabled group record with status C whose number equals
 * billid. It then finds the enabled operation config with status C, number opnum and that group,
 * and passes the config's entry rows to activate. activate builds one plugin per row through the
 * shared worker holder and applies that row's input parameters. A missing record yields an empty
 * list rather than an error.
 */
package kd.bos.ext.mmc.atomop;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 原子操作服务-扩展版
 * 用于支持原子操作的组级调用
 */
public class AtomServLightGroupHandler extends AtomServLightAbstractHandler {
    private static final Log logger = LogFactory.getLog(AtomServLightGroupHandler.class);

    /**
     * 获取原子操作服务器列表
     *
     * @param billid businessinterface
     * @param opnum  operation
     * @return list of opplugin
     */
    @Override
    protected List<IOperationServicePlugIn> create(String billid, String opnum) {
        // Null arguments yield an empty list without any query.
        if (null == billid || null == opnum) {
            return new ArrayList<>();
        }
        QFilter[] q = new QFilter[3];
        q[0] = new QFilter("number", "=", billid);
        q[1] = new QFilter("status", "=", "C");
        q[2] = new QFilter("enable", "=", "1");
        // 取注册实例
        DynamicObject amgp = BusinessDataServiceHelper.loadSingle("mpdm_atmocfggp", "id", q);
        if (null == amgp) {
            logger.info("mmc_box_ext.create: not find register info mpdm_atmocfggp , params: billid = " + billid + ",opnum=" + opnum);
            return new ArrayList<>();
        }
        // 取启用的原子操作配置
        q = new QFilter[4];
        q[0] = new QFilter("number", "=", opnum);
        q[1] = new QFilter("group", "=", amgp.get("id"));
        q[2] = new QFilter("status", "=", "C");
        q[3] = new QFilter("enable", "=", "1");
        DynamicObject op = BusinessDataServiceHelper.loadSingle("mpdm_atmocfg", "number,name,entryentity,entryentity.atmop,entryentity.inparam", q);
        if (null != op) {
            DynamicObjectCollection entry = op.getDynamicObjectCollection("entryentity");
            // Plugins come back in the order of the config's entry rows.
            return this.activate(entry);
        } else {
            logger.info("mmc_box_ext.create: not find mpdm_atmocfg, params: billid = " + billid + ",opnum=" + opnum);
            return new ArrayList<>();
        }
    }

    private List<IOperationServicePlugIn> activate(DynamicObjectCollection atmops) {
        List<IOperationServicePlugIn> plugins = new ArrayList<>();
        for (DynamicObject atmop : atmops) {
            // Each row must reference an atmop record whose classpath names the plugin class. A
            // row without one throws here, and createWorker logs and wraps that failure.
            String pass = ((DynamicObject) atmop.get("atmop")).getString("classpath");
            String inparam = (String) atmop.get("inparam");
            IAtomServLightWorkerHolder holder = AtomServLightWorkerHolder.getInstance();
            IOperationServicePlugIn plugin = holder.get(pass);
            if (null != plugin) {
                // Parameters are applied before the plugin is added, so one bad inparam fails the
                // whole create call.
                this.setInparam(inparam, plugin);
                plugins.add(plugin);
            }
        }
        return plugins;
    }

}
