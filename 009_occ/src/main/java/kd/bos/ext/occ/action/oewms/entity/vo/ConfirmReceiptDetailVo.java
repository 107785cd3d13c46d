package kd.bos.ext.occ.action.oewms.entity.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;

/**
 * A scanned line of a receipt or review: the quantity scanned. The line's other keys are carried on as they come.
 */
public class ConfirmReceiptDetailVo implements Serializable, ExtraProcessable {
    private static final long serialVersionUID = 1L;

    private double scannedqty;
    private final Map<String, Object> others = new LinkedHashMap<>();

    public double getScannedqty() {
        return scannedqty;
    }

    public void setScannedqty(double scannedqty) {
        this.scannedqty = scannedqty;
    }

    @JSONField(unwrapped = true)
    public Map<String, Object> getOthers() {
        return others;
    }

    @Override
    public void processExtra(String key, Object value) {
        others.put(key, value);
    }
}
