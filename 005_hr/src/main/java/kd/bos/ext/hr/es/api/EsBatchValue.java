package kd.bos.ext.hr.es.api;

/**
 * One index document: its id and its field values.
 */
public class EsBatchValue {

    private final Object id;

    private final EsPropertyValue[] values;

    public EsBatchValue(Object id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
