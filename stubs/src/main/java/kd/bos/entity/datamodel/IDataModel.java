// Stand-in for the host platform: a form's data model over an entity's DynamicObject (values by field and row, entries, current rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);
    Object getValue(String name, int row);
    void setValue(String name, Object value);
    void setValue(String name, Object value, int row);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntries);
    MainEntityType getDataEntityType();
    IDataEntityProperty getProperty(String name);
    int getEntryRowCount(String entryKey);
    DynamicObjectCollection getEntryEntity(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
    void deleteEntryData(String entryKey);
    int createNewEntryRow(String entryKey);

    void beginInit();
    void endInit();
    int insertEntryRow(String entryKey, int row);
    int[] copyEntryRow(String entryKey, int[] rows, boolean copyLinkEntry);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int[] batchCreateNewEntryRow(String entryKey, int count);
}
