// Stand-in for the host platform: the operation log; each entry written is journaled.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addBatchLog(List<AppLogInfo> logs);
}
