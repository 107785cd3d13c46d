/*
 * Reads base data through the platform data services and answers questions about it: an exchange
 * rate on a date, the default settlement type, a record's internal company, the country, province
 * and city behind a bank branch, a counterparty picture, and settlement-type checks. Every method
 * is static and keeps no state. Settlement checks compare the settlementtype code string with the
 * codes used by SettleMentTypeEnum.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.botp.info.AdminDivision;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

public class BaseDataHelper {
    /**
     * Settlement codes counted as drafts by isSettleTypeDraft, which tests the same four strings
     * inline.
     */
    public static final String SETTLECATE_COMMERCE = "5";
    public static final String SETTLECATE_BANK = "6";
    public static final String SETTLECATE_PROM = "1";
    public static final String SETTLECATE_CHECK = "2";

    /**
     * 获取指定汇率表的汇率信息
     */
    @SdkDeprecated
    public static Pair<String, BigDecimal> getExchangeRateByTable(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date exratedate, Long exchangeRateTableId) {
        // Defaults returned whenever no real conversion applies: direct quote "0" and a rate of
        // one.
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quteType = "0";
        // If either currency is null or 0, or both are the same, there is no conversion. For
        // example, source 1 and target 1 give ("0", 1).
        if (!(sourceCurrencyId != null && sourceCurrencyId != 0L && targetCurrencyId != null && targetCurrencyId != 0L && !sourceCurrencyId.equals(targetCurrencyId))) {
            return Pair.of(quteType, exchangeRate);
        }
        if (sourceCurrencyId.longValue() == targetCurrencyId.longValue()) {
            return Pair.of(quteType, exchangeRate);
        }

        // A null or 0 table id is replaced by the id of the rate table that
        // SystemStatusCtrolHelper returns for the organization.
        if (CasHelper.isEmpty((Object) exchangeRateTableId) || exchangeRateTableId == 0L) {
            DynamicObject extable = SystemStatusCtrolHelper.getExrateTable(orgId);
            exchangeRateTableId = Long.valueOf(extable.getLong("id"));
        }
        Map<String, Object> exm = BaseDataServiceHelper.getExchangeRateMap(sourceCurrencyId, targetCurrencyId, exchangeRateTableId, exratedate);
        Object qt = exm.get("quoteType");
        Object er = exm.get("exchangeRate");
        // quoteType is read as a Boolean; true turns the quote flag to "1", while false or absent
        // keeps "0". A missing rate keeps the default of one.
        if (qt != null && (Boolean) qt == true) {
            quteType = "1";
        }
        if (er != null) {
            exchangeRate = (BigDecimal) er;
        }
        return Pair.of(quteType, exchangeRate);
    }

    public static DynamicObject getDefaultSettleType() {
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("isdefault", "=", "1");
        filters[1] = new QFilter("enable", "=", 1);
        // Only enabled settlement types flagged isdefault are candidates, and the listed fields
        // are all the caller can read from the result.
        return BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id, name, number, ispaythroughbe, settlementtype", filters);
    }

    public static DynamicObject getInternalOrg(DynamicObject basedata) {
        if (basedata == null) {
            return null;
        }
        // The entity name of the passed object decides which entity is reloaded, with only
        // internal_company loaded. A primary key that no longer loads gives null.
        String entity = basedata.getDataEntityType().getName();
        basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), entity, "internal_company");
        if (basedata == null) {
            return null;
        }

        return basedata.getDynamicObject("internal_company");
    }

    public static AdminDivision getAdminDivision(String beBankNumber) {
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("number", "=", beBankNumber);
        // Loads the branch by its number; if none matches, the DynamicObject overload returns
        // null.
        DynamicObject beBank = BusinessDataServiceHelper.loadSingle("bd_bebank", "name,city,basedatafield1", filters);
        return getAdminDivision(beBank);
    }

    public static AdminDivision getAdminDivision(DynamicObject beBank) {
        if (beBank == null) {
            return null;
        }
        // The caller's object is replaced by the copy loaded from cache by its primary key and
        // entity name, and only that copy is read below.
        beBank = BusinessDataServiceHelper.loadSingleFromCache(beBank.getPkValue(), beBank.getDataEntityType().getName());
        String province = null;
        String city = null;
        DynamicObject adminDivision = null;
        // The division field is chosen by what the entity type declares: city when present,
        // otherwise basedatafield1. With neither, a RuntimeException is thrown.
        IDataEntityProperty cityProp = beBank.getDataEntityType().getProperties().get("city");
        if (cityProp == null) {
            cityProp = beBank.getDataEntityType().getProperties().get("basedatafield1");
            if (cityProp == null) {
                throw new RuntimeException(ResManager.loadKDString("既没有city,也没有basedatafield1,你到底要闹哪样儿！！！", "BaseDataHelper_0", "fi-cas-common"));
            }
            adminDivision = beBank.getDynamicObject("basedatafield1");
        } else {
            adminDivision = beBank.getDynamicObject("city");
        }
        if (adminDivision == null) {
            return null;
        }
        adminDivision = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(adminDivision.getLong("id")), "bd_admindivision");
        DynamicObject country = adminDivision.getDynamicObject("country");
        // Level decides which names are filled. Level 1 sets only province; level 2 takes province
        // from the parent and city from itself; level 3 loads the parent and climbs one more step
        // for province. Any other level leaves both null, while country is still set.
        int level = adminDivision.getInt("level");
        if (level == 1) {
            province = adminDivision.getString("name");
        } else if (level == 2) {
            province = adminDivision.getString("parent.name");
            city = adminDivision.getString("name");
        } else if (level == 3) {
            // 三级的省级无法取值
            DynamicObject city2 = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminDivision.getLong("parent.id")), "bd_admindivision",
                    "id, name, level, iscity, basedatafield.id, basedatafield.name, parent.id, parent.name,country");
            province = city2.getString("parent.name");
            city = city2.getString("name");
        }
        AdminDivision adminDivision2 = new AdminDivision();
        adminDivision2.setCountry(country);
        adminDivision2.setProvince(province);
        adminDivision2.setCity(city);
        return adminDivision2;
    }

    public static boolean isSettleTypeCash(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        // Cash is settlement code "0", the MONEY code in SettleMentTypeEnum, and a null type is
        // never cash.
        return "0".equals(settleType.getString("settlementtype"));
    }

    public static boolean isSettleTypeDraft(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "5".equals(settleType.getString("settlementtype")) || "6".equals(settleType.getString("settlementtype"))
                || "1".equals(settleType.getString("settlementtype")) || "2".equals(settleType.getString("settlementtype"));
    }

    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        if (settleType == null) {
            return false;
        }
        return "14".equals(settleType.getString("settlementtype"));
    }

    public static String getPictureUrl(Long basedataId, String basedataType) {
        if (CasHelper.isEmpty((Object) basedataId)) {
            return null;
        }

        // Only supplier, customer and user entities are read. For each, a missing record or empty
        // picturefield gives null, and any other type gives null without a load.
        if ("bd_supplier".equals(basedataType) || "bd_customer".equals(basedataType)) {
            DynamicObject baseData = BusinessDataServiceHelper.loadSingle(basedataId, basedataType, "picturefield");
            if (baseData != null && !CasHelper.isEmpty(baseData.get("picturefield"))) {
                return (String) baseData.get("picturefield");
            }
            return null;
        } else if ("bos_user".equals(basedataType)) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(basedataId, basedataType, "picturefield");
            if (user == null || CasHelper.isEmpty(user.get("picturefield"))) {
                return null;
            }
            return (String) user.get("picturefield");
        } else {
            return null;
        }
    }

    /**
     * 1. 结算类型与银行账号上下文有相应的数据时(两者), 要求结算类型必须在银行账号上下文数据集数据中出现过
     * 2. 只有其中一个有值时, 不做限制
     */
    public static boolean inSettleType(DynamicObject accountBank, DynamicObject settleType) {
        // No bank account means false. A missing settlement type, or an account with no
        // settlementtype entries, means true.
        if (accountBank == null) {
            return false;
        }
        boolean result = true;
        if (settleType != null) {
            DynamicObjectCollection settlementypes = accountBank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && !settlementypes.isEmpty()) {
                // Collects the ids of the account's allowed types from each entry's fbasedataid.
                // For allowed ids 10 and 20, type 20 gives true and type 30 gives false.
                Set<Long> acctSettleTypeIds = settlementypes.stream()
                        .map(settlementype -> settlementype.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                long settleTypeId = settleType.getLong("id");
                result = acctSettleTypeIds.contains(Long.valueOf(settleTypeId));
            }
        }
        return result;
    }
}
