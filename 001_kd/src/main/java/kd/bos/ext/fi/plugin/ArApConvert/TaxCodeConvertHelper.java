package kd.bos.ext.fi.plugin.ArApConvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.plugin.ArApConvert.helper.SystemParameterHelper;

/**
 * Tax codes of converted receivable and payable bills. An org needs them when its app parameter "needtax"
 * is on; then each detail row with a tax code (bd_taxrate) takes that code's rate.
 */
public class TaxCodeConvertHelper {

    public static boolean isNeedTax(long orgId, boolean isAr) {
        Object value = SystemParameterHelper.getAppParameter(isAr ? SystemParameterHelper.AR_APP_ID : SystemParameterHelper.AP_APP_ID,
            orgId, "needtax");
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    public static void setDetailEntryTax(DynamicObject bill) {
        boolean isAr = "ar_finarbill".equals(bill.getDataEntityType().getName());
        String codeField = isAr ? "e_taxrateid" : "taxrateid";
        String rateField = isAr ? "e_taxrate" : "taxrate";
        for (DynamicObject row : bill.getDynamicObjectCollection(isAr ? "entry" : "detailentry")) {
            if (row.getDataEntityType().getProperties().get(codeField) == null) {
                continue;
            }
            DynamicObject taxCode = row.getDynamicObject(codeField);
            if (taxCode != null && taxCode.getBigDecimal("taxrate") != null) {
                row.set(rateField, taxCode.getBigDecimal("taxrate"));
            }
        }
    }
}
