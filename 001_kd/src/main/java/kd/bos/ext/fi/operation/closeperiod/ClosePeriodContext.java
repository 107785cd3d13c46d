package kd.bos.ext.fi.operation.closeperiod;

/**
 * The state of a close run on this thread: whether validation now runs inside the transaction.
 * Created and closed around the in-transaction pass; get() is null outside it.
 */
public class ClosePeriodContext implements AutoCloseable {

    private static final ThreadLocal<ClosePeriodContext> CURRENT = new ThreadLocal<>();

    private boolean validateInTX;

    private ClosePeriodContext() {
    }

    public static ClosePeriodContext create() {
        ClosePeriodContext context = new ClosePeriodContext();
        CURRENT.set(context);
        return context;
    }

    public static ClosePeriodContext get() {
        return CURRENT.get();
    }

    public boolean isValidateInTX() {
        return validateInTX;
    }

    public void setValidateInTX(boolean validateInTX) {
        this.validateInTX = validateInTX;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
