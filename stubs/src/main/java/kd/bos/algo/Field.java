// Stand-in for the host platform: a DataSet column (name, type, nullable).
package kd.bos.algo;

import kd.bos.algo.datatype.DateType;

public class Field {
    private final String name;

    public Field(String name, DateType type, boolean nullable) {
        this.name = name;
    }

    public Field(String name, DataType type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
