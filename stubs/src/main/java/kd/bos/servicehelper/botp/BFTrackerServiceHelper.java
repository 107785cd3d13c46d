// Stand-in for the host platform: the source rows of bills, read from their link entries (<entry>_lk with _lk_sbillid/_lk_stableid/_lk_sid).
package kd.bos.servicehelper.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.standin.DataStore;

public class BFTrackerServiceHelper {
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirt) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (Long id : billIds) {
            DynamicObject bill = DataStore.find(entityNumber, id);
            if (bill == null) {
                continue;
            }
            BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(null, id, null, null));
            addLinks(bill, node);
            nodes.put(id, node);
        }
        return nodes;
    }

    private static void addLinks(DynamicObject d, BFRowLinkUpNode node) {
        for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            String name = p.getName();
            for (DynamicObject row : (DynamicObjectCollection) p.getValue(d)) {
                if (name.endsWith("_lk")) {
                    node.getSources().add(new BFRowLinkUpNode(new BFRowId(null, DataStore.asLong(row.get(name + "_sbillid")),
                            DataStore.asLong(row.get(name + "_stableid")), DataStore.asLong(row.get(name + "_sid")))));
                } else {
                    addLinks(row, node);
                }
            }
        }
    }
}
