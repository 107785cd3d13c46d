/*
 * Supplies one fixed list of bill properties to select: header fields plus billentry subfields.
 */
package kd.bos.ext.scmc.sn.constant;

import java.util.Arrays;
import java.util.List;

/**
 * The fields of inventory bills that the serial-number handling reads.
 */
public class SCMCBillEntryConst {

    /**
     * Arrays.asList gives a fixed-size list: add or remove throws, but set would change the shared
     * list for every caller.
     */
    private static final List<String> SELECTORS_FOR_ACC = Arrays.asList("billno", "org", "biztime", "billstatus",
            "billentry.material", "billentry.unit", "billentry.qty", "billentry.baseunit", "billentry.baseqty",
            "billentry.warehouse", "billentry.location", "billentry.lotnumber", "billentry.auxpty");

    public static List<String> getSelectorListForAcc() {
        return SELECTORS_FOR_ACC;
    }
}
