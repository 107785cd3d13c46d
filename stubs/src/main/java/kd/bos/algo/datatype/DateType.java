// Stand-in for the host platform: a DataSet column's data type.
package kd.bos.algo.datatype;

public class DateType {
    public static final DateType IntegerType = new DateType("Integer");
    public static final DateType StringType = new DateType("String");

    private final String name;

    private DateType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
