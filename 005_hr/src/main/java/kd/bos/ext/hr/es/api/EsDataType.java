package kd.bos.ext.hr.es.api;

/**
 * Data types of index fields that are not plain values.
 */
public enum EsDataType {
    /** A field holding a list of joined rows, each a list of values. */
    NESTED
}
