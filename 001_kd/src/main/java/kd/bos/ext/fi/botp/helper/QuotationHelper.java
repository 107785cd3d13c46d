/*
 * Converts amounts between currencies and looks up exchange rates together with their quotation
 * type: "0" is direct and multiplies, "1" is indirect and divides. callToCurrency is static and
 * needs no instance. getExchangeRateMap caches results per instance by currencies, rate table and
 * day, so reusing one instance avoids repeated service lookups.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 汇率帮助类
 *
 */
public class QuotationHelper {
    /**
     * 间接汇率
     */
    public static final String INDIRECT_PARITY = "1";

    /**
     * 直接汇率
     */
    public static final String DIRECT_PARITY = "0";

    /**
     * 默认精度
     */
    public static final int DF_ROUND = 10;

    /**
     * Key format is src_dest_table_yyyy-MM-dd; entries are never removed for the life of the
     * instance.
     */
    private final Map<String, Tuple<String,BigDecimal>> exchangeCache = new HashMap<>(8);





    /**
     * 调用折算函数
     * @param amount 金额
     * @param rate 汇率
     * @param quotation 类型
     * @param round 精度
     * @return 转换后金额
     */
    @SdkDeprecated
    public static BigDecimal callToCurrency(BigDecimal amount,BigDecimal rate,
                                            String quotation, int round) {

        // A round of 0 means the default of 10 decimal places.
        if(round == 0){
            round = QuotationHelper.DF_ROUND;
        }
        // The amount is returned unchanged when the quotation is empty, either value is null, or
        // the rate is 1 or 0. For example, 100 at rate 7.1 with round 2 gives 710.00 direct and
        // 14.08 indirect.
        if(StringUtils.isEmpty(quotation) || amount == null || rate == null || BigDecimal.ONE.compareTo(rate) == 0 || BigDecimal.ZERO.compareTo(rate) == 0){
            return amount;
        }else {
            if (QuotationHelper.DIRECT_PARITY.equals(quotation)) {
                return amount.multiply(rate).setScale(round, java.math.RoundingMode.HALF_UP);
            } else {
                return amount.divide(rate, round, java.math.RoundingMode.HALF_UP);
            }
        }
    }

    /**
     * 获取自由汇率数据
     * @param  exrateTableId  自由汇率表Id
     * @param  srcCurrencyId  单据币种Id
     * @param  destCurrencyId  账簿币种Id
     * @param  exrateDate  汇率日期
     * @return 汇率类型() 0-直接汇率 1-间接汇率 和 汇率
     */
    public Tuple<String,BigDecimal> getExchangeRateMap(Long exrateTableId,Long srcCurrencyId,Long destCurrencyId,Date exrateDate) {
        // Missing, zero or equal currencies yield (direct, 1), which callToCurrency treats as no
        // conversion.
        Tuple<String,BigDecimal> tupleDefault = Tuple.create(DIRECT_PARITY, BigDecimal.ONE);
        if (srcCurrencyId == null || srcCurrencyId == 0L || destCurrencyId == null || destCurrencyId == 0L ||
               srcCurrencyId.equals(destCurrencyId)) {
            return tupleDefault;
        }
        if(exrateDate == null){
            exrateDate = new Date();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String exchangeId = srcCurrencyId + "_" + destCurrencyId + "_" + exrateTableId+ "_" + formatter.format(exrateDate);
        Tuple<String,BigDecimal> tuple= this.exchangeCache.get(exchangeId);
        if (tuple == null) {
            // A null service result is cached as the default too, so later calls with the same key
            // skip the service.
            Map<String, Object> exrateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTableId, exrateDate);
            if (exrateMap != null) {
                //汇率类型(0-直接汇率 1-间接汇率)
                boolean quoteType = (Boolean) exrateMap.get("quoteType");
                // A true quoteType maps to "1" (indirect), false to "0" (direct).
                String quotation = quoteType?"1":"0";
                //汇率
                BigDecimal exchangeRate = (BigDecimal) exrateMap.get("exchangeRate");
                tuple = Tuple.create(quotation,exchangeRate);
                this.exchangeCache.put(exchangeId,tuple);
            } else {
                tuple = tupleDefault;
                this.exchangeCache.put(exchangeId,tupleDefault);
            }
        }
        return tuple;
    }

}
