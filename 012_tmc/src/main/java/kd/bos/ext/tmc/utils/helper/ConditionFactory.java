package kd.bos.ext.tmc.utils.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Matches a bill against a stored condition. The bill is first flattened to a plain object holding
 * one value per field the condition names (dotted paths followed through references). The rows are
 * then evaluated in order: each row compares its field with its values (=, !=, >, >=, <, <=, like,
 * in, isnull, isnotnull), rows are joined by their logic (and binds before or) and grouped by their
 * brackets. A condition without rows matches.
 */
public class ConditionFactory {
    private CRCondition condition;

    /** The condition to match; the entity's fields are read from the bill itself. */
    public void init(CRCondition condition, String entityNumber) {
        this.condition = condition;
    }

    /** The fields the condition's rows name, each once, and "id". */
    public List<String> getAllFields(CRCondition condition) {
        Set<String> fields = new LinkedHashSet<>();
        for (SimpleFilterRow row : rows(condition)) {
            fields.add(row.getFieldName());
        }
        fields.add("id");
        return new ArrayList<>(fields);
    }

    /** A "PlainObject" with one simple property per field, named as the field, holding the bill's value. */
    public DynamicObject convertToPlainObject(DynamicObject bill, List<String> fields) {
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        List<DynamicSimpleProperty> props = new ArrayList<>(fields.size());
        for (String field : fields) {
            props.add(dt.registerSimpleProperty(new DynamicSimpleProperty(field, propertyType(bill, field), null)));
        }
        DynamicObject obj = new DynamicObject(dt);
        for (DynamicSimpleProperty p : props) {
            Object val = ILocaleString.class.equals(p.getPropertyType()) ? bill.getString(p.getName()) : bill.get(p.getName());
            p.setValueFast(obj, val);
        }
        return obj;
    }

    /** Matches a plain object made by convertToPlainObject against the condition given to init. */
    public boolean isMatchCondition(DynamicObject plain) {
        List<SimpleFilterRow> rows = rows(condition);
        if (rows.isEmpty()) {
            return true;
        }
        return new Evaluation(rows, plain).expression();
    }

    /** Matches a bill against a condition. */
    public boolean isMatchCondition(CRCondition condition, DynamicObject bill) {
        init(condition, bill.getDataEntityType().getName());
        return isMatchCondition(convertToPlainObject(bill, getAllFields(condition)));
    }

    private static List<SimpleFilterRow> rows(CRCondition condition) {
        if (condition == null || condition.getFilterCondition() == null) {
            return Collections.emptyList();
        }
        return Optional.ofNullable(condition.getFilterCondition().getFilterRow()).orElseGet(Collections::emptyList);
    }

    /** The type of the last property of a dotted path, Object when the path can't be followed. */
    private static Class<?> propertyType(DynamicObject bill, String field) {
        int dot = field.indexOf('.');
        if (bill == null) {
            return Object.class;
        }
        if (dot < 0) {
            IDataEntityProperty p = bill.getDataEntityType().getProperties().get(field);
            return p == null || p.getPropertyType() == null ? Object.class : p.getPropertyType();
        }
        return propertyType(bill.getDynamicObject(field.substring(0, dot)), field.substring(dot + 1));
    }

    /** and/or with brackets over the rows, and before or. */
    private static final class Evaluation {
        private final List<Object> tokens = new ArrayList<>();
        private int pos;

        Evaluation(List<SimpleFilterRow> rows, DynamicObject plain) {
            for (int i = 0; i < rows.size(); i++) {
                SimpleFilterRow row = rows.get(i);
                addBrackets(row.getLeftBracket(), "(");
                tokens.add(compare(row, plain.get(row.getFieldName())));
                addBrackets(row.getRightBracket(), ")");
                if (i < rows.size() - 1) {
                    tokens.add("or".equalsIgnoreCase(row.getLogic()) ? "or" : "and");
                }
            }
        }

        private void addBrackets(String brackets, String bracket) {
            for (int i = 0; brackets != null && i < brackets.length(); i++) {
                if (brackets.charAt(i) == bracket.charAt(0)) {
                    tokens.add(bracket);
                }
            }
        }

        boolean expression() {
            boolean value = term();
            while (pos < tokens.size() && "or".equals(tokens.get(pos))) {
                pos++;
                value = term() | value;
            }
            return value;
        }

        private boolean term() {
            boolean value = factor();
            while (pos < tokens.size() && "and".equals(tokens.get(pos))) {
                pos++;
                value = factor() & value;
            }
            return value;
        }

        private boolean factor() {
            Object t = tokens.get(pos++);
            if ("(".equals(t)) {
                boolean value = expression();
                if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                    pos++;
                }
                return value;
            }
            return (Boolean) t;
        }
    }

    private static boolean compare(SimpleFilterRow row, Object value) {
        String type = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        List<String> values = row.getValue() == null ? Collections.emptyList() : row.getValue();
        Object actual = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        String text = actual == null ? null : String.valueOf(actual);
        boolean blank = text == null || text.trim().isEmpty();
        switch (type) {
            case "isnull":
                return blank;
            case "isnotnull":
                return !blank;
            case "in":
                return text != null && values.contains(text);
            case "like":
                return text != null && !values.isEmpty() && text.contains(values.get(0));
            default:
        }
        // With no value on the bill or none in the row, only "!=" holds.
        if (values.isEmpty() || text == null) {
            return "!=".equals(type);
        }
        int cmp = order(actual, values.get(0));
        switch (type) {
            case "=":
                return cmp == 0;
            case "!=":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case ">=":
                return cmp >= 0;
            case "<":
                return cmp < 0;
            case "<=":
                return cmp <= 0;
            default:
                throw new IllegalArgumentException("unknown compare type " + row.getCompareType());
        }
    }

    /** Numbers compare by value, booleans as true/false or 1/0, dates as "yyyy-MM-dd HH:mm:ss" text cut to the stored length, everything else as text. */
    private static int order(Object actual, String expected) {
        if (actual instanceof Number) {
            return new BigDecimal(String.valueOf(actual)).compareTo(new BigDecimal(expected.trim()));
        }
        if (actual instanceof Boolean) {
            boolean e = "true".equalsIgnoreCase(expected) || "1".equals(expected);
            return Boolean.compare((Boolean) actual, e);
        }
        if (actual instanceof Date) {
            String d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) actual);
            String exp = expected.trim();
            return d.substring(0, Math.min(d.length(), exp.length())).compareTo(exp);
        }
        return String.valueOf(actual).compareTo(expected);
    }
}
