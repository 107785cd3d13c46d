package kd.bos.ext.scmc.operation.price;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Currency, exchange rate and price-query parameters of the inventory price query.
 */
public class PricingUtils {

    /**
     * The base currency and exchange-rate table of the org's main accounting book, as
     * {baseCurrencyID, exchangeRateTableID}; empty when none is set.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Long> getCurrencyAndExRateTable(long orgId) {
        Map<String, Long> r = (Map<String, Long>) DispatchServiceHelper.invokeBizService("fi", "bd", "AccountBookService",
                "getCurrencyAndExRateTable", orgId);
        return r == null ? Collections.emptyMap() : r;
    }

    /**
     * The values of the object's fields under the keys the mapping names (price-query key to bill field);
     * base data as its pk, empty values left out.
     */
    public static Map<String, Object> getPricingParam(DynamicObject obj, Map<String, String> mapping) {
        Map<String, Object> param = new HashMap<>(mapping.size());
        for (Map.Entry<String, String> e : mapping.entrySet()) {
            Object v = obj.get(e.getValue());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v != null) {
                param.put(e.getKey(), v);
            }
        }
        return param;
    }

    /**
     * The factor that turns an amount in one currency into another by the table's rate on the date: the rate of a
     * direct quote, the inverse of an indirect one; 1 without a rate.
     */
    public static BigDecimal getExRate(long exRateTableId, long srcCurrencyId, long targetCurrencyId, Date date) {
        Map<String, Object> rate = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, targetCurrencyId, exRateTableId, date);
        if (rate == null) {
            return BigDecimal.ONE;
        }
        BigDecimal exchangeRate = (BigDecimal) rate.get("exchangeRate");
        return (Boolean) rate.get("quoteType") ? BigDecimal.ONE.divide(exchangeRate, 10, RoundingMode.HALF_UP) : exchangeRate;
    }
}
