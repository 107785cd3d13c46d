/*
 * Carries the invoices of one bill, found by entity number and bill id, together with a success
 * flag and a message. InvoiceViewer builds one per bill. Each invoice is a map holding
 * invoicecode, invoiceno and amount.
 */
package kd.bos.ext.fi.invoice.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The invoices of one bill, or why they could not be shown.
 */
public class InvoiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private Long billId;

    /**
     * True with a null message when the invoices were read. False with a message from
     * InvoiceViewer.buildErrorResult when they could not be shown.
     */
    private boolean success;

    private String message;

    /**
     * Starts as an empty mutable list, so InvoiceViewer can add invoices through getInvoices
     * without setting a list first. The getter hands out this list itself, not a copy.
     */
    private List<Map<String, Object>> invoices = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, Object>> getInvoices() {
        return invoices;
    }

    public void setInvoices(List<Map<String, Object>> invoices) {
        this.invoices = invoices;
    }

    @Override
    public String toString() {
        return "InvoiceResult{" + entityNumber + "#" + billId + ", success=" + success + ", message=" + message
                + ", invoices=" + invoices + "}";
    }
}
