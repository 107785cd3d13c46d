package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;

/**
 * A close-period check item that the general ledger runs: the gl close-check service checks the
 * item of this number.
 */
public class GLClosePeriodCheckItem implements IClosePeriodCheckPlugin {

    private final String number;

    public GLClosePeriodCheckItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public CheckResult execute(CheckContext context) {
        return GlClosePeriodUtil.invokeGLClosePeriodCheckService(this, context);
    }
}
