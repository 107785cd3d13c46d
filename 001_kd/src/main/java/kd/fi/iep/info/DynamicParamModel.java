package kd.fi.iep.info;

/**
 * Dynamic parameters of a scheme step are stored under names prefixed with the step's unique key.
 */
public class DynamicParamModel {

    /**
     * The prefix of a step's parameter names: app, business entity and operation, e.g.
     * "ap_ap_finapbill_audit_".
     */
    public static String getUniqueKey(String appId, String bussiness, String oper) {
        return appId + "_" + bussiness + "_" + oper + "_";
    }
}
