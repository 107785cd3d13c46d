// Stand-in for the host platform: the parameters of a bill form to show (its bill id and status).
package kd.bos.bill;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private boolean hasRight;

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public boolean isHasRight() { return hasRight; }
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> d = super.describe();
        d.put("pkId", pkId);
        return d;
    }
}
