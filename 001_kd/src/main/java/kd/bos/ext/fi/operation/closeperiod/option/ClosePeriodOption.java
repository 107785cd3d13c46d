package kd.bos.ext.fi.operation.closeperiod.option;

import kd.bos.dataentity.OperateOption;
import kd.bos.util.StringUtils;

/**
 * The operation options a close or anti-close run reads: "bizapp" (the app whose books are
 * closed), "closeEventId" (the close event the check results are recorded under) and
 * "reachperiod" (the period to close up to).
 */
public class ClosePeriodOption {

    public static final String BIZ_APP = "bizapp";
    public static final String CLOSE_EVENT_ID = "closeEventId";
    public static final String REACH_PERIOD = "reachperiod";

    private ClosePeriodOption() {
    }

    /**
     * The option's app, else the given one (the app of the entity).
     */
    public static String getBizAppNumber(OperateOption option, String defaultAppNumber) {
        String app = option.getVariableValue(BIZ_APP, "");
        return StringUtils.isNotEmpty(app) ? app : defaultAppNumber;
    }

    public static String getCloseEventId(OperateOption option) {
        return option.getVariableValue(CLOSE_EVENT_ID, "");
    }

    /**
     * The period to close up to; 0 when none is given.
     */
    public static long getReachPeriodId(OperateOption option) {
        String reachPeriod = option.getVariableValue(REACH_PERIOD, "");
        return StringUtils.isEmpty(reachPeriod) ? 0L : Long.parseLong(reachPeriod);
    }
}
