/*
 * Declares how the atomic-operation plug-ins for a registered group (bill) and operation code are
 * created.
 */
package kd.bos.ext.mmc.atomop;

import java.util.List;

import kd.bos.entity.plugin.IOperationServicePlugIn;

/**
 * 原子操作服务调用接口：按注册的组（单据）与操作编码创建其原子操作插件
 */
public interface IAtomServLightHandler {

    List<IOperationServicePlugIn> createWorker(String billid, String opnum);
}
