package kd.bos.ext.hr.ruleengine.enums;

/**
 * Types of rule-engine parameters; a multi-select type is its single type with "mul_" before it.
 */
public enum ParamTypeEnum {
    STRING("string"),
    NUMBER("number"),
    DATE("date"),
    BOOLEAN("boolean"),
    ENUM("enum"),
    MUL_ENUM("mul_enum"),
    BASEDATA("basedata"),
    DYNAMICOBJECT("dynamicobject"),
    MUL_DYNAMICOBJECT("mul_dynamicobject"),
    ADMINORG("adminorg"),
    MUL_ADMINORG("mul_adminorg");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
