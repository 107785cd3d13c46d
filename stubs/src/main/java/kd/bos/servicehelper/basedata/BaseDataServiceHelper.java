// Stand-in for the host platform: base-data visibility by org: an org sees the records it created and those of the orgs the scenario lets it use.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Scenario;

/**
 * "baseDataUse": {"<orgId>": [other org ids whose base data it may use]}; without an entry an org
 * sees only what it created.
 */
public class BaseDataServiceHelper {

    /**
     * "exchangeRates": {"<src>-><dest>": {"quoteType": bool, "exchangeRate": n}} (a key "<src>-><dest>@<table>"
     * wins for that table); none gives null.
     */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long destCurrencyId, Long exRateTableId, Date date) {
        JSONObject rates = Scenario.section("exchangeRates");
        JSONObject rate = rates.getJSONObject(srcCurrencyId + "->" + destCurrencyId + "@" + exRateTableId);
        if (rate == null) {
            rate = rates.getJSONObject(srcCurrencyId + "->" + destCurrencyId);
        }
        if (rate == null) {
            return null;
        }
        Map<String, Object> out = new HashMap<>(rate);
        if (rate.get("exchangeRate") != null) {
            out.put("exchangeRate", rate.getBigDecimal("exchangeRate"));
        }
        return out;
    }

    /** The stored unit conversion (bd_measureunitconv: material, measureunit, desmuid, numerator, denominator); none gives null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (!DataStore.hasType("bd_measureunitconv")) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", materialId).and("measureunit", "=", srcUnitId).and("desmuid", "=", desUnitId);
        List<DynamicObject> found = DataStore.find("bd_measureunitconv", new QFilter[] {filter}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The records of an entity an org may look up in a list: as getBaseDataFilter. */
    public static QFilter getLookUpListFilter(String entityName, Long orgId, String viewType) {
        return getBaseDataFilter(entityName, orgId);
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        JSONArray shared = Scenario.section("baseDataUse").getJSONArray(String.valueOf(orgId));
        for (int i = 0; shared != null && i < shared.size(); i++) {
            orgs.add(shared.getLong(i));
        }
        return new QFilter("createorg.id", "in", orgs);
    }
}
