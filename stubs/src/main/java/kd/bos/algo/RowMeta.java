// Stand-in for the host platform: the fields of a DataSet's rows.
package kd.bos.algo;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(Field[] fields) {
        fieldNames = new String[fields.length];
        for (int i = 0; i < fields.length; i++) fieldNames[i] = fields[i].getName();
    }

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() { return fieldNames.clone(); }
}
