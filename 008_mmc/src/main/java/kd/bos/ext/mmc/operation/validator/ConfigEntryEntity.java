/*
 * A mutable holder of a domain id and a set of field names. Both are null until set.
 */
package kd.bos.ext.mmc.operation.validator;

import java.util.Set;

/**
 * 制造策略维度配置的一组字段及其领域
 */
public class ConfigEntryEntity {

    private Long domain;

    private Set<String> fields;

    public Long getDomain() {
        return domain;
    }

    public void setDomain(Long domain) {
        this.domain = domain;
    }

    public Set<String> getFields() {
        return fields;
    }

    public void setFields(Set<String> fields) {
        this.fields = fields;
    }
}
