package kd.bos.ext.tmc.enums;

/**
 * The control types of an account strategy (am_strategy), each an entry of the strategy: overdraft,
 * payment limit, retention limit, in the order they are checked. Each entry row names the bill
 * control strategy (ifm_strategysetting) it applies to and the operation keys it controls.
 */
public enum BillStrategyEnum {
    OVERENTRY("overentry", "overbillstrategy", "overcheckop"),
    LIMITENTRY("limitentry", "limitbillstrategy", "limitcheckop"),
    KEEPENTRY("keepentry", "keepbillstrategy", "keepcheckop");

    private final String entryProp;
    private final String billStrategyProp;
    private final String checkOpProp;

    BillStrategyEnum(String entryProp, String billStrategyProp, String checkOpProp) {
        this.entryProp = entryProp;
        this.billStrategyProp = billStrategyProp;
        this.checkOpProp = checkOpProp;
    }

    public String getEntryProp() {
        return entryProp;
    }

    /** The entry's reference to the bill control strategy; null for an unknown entry. */
    public static String getBillStrategyProp(String entryProp) {
        BillStrategyEnum e = of(entryProp);
        return e == null ? null : e.billStrategyProp;
    }

    /** The entry's text of controlled operation keys; null for an unknown entry. */
    public static String getCheckOpProp(String entryProp) {
        BillStrategyEnum e = of(entryProp);
        return e == null ? null : e.checkOpProp;
    }

    private static BillStrategyEnum of(String entryProp) {
        for (BillStrategyEnum e : values()) {
            if (e.entryProp.equals(entryProp)) {
                return e;
            }
        }
        return null;
    }
}
