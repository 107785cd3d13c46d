/*
 * Declares a source of operation plug-in instances, looked up by class path.
 */
package kd.bos.ext.mmc.atomop;

import kd.bos.entity.plugin.IOperationServicePlugIn;

/**
 * 原子操作服务工作者：按类路径给出操作插件实例
 */
public interface IAtomServLightWorkerHolder {

    IOperationServicePlugIn get(String classPath);
}
