/*
 * Holds one source document reference, as kept in RefundEntryInfo.sourceInfos: a Long key, an
 * entity name string and a set of entry keys. All three start as null and are stored by reference.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.Set;

/**
 * 功能概述：源单信息
 */

public class SourceBillInfo implements Serializable {
    private Long sourcePk;
    private String sourceEntity;
    /**
     * Being a Set, duplicate entry keys collapse to one; the caller's set is stored, not copied.
     */
    private Set<Long> sourceEntryPks;
    
    public Long getSourcePk() {
        return sourcePk;
    }
    
    public void setSourcePk(Long sourcePk) {
        this.sourcePk = sourcePk;
    }
    
    public String getSourceEntity() {
        return sourceEntity;
    }
    
    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }
    
    public Set<Long> getSourceEntryPks() {
        return sourceEntryPks;
    }
    
    public void setSourceEntryPks(Set<Long> sourceEntryPks) {
        this.sourceEntryPks = sourceEntryPks;
    }
}
