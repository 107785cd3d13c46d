// Stand-in for the host platform: metadata ids; an entity type the scenario declares has its number as its id.
package kd.bos.metadata.dao;

import kd.bos.standin.Scenario;

public class MetadataDao {

	/** The metadata id of the entity or form with this number; "" when the scenario does not declare it. */
	public static String getIdByNumber(String number, MetaCategory category) {
		if (number != null && Scenario.section("entities").containsKey(number)) {
			return number;
		}
		return "";
	}

	/** The number of the entity or form with this metadata id; null when the scenario does not declare it. */
	public static String getNumberById(String id) {
		if (id != null && Scenario.section("entities").containsKey(id)) {
			return id;
		}
		return null;
	}
}
