package kd.fi.iep.task;

import java.util.Date;

import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * What one run of a scheme step carries: the scheme's progress (with the step in it), when and how
 * the run started, its summary log and the trace id of the request that started it.
 */
public class IntellExecuteContext {

    private final IntellSchemeExecInfo schemeExecInfo;
    private final Date execstartdate;
    private final long sumLogId;
    private final ExecuteType type;
    private final String traceId;

    public IntellExecuteContext(IntellSchemeExecInfo schemeExecInfo, Date execstartdate, long sumLogId,
            ExecuteType type, String traceId) {
        this.schemeExecInfo = schemeExecInfo;
        this.execstartdate = execstartdate;
        this.sumLogId = sumLogId;
        this.type = type;
        this.traceId = traceId;
    }

    public IntellSchemeExecInfo getSchemeExecInfo() {
        return schemeExecInfo;
    }

    public Date getExecstartdate() {
        return execstartdate;
    }

    public long getSumLogId() {
        return sumLogId;
    }

    public ExecuteType getType() {
        return type;
    }

    public String getTraceId() {
        return traceId;
    }
}
