/*
 * Declares running one custom logic at a given execution period, and receiving the operation
 * result to fill.
 */
package kd.bos.ext.mmc.operation.bizrule;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 服务触发器：在所配置的时机执行一个自定义逻辑
 */
public interface IMmcServiceTrigger {

    void trigger(MmcServiceExecutePeriod period, Object args);

    void initOpResult(OperationResult result);
}
