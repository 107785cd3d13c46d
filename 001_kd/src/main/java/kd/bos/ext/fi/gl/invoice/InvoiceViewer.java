/*
 * Builds one InvoiceResult per bill in a map of bill entity to bill ids, filling it from the
 * invoice code, number and amount rows of gl_billinvoice. An app can register its own viewer class
 * in gl_invoiceviewer. The base class then loads that class by name and hands the whole request to
 * it. buildErrorResult turns the same map into failed results that share one message.
 */
package kd.bos.ext.fi.gl.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the invoices of bills for the voucher's invoice view: the rows of gl_billinvoice (bill
 * type, bill id, invoice code, number and amount). An app may register a viewer of its own
 * (gl_invoiceviewer: bizapp, viewerclass), a subclass of this one loaded by name.
 */
public class InvoiceViewer {

    public List<InvoiceResult> getInvoiceInfo(String appId, Map<String, List<Long>> billMap)
            throws ClassNotFoundException {
        DynamicObject own = QueryServiceHelper.queryOne("gl_invoiceviewer", "viewerclass",
                new QFilter("bizapp", "=", appId).toArray());
        // The class check means only the base class delegates. A registered subclass that calls
        // back into this method runs the default query instead of loading itself again without
        // end.
        if (own != null && getClass() == InvoiceViewer.class) {
            Class<?> viewer = Class.forName(own.getString("viewerclass"));
            try {
                // The registered class needs a no-argument constructor. Reflection failures while
                // creating it are rethrown as IllegalStateException, while a class name that
                // cannot be found throws ClassNotFoundException to the caller.
                return ((InvoiceViewer) viewer.getDeclaredConstructor().newInstance()).getInvoiceInfo(appId, billMap);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        List<InvoiceResult> results = new ArrayList<>();
        billMap.forEach((entity, billIds) -> {
            for (Long billId : billIds) {
                // Each bill gets a successful result even when gl_billinvoice has no rows for it;
                // its invoice list then stays empty.
                InvoiceResult result = newResult(entity, billId, true, null);
                for (DynamicObject row : QueryServiceHelper.query("gl_billinvoice", "invoicecode,invoiceno,amount",
                        new QFilter[] {new QFilter("billtype", "=", entity), new QFilter("billid", "=", billId)})) {
                    // Each invoice is a map with the keys invoicecode, invoiceno and amount, the
                    // amount kept as a BigDecimal.
                    Map<String, Object> invoice = new HashMap<>(4);
                    invoice.put("invoicecode", row.getString("invoicecode"));
                    invoice.put("invoiceno", row.getString("invoiceno"));
                    invoice.put("amount", row.getBigDecimal("amount"));
                    result.getInvoices().add(invoice);
                }
                results.add(result);
            }
        });
        return results;
    }

    /**
     * One failed result per bill, each with the message.
     */
    public List<InvoiceResult> buildErrorResult(Map<String, List<Long>> billMap, String message) {
        List<InvoiceResult> results = new ArrayList<>();
        // Example: {billA: [1, 2]} yields two failed results for billA, ids 1 and 2, both with the
        // same message.
        billMap.forEach((entity, billIds) -> billIds.forEach(id -> results.add(newResult(entity, id, false, message))));
        return results;
    }

    private static InvoiceResult newResult(String entity, Long billId, boolean success, String message) {
        InvoiceResult result = new InvoiceResult();
        result.setEntityNumber(entity);
        result.setBillId(billId);
        result.setSuccess(success);
        result.setMessage(message);
        return result;
    }
}
