package kd.fi.iep.util;

import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;

public class IntellExecuteUtil {

    /**
     * A run stops when its current step was flagged to stop, here or in the cached progress that a
     * user's stop request writes.
     */
    public static boolean isStopExcute(IntellSchemeExecInfo execInfo) {
        if (execInfo == null) {
            return false;
        }
        if (isStopped(execInfo.getExceOperInfo())) {
            return true;
        }
        IntellSchemeExecInfo cached = IntellSchemeExecInfo.getInstance(execInfo.getSchemaId());
        return cached != null && isStopped(cached.getExceOperInfo());
    }

    private static boolean isStopped(IntellExceOperInfo operInfo) {
        return operInfo != null && operInfo.isStopRuning();
    }
}
