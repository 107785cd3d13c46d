/*
 * Holds the serial-number rule's settings as plain fields with getters and setters. Nothing is
 * checked or defaulted, so each field stays null until it is set.
 */
package kd.bos.ext.scmc.paramentity.bizrule;

import java.util.List;
import java.util.Map;

/**
 * The parameter of the serial-number rule: the bill's entry and serial-number subentry, its material,
 * serial-number and auxiliary-property fields, and the field mapping to the serial-number file.
 */
public class SnParameter {

    /**
     * An entry key. In a parameter saved by the rule's editor, this is billentry and snEntryKey is
     * snentry, while material, sn and auxpty each hold the key of a field on those entries.
     */
    private String mainEntryKey;
    private String snEntryKey;
    private String material;
    private String sn;
    private String auxpty;
    /**
     * The mapping rows to the serial-number file, one map per row. In a saved parameter, a row's
     * currentmetadatakey names the bill field with its entry prefix, for example snentry.sn.
     */
    private List<Map<String, Object>> snFields;

    public String getMainEntryKey() {
        return mainEntryKey;
    }

    public void setMainEntryKey(String mainEntryKey) {
        this.mainEntryKey = mainEntryKey;
    }

    public String getSnEntryKey() {
        return snEntryKey;
    }

    public void setSnEntryKey(String snEntryKey) {
        this.snEntryKey = snEntryKey;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(String auxpty) {
        this.auxpty = auxpty;
    }

    public List<Map<String, Object>> getSnFields() {
        return snFields;
    }

    public void setSnFields(List<Map<String, Object>> snFields) {
        this.snFields = snFields;
    }
}
