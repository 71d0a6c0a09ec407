// Stand-in for the kd.bos platform: type of a data set field.
package kd.bos.algo;

public enum DataType {
    StringType,
    LongType,
    IntegerType,
    BigDecimalType,
    BooleanType,
    DateType,
    TimestampType,
    AnyType
}
