package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Unit conversion of a material's quantities.
 */
public class BillUnitHelper {

    /**
     * The rate that turns a quantity in fromUnit into toUnit for the material (master id): 1 for the same
     * unit, else numerator / denominator of its stored unit conversion (the material's own row before the
     * general one). Rates are kept in the cache under "material_from_to".
     */
    public static BigDecimal getUnitRateConv(Long materialMasterId, Long fromUnit, Long toUnit, Map<String, String> cache) {
        if (fromUnit == null || fromUnit.equals(toUnit)) {
            return BigDecimal.ONE;
        }
        String key = materialMasterId + "_" + fromUnit + "_" + toUnit;
        String cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            return new BigDecimal(cached);
        }
        BigDecimal rate = rate(materialMasterId, fromUnit, toUnit);
        if (rate == null) {
            rate = rate(0L, fromUnit, toUnit);
        }
        if (rate == null) {
            throw new KDBizException(ResManager.loadKDString("未找到计量单位换算关系。", "BillUnitHelper_0", "bos-ext-scmc"));
        }
        if (cache != null) {
            cache.put(key, rate.toPlainString());
        }
        return rate;
    }

    private static BigDecimal rate(Long materialId, Long fromUnit, Long toUnit) {
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, fromUnit, toUnit);
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
