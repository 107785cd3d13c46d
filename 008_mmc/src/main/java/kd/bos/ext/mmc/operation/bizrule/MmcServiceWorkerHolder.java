/*
 * A singleton that creates operation plugins from a class path through TypesContainer and checks
 * that each result implements IOperationServicePlugIn. It returns each plugin with an empty
 * context. Every get call builds a new instance, and the holder keeps none of them.
 */
package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
* @Description 传统本地服务
 */
public class MmcServiceWorkerHolder implements IMmcServiceWorkerHolder {
    // 错误码使用的类名
    private static final String KEY_CLASSNAME = MmcServiceWorkerHolder.class.getSimpleName();
    private static MmcServiceWorkerHolder atomServLightWorkerHolder = new MmcServiceWorkerHolder();

    private MmcServiceWorkerHolder() {}

    public static MmcServiceWorkerHolder getInstance() {
        return atomServLightWorkerHolder;
    }

    private IOperationServicePlugIn findInstance(String classPath) {
        Object plugin;
        try {
            plugin = TypesContainer.createInstance(classPath);
        } catch (Exception e) {
            // Any creation failure is wrapped in KDException, with an error code made from this
            // class's simple name and the text of the original exception.
            throw new KDException(e, new ErrorCode(KEY_CLASSNAME, e.toString()), new Object[0]);
        }

        // A class that loads but does not implement IOperationServicePlugIn is rejected with a
        // localized message naming the class path.
        if (!(plugin instanceof IOperationServicePlugIn)) {
            String msg = String.format(ResManager.loadKDString("实例：“%1$s”。非合法操作插件类，请继承抽象操作服务类。",
                "MmcServiceWorkerHolder_0", "bos-ext-mmc", new Object[0]), new Object[] {classPath});
            throw new KDException(new ErrorCode(KEY_CLASSNAME, msg), new Object[] {msg});
        }
        return (IOperationServicePlugIn)plugin;
    }

    public IOperationServicePlugIn get(String classPath) {
        IOperationServicePlugIn plugin = this.findInstance(classPath);
        // Each instance starts with no entity type, no metadata and a fresh option;
        // MmcServiceTrigger replaces this context right after get returns.
        plugin.setContext(null, null, OperateOption.create());
        return plugin;
    }
}
