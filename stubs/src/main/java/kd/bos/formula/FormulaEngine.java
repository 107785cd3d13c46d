// Stand-in for the host platform: evaluates the filter scripts FilterBuilder writes (name op 'value', joined by AND).
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FormulaEngine {
    public static String[] extractVariables(String script) {
        List<String> names = new ArrayList<>();
        for (String part : script.split(" AND ")) {
            names.add(part.trim().split(" ")[0]);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Unlike the platform's full formula evaluation, only AND-joined name-operator-quoted-value
     * clauses are read; numbers compare numerically (10 > 9), other values as strings.
     */
    public static Object execExcelFormula(String script, Map<String, Object> params) {
        for (String part : script.split(" AND ")) {
            String[] t = part.trim().split(" ", 3);
            Object v = params.get(t[0]);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            String want = t[2].substring(1, t[2].length() - 1);
            int c;
            try {
                c = new BigDecimal(String.valueOf(v)).compareTo(new BigDecimal(want));
            } catch (NumberFormatException e) {
                c = String.valueOf(v).compareTo(want);
            }
            boolean ok = t[1].equals("=") ? c == 0 : t[1].equals("<>") || t[1].equals("!=") ? c != 0
                    : t[1].equals(">") ? c > 0 : t[1].equals(">=") ? c >= 0 : t[1].equals("<") ? c < 0 : c <= 0;
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
