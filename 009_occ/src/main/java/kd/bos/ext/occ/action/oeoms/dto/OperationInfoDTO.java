package kd.bos.ext.occ.action.oeoms.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;

/**
 * An operation on sale orders; its data holds the orders under the key "orders". The client's other keys are
 * carried on as they come.
 */
public class OperationInfoDTO implements Serializable, ExtraProcessable {
    private static final long serialVersionUID = 1L;

    private Object data;
    private final Map<String, Object> others = new LinkedHashMap<>();

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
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
