// Stand-in for the host platform: base of a business-rule action's parameter editor; the host calls checkParameter then getParameter on OK.
package kd.bos.metadata.entity.operation;

import com.alibaba.fastjson.JSON;
import java.util.Map;
import java.util.List;
import java.util.ArrayList;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractOpBizRuleParameterEdit extends AbstractFormPlugin {
    /** The entity whose operation is being edited (custom param "entityNumber"). */
    public String getEntityNumber() {
        return (String) getView().getFormShowParameter().getCustomParams().get("entityNumber");
    }

    private OpBizRuleElement opBizRule;

    /** The rule being edited, with its stored parameter. */
    public OpBizRuleElement getOpBizRule() {
        return opBizRule;
    }

    public void setOpBizRule(OpBizRuleElement opBizRule) {
        this.opBizRule = opBizRule;
    }

    public String getParameter() {
        return null;
    }

    public boolean checkParameter() {
        return true;
    }

    /** The rule's stored parameter the editor opened with (custom param "parameter", JSON text read as a map). */
    public Object getOriParameter() {
        Object p = getView().getFormShowParameter().getCustomParams().get("parameter");
        // Else the parameter stored on the rule being edited.
        p = p == null && opBizRule != null ? opBizRule.getParameter() : p;
        return p instanceof String && !((String) p).trim().isEmpty() ? JSON.parse((String) p) : p;
    }

    public Object getOriParameterValue(String key, Object defaultValue) {
        Object p = getOriParameter();
        Object v = p instanceof Map ? ((Map<?, ?>) p).get(key) : null;
        return v == null ? defaultValue : v;
    }

    /** The designer's context of the entity (custom param "MetaContext"): lists of its elements with _Type_, Key and Name. */
    @SuppressWarnings("unchecked")
    public List<List<Map<String, Object>>> getFormContext() {
        Object c = getView().getFormShowParameter().getCustomParams().get("MetaContext");
        return c == null ? new ArrayList<>() : (List<List<Map<String, Object>>>) c;
    }
}
