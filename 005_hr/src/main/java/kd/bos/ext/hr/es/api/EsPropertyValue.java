package kd.bos.ext.hr.es.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of an index document: a plain value, or a nested value whose rows are in nests.
 */
public class EsPropertyValue {

    public final List<List<EsPropertyValue>> nests = new ArrayList<>();

    private final String name;

    private final EsDataType dataType;

    private final Object value;

    public EsPropertyValue(String name, Object value) {
        this(name, null, value);
    }

    public EsPropertyValue(String name, EsDataType dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
