/*
 * Groups event ids by the table name of their event class. Ids fall back to the single key
 * "ai_event" when the ai_eventclass metadata has no appversion field, or when an event's class has
 * another app version. The metadata check is cached in a static field after the first call.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.v2.fah.constant.AppVersionEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtDataQueryHelper {

	/**ai_eventclass元数据是否含appversion字段*/
	private static Boolean metaUpdated = null;
	
	public static Map<String, List<Long>> groupByBillType(Collection<Long> ids) {
		Map<String, List<Long>> billTypeGroup = new HashMap<>(8);
		// Without the field, every id goes into one "ai_event" group in the given order, and no
		// query is made.
		if (!checkMetaUpdated()) {
			billTypeGroup.put("ai_event", new LinkedList<>(ids));
			return billTypeGroup;
		}
		// Queries run in batches of 2000 ids; ids with no matching event are left out of the
		// result.
		List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(ids), 2000);
		for (List<Long> spIds : splitbatch) {
			DynamicObjectCollection events = QueryServiceHelper.query("ai_event",
					"id, eventclass.number eventclassnum, eventclass.appversion appversion",
					new QFilter[] { new QFilter("id", "in", spIds) });
			for (DynamicObject event : events) {
				long id = event.getLong("id");
				String appVersion = event.getString("appversion");
				String billType = DataModelDaoImpl.getTableName(event.getString("eventclassnum"));
				// Only classes whose appversion equals the NEW_APP code keep their table name;
				// null or other values group under "ai_event".
				if (!String.valueOf(AppVersionEnum.NEW_APP.getCode()).equals(appVersion)) {
					billType = "ai_event";
				}
				billTypeGroup.computeIfAbsent(billType, k-> new LinkedList<Long>()).add(id);
			}
		}
		return billTypeGroup;
	}
	
	private static boolean checkMetaUpdated() {
		// Null means not yet checked; after the first call the stored answer is reused.
		if (null == metaUpdated) {
			MainEntityType aiEventclassType = MetadataServiceHelper.getDataEntityType("ai_eventclass");
			DynamicProperty property = aiEventclassType.getProperty("appversion");
			metaUpdated =  null != property;
		}
		return metaUpdated;
	}
}
