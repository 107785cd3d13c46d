// Stand-in for the host platform: metadata ids; an entity type the scenario knows has its number as its id.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.Entity;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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

	/** The design of an entity the scenario knows: its fields and entries (with their fields) as items; null when unknown. */
	public static Object readMeta(String id, MetaCategory category) {
		MainEntityType type = DataStore.type(id);
		if (type == null) {
			return null;
		}
		EntityMetadata meta = new EntityMetadata();
		meta.setId(id);
		meta.setKey(type.getName());
		meta.setName(type.getDisplayName());
		meta.getRootEntity().setId(id);
		meta.getRootEntity().setKey(type.getName());
		meta.getRootEntity().setName(type.getDisplayName());
		addItems(meta.getRootEntity(), type);
		return meta;
	}

	private static void addItems(Entity<?> entity, DynamicObjectType type) {
		for (IDataEntityProperty p : type.getProperties()) {
			if ("id".equals(p.getName()) || "seq".equals(p.getName())) {
				continue;
			}
			EntityItem<?> item;
			if (p instanceof DynamicCollectionProperty) {
				EntryEntity entry = p instanceof SubEntryProp ? new SubEntryEntity() : new EntryEntity();
				addItems(entry, ((DynamicCollectionProperty) p).getItemType());
				item = entry;
			} else {
				item = new EntityItem<Object>();
			}
			item.setId(entity.getId() + "." + p.getName());
			item.setKey(p.getName());
			item.setName(p.getDisplayName());
			entity.getItems().add(item);
		}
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
