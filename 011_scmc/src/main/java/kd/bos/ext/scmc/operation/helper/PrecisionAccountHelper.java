package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rounds quantities to the precision of their unit.
 */
public class PrecisionAccountHelper {

    /**
     * The value rounded half up to the unit's "precision" digits; unchanged without a unit or value.
     */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal value) {
        if (unit == null || value == null || !unit.getDataEntityType().getProperties().containsKey("precision")) {
            return value;
        }
        return value.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
