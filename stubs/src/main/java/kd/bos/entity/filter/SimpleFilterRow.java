// Stand-in for the host platform: one row of a saved filter, as its JSON map: fieldName, compareType (the QFilter operator), value, and the optional leftBracket, rightBracket and logic ("and"/"or", joining it to the next row).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public class SimpleFilterRow extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getFieldName() { return (String) get("fieldName"); }
    public String getCompareType() { return (String) get("compareType"); }
    public String getLeftBracket() { return (String) get("leftBracket"); }
    public String getRightBracket() { return (String) get("rightBracket"); }
    public String getLogic() { return (String) get("logic"); }

    /** The row's values as text: a list's items, or the one value. */
    public List<String> getValue() {
        Object v = get("value");
        List<String> values = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) values.add(String.valueOf(o));
        } else if (v != null) {
            values.add(String.valueOf(v));
        }
        return values;
    }
}
