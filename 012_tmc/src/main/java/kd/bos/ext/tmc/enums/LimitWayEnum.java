/*
 * Enumerates the amount limit kinds, each tying a period code (single, day, week, month, season,
 * year) to the property names holding that limit's amount and count. A second set of constants is
 * flagged for personal (对私) limits. Each period code therefore appears twice. A lookup by code
 * alone resolves to the first declared, non-personal constant. The two-argument static lookups
 * choose between the pair by the flag.
 */
package kd.bos.ext.tmc.enums;

/**
 * @Description 限额方式
 **/
public enum LimitWayEnum {
    /**
     * 单笔限额
     */
    SINGLE(new MultiLangEnumBridge("单笔限额","LimitWayEnum_0","tmc-am-common"), "single","singlelimit","",false),
    /**
     * 日限定
     */
    DAY(new MultiLangEnumBridge("日限定","LimitWayEnum_1","tmc-am-common"), "day","dailylimit","dailylimitct",false),
    /**
     * 周限定
     */
    WEEK(new MultiLangEnumBridge("周限定","LimitWayEnum_2","tmc-am-common"), "week","weeklylimit","weeklylimitct",false),
    /**
     * 月限定
     */
    MONTH(new MultiLangEnumBridge("月限定","LimitWayEnum_3","tmc-am-common"), "month","monthlylimit","monthlylimitct",false),
    /**
     * 季限定
     */
    SEASON(new MultiLangEnumBridge("季限定","LimitWayEnum_4","tmc-am-common"), "season","seasonlylimit","seasonlylimitct",false),
    /**
     * 年限定
     */
    YEAR(new MultiLangEnumBridge("年限定","LimitWayEnum_5","tmc-am-common"), "year","yearlylimit","yearlylimitct",false),
    /**
     * 单笔限额（对私）
     */
    SINGLE_PERSONAL(new MultiLangEnumBridge("单笔限额（对私）","LimitWayEnum_6","tmc-am-common"), "single","singlelimitpersonal","",true),
    /**
     * 日限定（对私）
     */
    DAY_PERSONAL(new MultiLangEnumBridge("日限定（对私）","LimitWayEnum_7","tmc-am-common"), "day","dailylimitpersonal","dailylimitctpersonal",true),
    /**
     * 周限定（对私）
     */
    WEEK_PERSONAL(new MultiLangEnumBridge("周限定（对私）","LimitWayEnum_8","tmc-am-common"), "week","weeklylimitpersonal","weeklylimitctpersonal",true),
    /**
     * 月限定（对私）
     */
    MONTH_PERSONAL(new MultiLangEnumBridge("月限定（对私）","LimitWayEnum_9","tmc-am-common"), "month","monthlylimitpersonal","monthlylimitctpersonal",true),
    /**
     * 季限定（对私）
     */
    SEASON_PERSONAL(new MultiLangEnumBridge("季限定（对私）","LimitWayEnum_10","tmc-am-common"), "season","seasonlylimitpersonal","seasonlylimitctpersonal",true),
    /**
     * 年限定（对私）
     */
    YEAR_PERSONAL(new MultiLangEnumBridge("年限定（对私）","LimitWayEnum_11","tmc-am-common"), "year","yearlylimitpersonal","yearlylimitctpersonal",true);

    /**
     * Holds the default text, resource key and resource group; it is resolved through loadKDString
     * on every getName() call rather than once at construction.
     */
    private MultiLangEnumBridge name;
    /**
     * The period code, shared by a public constant and its personal twin, so it alone does not
     * identify a constant.
     */
    private String value;
    private String limitAmtProp;
    /**
     * Empty for SINGLE and SINGLE_PERSONAL, which have no count property; lookups for them return
     * "" rather than null.
     */
    private String limitCountProp;
    /**
     * True only for the *_PERSONAL constants; together with value it picks out exactly one
     * constant.
     */
    private boolean limitPersonal;

    LimitWayEnum(MultiLangEnumBridge name, String value, String limitAmtProp, String limitCountProp, boolean limitPersonal) {
        this.name = name;
        this.value = value;
        this.limitAmtProp = limitAmtProp;
        this.limitCountProp = limitCountProp;
        this.limitPersonal = limitPersonal;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public String getLimitAmtProp() {
        return limitAmtProp;
    }

    public String getLimitCountProp() {
        return limitCountProp;
    }

    public boolean isLimitPersonal() {
        return limitPersonal;
    }

    /**
     * 根据value获取name
     *
     * @param value
     * @return String
     */
    public static String getName(String value) {
        // Linear scan in declaration order that stops at the first match; a code with no match,
        // including null, leaves the result null. Public constants come first, so getName("day")
        // returns DAY's text and never DAY_PERSONAL's.
        String name = null;
        for (LimitWayEnum status : LimitWayEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }

    /**
     * 根据value获取金额字段名
     *
     * @param value
     * @return String
     */
    @Deprecated
    public static String getLimitAmtProp(String value) {
        // Fixes the flag to false, so "month" yields "monthlylimit" and the personal properties
        // are never reached through this overload.
        return getLimitAmtProp(value, false);
    }

    /**
     * 根据value获取金额字段名
     *
     * @param value
     * @param limitPersonal 是否对私
     * @return String
     */
    public static String getLimitAmtProp(String value, boolean limitPersonal) {
        // Matches both code and flag, e.g. ("week", true) stops at WEEK_PERSONAL and returns
        // "weeklylimitpersonal"; an unknown or null code returns null.
        String prop = null;
        for (LimitWayEnum status : LimitWayEnum.values()) {
            if (status.getValue().equals(value) && status.isLimitPersonal() == limitPersonal) {
                prop = status.getLimitAmtProp();
                break;
            }
        }
        return prop;
    }

    /**
     * 根据value获取笔数字段名
     *
     * @param value
     * @return String
     */
    @Deprecated
    public static String getLimitCountProp(String value) {
        // Fixes the flag to false; "day" yields "dailylimitct", while "single" yields the empty
        // string.
        return getLimitCountProp(value, false);
    }

    /**
     * 根据value获取笔数字段名
     *
     * @param value
     * @param limitPersonal 是否对私
     * @return String
     */
    public static String getLimitCountProp(String value, boolean limitPersonal) {
        // Same two-key match as getLimitAmtProp: ("day", true) gives "dailylimitctpersonal",
        // ("single", either flag) gives "", and an unknown code gives null.
        String prop = null;
        for (LimitWayEnum status : LimitWayEnum.values()) {
            if (status.getValue().equals(value) && status.isLimitPersonal() == limitPersonal) {
                prop = status.getLimitCountProp();
                break;
            }
        }
        return prop;
    }
}
