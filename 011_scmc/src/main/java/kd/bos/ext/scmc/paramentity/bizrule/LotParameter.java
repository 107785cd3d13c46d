package kd.bos.ext.scmc.paramentity.bizrule;

import java.util.List;
import java.util.Map;

/**
 * The parameter of the save-lot rule: the bill's entry, the field mappings to the lot file and of the
 * moved fields, and whether the second unit is used.
 */
public class LotParameter {

    private String mainEntryKey;
    private List<Map<String, Object>> mainFields;
    private List<Map<String, Object>> moveFields;
    private boolean second;

    public String getMainEntryKey() {
        return mainEntryKey;
    }

    public void setMainEntryKey(String mainEntryKey) {
        this.mainEntryKey = mainEntryKey;
    }

    public List<Map<String, Object>> getMainFields() {
        return mainFields;
    }

    public void setMainFields(List<Map<String, Object>> mainFields) {
        this.mainFields = mainFields;
    }

    public List<Map<String, Object>> getMoveFields() {
        return moveFields;
    }

    public void setMoveFields(List<Map<String, Object>> moveFields) {
        this.moveFields = moveFields;
    }

    public boolean isSecond() {
        return second;
    }

    public void setSecond(boolean second) {
        this.second = second;
    }
}
