// Stand-in for the host platform: one field mapping of a conversion rule (target key, how: SourceField, Formula, ByCondition or CONSTANT).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one mapping's target and source keys, convert type, formula, conditional values and
 * constant as plain fields, with no check between the convert type and which of them is set.
 */
public class FieldMapItem {
    private String targetFieldKey;
    private String sourceFieldKey;
    private String convertType;
    private String formula;
    private ValByConditions valByConditions;
    private Constant constant;

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public void setTargetFieldKey(String targetFieldKey) {
        this.targetFieldKey = targetFieldKey;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getConvertType() {
        return convertType;
    }

    public void setConvertType(String convertType) {
        this.convertType = convertType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public ValByConditions getValByConditions() {
        return valByConditions;
    }

    public void setValByConditions(ValByConditions valByConditions) {
        this.valByConditions = valByConditions;
    }

    public Constant getConstant() {
        return constant;
    }

    public void setConstant(Constant constant) {
        this.constant = constant;
    }

    /** Values by condition: their items. */
    public static class ValByConditions {
        private final List<Object> items = new ArrayList<>();

        public List<Object> getItems() {
            return items;
        }
    }

    /** A constant value's expression. */
    public static class Constant {
        private final String expression;

        public Constant(String expression) {
            this.expression = expression;
        }

        public String getExpression() {
            return expression;
        }
    }
}
