// Stand-in for the host platform: base-data visibility by org: an org sees the records it created and those of the orgs the scenario lets it use.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Scenario;

/**
 * "baseDataUse": {"<orgId>": [other org ids whose base data it may use]}; without an entry an org
 * sees only what it created.
 */
public class BaseDataServiceHelper {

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
