package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plan split schemes (arap_plansplitscheme): for which bill entity and org, and which detail field splits
 * into which plan field (entry "entryentity": detailfield, planfield).
 */
public class PlanSplitSchemeServiceHelper {

    public static final String SCHEME_ENTITY = "arap_plansplitscheme";

    /** The enabled schemes of the bill entity. */
    public static DynamicObject[] getMatchSchemes(String billEntity) {
        return BusinessDataServiceHelper.load(SCHEME_ENTITY, "id,number,billentity,org,entryentity.detailfield,entryentity.planfield",
            new QFilter[] {new QFilter("billentity", "=", billEntity), new QFilter("enable", "=", Boolean.TRUE)}, "number");
    }

    /** The bill's org's own scheme, else the first scheme for every org; null when none fits. */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        if (schemes == null) {
            return null;
        }
        DynamicObject common = null;
        for (DynamicObject scheme : schemes) {
            long schemeOrg = scheme.getLong("org.id");
            if (schemeOrg != 0L && schemeOrg == bill.getLong("org.id")) {
                return scheme;
            }
            if (schemeOrg == 0L && common == null) {
                common = scheme;
            }
        }
        return common;
    }

    /** Detail field to plan field, in the scheme's order. */
    public static Map<String, String> getDimensionMapByScheme(DynamicObject scheme) {
        Map<String, String> dimensions = new LinkedHashMap<>(8);
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            dimensions.put(row.getString("detailfield"), row.getString("planfield"));
        }
        return dimensions;
    }
}
