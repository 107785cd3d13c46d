/*
 * Checks that the voucher print shows receipt images as data source rows and that the page count
 * leaves their pages out.
 */
package kd.bos.ext.tmc;

import static kd.bos.ext.tmc.TmcRun.has;

import java.util.List;

import org.junit.jupiter.api.Test;

/** RecPayToVoucherPrintNew: receipt images in the voucher print and the page number without their pages. */
class ReceiptPrintTest {
    @Test
    void receiptsBecomeImageRowsAndLeaveThePageCount() throws Exception {
        List<String> out = TmcRun.run("print");
        // Three receipt images give three rows and pageText 3 in step 1. Step 3 has no rows and
        // prints pageText 5.
        has(out, "step 1 print: data source EleReceipt rows [{png=ImageField(u1)}, {png=ImageField(u2)}, {png=ImageField(u3)}]",
                "step 1 print: widget pageText = 3", "step 2 print: widget pageText = 1",
                "step 3 print: data source EleReceipt rows []", "step 3 print: widget pageText = 5",
                "service: tmc.bei.viewreceipt.voucherPrintViewReceipts [{3000000001:[1,2,3]},false]");
    }

    @Test
    void aFailedLookupFallsBackToTheVoucherAlone() throws Exception {
        // The lookup gets only the voucher id list here, and step 1 must still show the three
        // image rows.
        has(TmcRun.run("print-errors"), "service: tmc.bei.viewreceipt.voucherPrintViewReceipts [[3000000001]]",
                "step 1 print: data source EleReceipt rows [{png=ImageField(u1)}, {png=ImageField(u2)}, {png=ImageField(u3)}]");
    }
}
