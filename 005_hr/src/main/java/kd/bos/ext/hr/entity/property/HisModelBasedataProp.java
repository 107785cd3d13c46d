/*
 * Adds four list settings of a history-model base data field to BasedataProp, each kept as a
 * string. Each setter stores its value and each getter returns it, with no parsing or check, so a
 * setting never set stays null.
 */
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

/**
 * The property of a history-model base data field: the field's list settings at runtime.
 */
public class HisModelBasedataProp extends BasedataProp {

    /**
     * A fixed serialVersionUID keeps serialized properties readable as long as the fields do not
     * change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String selData;

    private String listFilterType;

    private String effDateFieldType;

    private String hisFuzzyConfig;

    public String getSelData() {
        return selData;
    }

    public void setSelData(String selData) {
        this.selData = selData;
    }

    public String getListFilterType() {
        return listFilterType;
    }

    public void setListFilterType(String listFilterType) {
        this.listFilterType = listFilterType;
    }

    public String getEffDateFieldType() {
        return effDateFieldType;
    }

    public void setEffDateFieldType(String effDateFieldType) {
        this.effDateFieldType = effDateFieldType;
    }

    public String getHisFuzzyConfig() {
        return hisFuzzyConfig;
    }

    public void setHisFuzzyConfig(String hisFuzzyConfig) {
        this.hisFuzzyConfig = hisFuzzyConfig;
    }
}
