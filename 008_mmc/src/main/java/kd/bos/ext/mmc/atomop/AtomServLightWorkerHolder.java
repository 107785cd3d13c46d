/*
 * Creates operation plugin instances from class names for the handlers. The single holder is built
 * eagerly in a static block and returned by getInstance. get goes through findInstance on every
 * call rather than caching, and checks that the created object implements IOperationServicePlugIn.
 * It then gives the plugin a context whose OperateOption is later filled by setInparam.
 */
package kd.bos.ext.mmc.atomop;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 动态加载原子操作服务工作者类
 *
 */
public class AtomServLightWorkerHolder implements IAtomServLightWorkerHolder {
    private static final String KEY_CLASSNAME = "AtomServLightWorkerHolder";

    private static AtomServLightWorkerHolder atomServLightWorkerHolder;

    static {
        atomServLightWorkerHolder = new AtomServLightWorkerHolder();
    }

    private AtomServLightWorkerHolder() {
    }

    public static AtomServLightWorkerHolder getInstance() {
        return atomServLightWorkerHolder;
    }

    /**
     * 创建指定插件类的实例
     *
     * @param classPath classPath
     * @return op插件
     */
    private IOperationServicePlugIn findInstance(String classPath) {
        Object plugin;
        try {
            plugin = TypesContainer.createInstance(classPath);
        } catch (Exception e) {
            // Class loading or construction failures surface as a KDException whose message is the
            // cause's toString.
            throw new KDException(e, new ErrorCode(KEY_CLASSNAME, e.toString()));
        }
        // A loaded class that is not an operation plugin is rejected with a localized message
        // naming classPath.
        if (!(plugin instanceof IOperationServicePlugIn)) {
            String msg = String.format(ResManager.loadKDString("实例：“%1$s”为非合法操作插件类，请继承抽象操作服务类。", "AtomServLightWorkerHolder_0", "bos-ext-mmc"), classPath);
            throw new KDException(new ErrorCode(KEY_CLASSNAME, msg), msg);
        }
        return (IOperationServicePlugIn) plugin;
    }

    @Override
    public IOperationServicePlugIn get(String classPath) {
        IOperationServicePlugIn plugin = this.findInstance(classPath);
        // The first two context arguments are null; only the OperateOption is supplied, and it
        // holds the variables that setInparam writes.
        plugin.setContext(null, null, OperateOption.create());
        return plugin;
    }

}
