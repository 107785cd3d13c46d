/*
 * The event class number is appended as given, so "ABC" gives "fah_e_ABC".
 */
package kd.bos.ext.fi.ai.v2.fah;

/**
 * 外部数据模型（事件类别）的数据表
 */
public class DataModelDaoImpl {

    /** 新模型的外部数据实体：fah_e_ + 事件类别编码 */
    public static String getTableName(String eventClassNumber) {
        return "fah_e_" + eventClassNumber;
    }
}
