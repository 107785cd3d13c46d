package kd.bos.ext.hr.es.me.dao.dto;

import java.util.List;

/**
 * The query of one table's encrypted columns: its "property:column" entries, key column and SQL.
 */
public class EncryptDataFieldAndSqlDto {

    private List<String> fieldsList;

    private String keyAlias;

    private String sql;

    public List<String> getFieldsList() {
        return fieldsList;
    }

    public void setFieldsList(List<String> fieldsList) {
        this.fieldsList = fieldsList;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
