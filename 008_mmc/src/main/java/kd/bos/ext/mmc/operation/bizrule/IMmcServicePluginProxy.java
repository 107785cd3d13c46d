package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.entity.plugin.IOperationServicePlugIn;

/**
 * 检查插件代理：在其它应用里执行的操作插件
 */
public interface IMmcServicePluginProxy extends IOperationServicePlugIn {
}
