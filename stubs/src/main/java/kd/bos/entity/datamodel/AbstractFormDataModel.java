// Stand-in for the host platform: the data model's work: values by field and row (unset boolean fields read FALSE, absent properties give null), references set by id, entry rows, propertyChanged on a change.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.ICollectionProperty;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;

public abstract class AbstractFormDataModel implements IDataModel {
    protected MainEntityType type;
    protected DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener = e -> { };

    protected AbstractFormDataModel(MainEntityType type, DynamicObject dataEntity) {
        this.type = type;
        this.dataEntity = dataEntity;
    }

    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) { this.changeListener = changeListener; }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type == null ? null : type.findProperty(name);
    }

    /** The entry holding the property, or null for a header field. */
    private static String entryOf(IDataEntityProperty p) {
        IDataEntityType parent = p == null ? null : p.getParent();
        return parent instanceof IEntryType ? parent.getName() : null;
    }

    /** The data entity (header or entry row) that holds the field at the row. */
    private DynamicObject ownerOf(String name, int row) {
        String entry = entryOf(getProperty(name.endsWith("_id") ? name.substring(0, name.length() - 3) : name));
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int rowOf(String name) {
        String entry = entryOf(getProperty(name));
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    private static boolean isBoolean(IDataEntityProperty p) {
        return p != null && (p.getPropertyType() == Boolean.class || p.getPropertyType() == boolean.class);
    }

    @Override
    public Object getValue(String name) { return getValue(name, rowOf(name)); }

    @Override
    public Object getValue(String name, int row) {
        IDataEntityProperty p = getProperty(name);
        DynamicObject owner = ownerOf(name, row);
        if (owner == null || (p == null && !name.endsWith("_id"))) {
            return null;
        }
        Object v = owner.get(name);
        return v == null && isBoolean(p) ? Boolean.FALSE : v;
    }

    @Override
    public void setValue(String name, Object value) { setValue(name, value, rowOf(name)); }

    @Override
    public void setValue(String name, Object value, int row) {
        IDataEntityProperty p = getProperty(name);
        DynamicObject owner = ownerOf(name, row);
        if (owner == null || p == null) {
            return;
        }
        Object old = getValue(name, row);
        setRowValue(owner, p, value);
        Object now = getValue(name, row);
        // A reference counts as changed only when it points at another object.
        boolean changed = old instanceof DynamicObject || now instanceof DynamicObject ? !DataStore.sameKey(old, now) : !Objects.equals(old, now);
        if (!initializing && changed) {
            changeListener.accept(new PropertyChangedArgs(p, new ChangeData[] { new ChangeData(row, owner, old, now) }));
        }
    }

    /** Sets a value; a reference given by its id gets the referenced entity, or keeps the id alone when none is stored. */
    public static void setRowValue(DynamicObject owner, IDataEntityProperty p, Object value) {
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, ((DynamicComplexProperty) p).getBaseEntityId());
            if (ref != null) {
                owner.set(p.getName(), ref);
            } else {
                owner.set(p.getName() + "_id", value);
            }
            return;
        }
        owner.set(p.getName(), value);
    }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    /**
     * The includeEntries flag is ignored in this stub, and the one held data entity comes back as
     * it is; in the platform, passing true asks for the entry rows to be loaded with the header.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) { return dataEntity; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity == null ? null : dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) { return currentRows.getOrDefault(entryKey, 0); }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    @Override
    public void deleteEntryData(String entryKey) { getEntryEntity(entryKey).clear(); }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }


    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] created = new int[count];
        for (int i = 0; i < count; i++) created[i] = createNewEntryRow(entryKey);
        return created;
    }

    /** Adds one entry row per row of the setter, with its values. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[vs.getCount()];
        for (int i = 0; i < vs.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, Object> e : vs.getRow(i).entrySet()) {
                IDataEntityProperty p = getProperty(e.getKey());
                if (p != null) setRowValue(row, p, e.getValue());
            }
            created[i] = rows.size() - 1;
        }
        return created;
    }

    private boolean initializing;

    /** Until endInit, values set fire no propertyChanged. */
    @Override
    public void beginInit() { initializing = true; }

    @Override
    public void endInit() { initializing = false; }


    /** A new row at the index (appended past the end); its index. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row < 0 || row >= rows.size()) {
            return createNewEntryRow(entryKey);
        }
        DynamicObject created = new DynamicObject(rows.getDynamicObjectType());
        created.setParent(rows.getParent());
        rows.add(row, created);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) rows.get(i).set("seq", i + 1);
        }
        return row;
    }

    /** Appends copies of the rows (their field values, and their link rows when asked); the new indexes. */
    @Override
    public int[] copyEntryRow(String entryKey, int[] rowIndexes, boolean copyLinkEntry) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[rowIndexes.length];
        for (int i = 0; i < rowIndexes.length; i++) {
            DynamicObject src = rows.get(rowIndexes[i]);
            DynamicObject copy = rows.addNew();
            for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
                String name = p.getName();
                if ("id".equals(name) || "seq".equals(name)) {
                    continue;
                }
                if (p instanceof ICollectionProperty) {
                    if (copyLinkEntry && name.endsWith("_lk")) {
                        for (DynamicObject lk : src.getDynamicObjectCollection(name)) {
                            DynamicObject to = copy.getDynamicObjectCollection(name).addNew();
                            for (IDataEntityProperty lp : lk.getDataEntityType().getProperties()) {
                                if (!"id".equals(lp.getName())) to.set(lp.getName(), lk.get(lp.getName()));
                            }
                        }
                    }
                    continue;
                }
                copy.set(name, src.get(name));
            }
            created[i] = rows.size() - 1;
        }
        return created;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows != null && row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

}
