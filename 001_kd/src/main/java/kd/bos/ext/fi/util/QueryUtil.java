package kd.bos.ext.fi.util;

import java.math.BigDecimal;

import kd.bos.ext.fi.plugin.ArApConvert.InitConvertHelper;

/**
 * Queries the conversion plug-ins share.
 */
public class QueryUtil {

    /** The rate that turns a quantity of the material in one unit into the other unit (1 when none is set). */
    public BigDecimal getConvertRate(Long materialId, Long fromUnitId, Long toUnitId) {
        return InitConvertHelper.getUnitRateConv(materialId, fromUnitId, toUnitId);
    }
}
