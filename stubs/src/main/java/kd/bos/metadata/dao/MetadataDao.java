// Stand-in for the host platform: metadata ids; an entity type the scenario knows has its number as its id.
package kd.bos.metadata.dao;

import kd.bos.standin.Designs;

import kd.bos.standin.DataStore;

public class MetadataDao {

	/** The metadata id of the entity or form with this number; "" when the scenario does not know it. */
	public static String getIdByNumber(String number, MetaCategory category) {
		if (number != null && DataStore.hasType(number)) {
			return number;
		}
		return "";
	}

	/** The number of the entity or form with this metadata id; null when the scenario does not know it. */
	public static String getNumberById(String id) {
		if (id != null && DataStore.hasType(id)) {
			return id;
		}
		return null;
	}

	/** The design of the entity with this id (an EntityMetadata), or of its form for MetaCategory.Form. */
	public static Object readMeta(String id, MetaCategory category) {
		return category == MetaCategory.Form ? Designs.formMetadata(id) : Designs.entityMetadata(id);
	}

	public static Object readRuntimeMeta(String id, MetaCategory category) {
		return readMeta(id, category);
	}

	/** The master (the form an extension extends) of a metadata id: the form itself here. */
	public static String getMasterId(String id) {
		return id;
	}

	/** The number of the entity with this metadata id; null when the scenario does not know it. */
	public static String getEntityNumberById(String id) {
		return getNumberById(id);
	}
}
