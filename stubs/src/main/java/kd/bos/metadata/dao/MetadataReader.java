// Stand-in for the host platform: reads stored designs (as MetadataDao does).
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MetadataReader {
    public MetadataReader(boolean cache) {
    }

    public String loadIdByNumber(String number, MetaCategory category) {
        return MetadataDao.getIdByNumber(number, category);
    }

    public Object readMeta(String id, IDataEntityType type, boolean all) {
        return MetadataDao.readMeta(id, MetaCategory.Entity);
    }
}
