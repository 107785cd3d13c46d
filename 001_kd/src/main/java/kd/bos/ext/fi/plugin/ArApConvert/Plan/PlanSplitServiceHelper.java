package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import kd.bos.ext.fi.plugin.ArApConvert.util.StdConfig;

/**
 * The system switches of plan splitting, kept in the standard configuration.
 */
public class PlanSplitServiceHelper {

    /** Whether detail rows may be split into plan rows by material (the scheme's dimensions). */
    public static boolean allowMaterialSplitPlanEntry() {
        return "true".equals(StdConfig.get("allowMaterialSplitPlanEntry"));
    }

    /** Whether plan rows are split by the core (source) bill. */
    public static boolean isSplitByCoreBill() {
        return "true".equals(StdConfig.get("isSplitByCoreBill"));
    }
}
