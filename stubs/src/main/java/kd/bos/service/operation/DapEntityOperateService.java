// Stand-in for the host platform: the operation service of voucher operations; a run may report its progress under a key.
package kd.bos.service.operation;

public class DapEntityOperateService extends EntityOperateService {

    /** The key the run's progress is kept under; none here. */
    public String getGenerateProcessKey() {
        return null;
    }
}
