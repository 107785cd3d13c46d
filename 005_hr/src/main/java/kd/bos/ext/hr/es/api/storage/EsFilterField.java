package kd.bos.ext.hr.es.api.storage;

/**
 * One condition of a query on the index: field, operator ("=", "in") and values. The path names
 * the nested field that holds the field, null for a top-level field.
 */
public class EsFilterField {

    private final String path;

    private final String field;

    private final String operator;

    private final Object[] values;

    public EsFilterField(String path, String field, String operator, Object[] values) {
        this.path = path;
        this.field = field;
        this.operator = operator;
        this.values = values;
    }

    public String getPath() {
        return path;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public Object[] getValues() {
        return values;
    }
}
