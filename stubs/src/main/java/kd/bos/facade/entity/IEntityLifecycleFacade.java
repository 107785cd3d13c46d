// Stand-in for the host platform: the hook the operation calls with {owner, objs} before it executes.
package kd.bos.facade.entity;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IEntityLifecycleFacade {
    default FacadeResult beforeExecuteOperate(Map<String, Object> parameters) {
        return new FacadeResult();
    }
}
