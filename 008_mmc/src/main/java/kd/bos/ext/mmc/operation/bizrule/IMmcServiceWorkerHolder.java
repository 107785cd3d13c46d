/*
 * Declares a source of local operation plug-in instances, looked up by class path.
 */
package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.entity.plugin.IOperationServicePlugIn;

/**
 * 本地服务工作者：按类路径给出操作插件实例
 */
public interface IMmcServiceWorkerHolder {

    IOperationServicePlugIn get(String classPath);
}
