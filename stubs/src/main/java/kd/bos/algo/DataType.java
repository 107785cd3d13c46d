// Stand-in for the host platform: the type of a DataSet field.
package kd.bos.algo;

public enum DataType {
    LongType, StringType, IntegerType, BigDecimalType, BooleanType, DateType
}
