package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.botp.helper.QuotationHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The receivable (ar_init) or payable (ap_init) initialisation of the orgs of converted bills, loaded once
 * for a batch, and what it fills on each bill: the business date, the base currency, the rate table and
 * date, the quotation and the exchange rate. It does per bill what InitConvertHelper does per org group.
 */
public class InitServiceHelper {

    private static final String SELECTORS = "id,org,standardcurrency,exratetable,isfinishinit,startdate,currentdate,periodtype";

    /** Org id to its init record; for ar_init the master policy's record wins. */
    public static Map<Long, DynamicObject> loadInitInfos(Set<Long> orgIds, boolean isAr) {
        Map<Long, DynamicObject> inits = new HashMap<>(orgIds.size());
        QFilter filter = new QFilter("org", "in", orgIds);
        if (isAr) {
            for (DynamicObject init : BusinessDataServiceHelper.load("ar_init", SELECTORS + ", policytype.type", new QFilter[] {filter})) {
                if ("master".equals(init.getString("policytype.type"))) {
                    inits.put(init.getLong("org.id"), init);
                } else {
                    inits.putIfAbsent(init.getLong("org.id"), init);
                }
            }
        } else {
            for (DynamicObject init : BusinessDataServiceHelper.load("ap_init", SELECTORS, new QFilter[] {filter})) {
                inits.put(init.getLong("org.id"), init);
            }
        }
        return inits;
    }

    /** Throws when the org has no init with a start date, or its init lacks the currency, rate table or period type. */
    public static void checkOrgInit(DynamicObject org, Map<Long, DynamicObject> initInfos, boolean isAr) {
        String initEntity = isAr ? "ar_init" : "ap_init";
        InitConvertHelper helper = new InitConvertHelper(initEntity, null, Collections.emptyMap());
        helper.init = initInfos.get(org.getLong("id"));
        if (helper.getStartDate() == null) {
            ErrorCode notSet = isAr
                ? new ErrorCode("ARAPORGNAME_NOT_SET_2",
                    ResManager.loadKDString("组织:%1$s没有进行应收初始化设置，请到应收应用下先进行结束初始化后再试。", "ARAPORGNAME_NOT_SET_2", "bos-ext-fi"))
                : new ErrorCode("ARAPORGNAME_NOT_SET_1",
                    ResManager.loadKDString("组织:%1$s没有进行应付初始化设置，请到应付应用下先进行结束初始化后再试。", "ARAPORGNAME_NOT_SET_1", "bos-ext-fi"));
            throw new KDBizException(notSet, new Object[] {org.getLocaleString("name").getLocaleValue()});
        }
        helper.checkOrgInitValue(initEntity);
    }

    /** A business date before the init's current date is moved up to it (not on liquidation bills). */
    public static void setBizDate(DynamicObject bill, DynamicObject init, ConvertRuleElement rule) {
        String entityName = bill.getDataEntityType().getName();
        if (init == null || "ap_liquidation".equals(entityName) || "ar_liquidation".equals(entityName)) {
            return;
        }
        Date currentDate = init.getDate("currentdate");
        Date bizDate = bill.getDate("bizdate");
        if (currentDate != null && bizDate != null && currentDate.compareTo(bizDate) > 0) {
            bill.set("bizdate", currentDate);
        }
    }

    /**
     * Base currency, rate table and date from the init; the same currency gives quotation "0" and rate 1,
     * another looks the rate up, keeping a non-zero rate that the rule maps.
     */
    public static void setInitValue(DynamicObject bill, DynamicObject init, boolean ruleMapsRate) {
        DynamicObject baseCurrency = init.getDynamicObject("standardcurrency");
        bill.set("basecurrency", baseCurrency);
        if (ObjectUtils.isEmpty(bill.get("exratetable"))) {
            bill.set("exratetable", init.getDynamicObject("exratetable"));
        }
        if (ObjectUtils.isEmpty(bill.get("exratedate"))) {
            bill.set("exratedate", new Date());
        }
        String quotation = bill.getString("quotation");
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        boolean rateEmpty = rate == null || BigDecimal.ZERO.compareTo(rate) == 0;
        boolean quotationEmpty = ObjectUtils.isEmpty(quotation) || "0".equals(quotation);
        if (ruleMapsRate && !rateEmpty && !quotationEmpty) {
            return;
        }
        if (bill.getLong("currency.id") == baseCurrency.getLong("id")) {
            bill.set("quotation", "0");
            bill.set("exchangerate", BigDecimal.ONE);
            return;
        }
        Tuple<String, BigDecimal> found = new QuotationHelper().getExchangeRateMap(bill.getLong("exratetable.id"),
            bill.getLong("currency.id"), baseCurrency.getLong("id"), bill.getDate("exratedate"));
        if (quotationEmpty) {
            bill.set("quotation", found.item1);
        }
        if (!ruleMapsRate || rateEmpty) {
            bill.set("exchangerate", found.item2);
        }
    }
}
