/*
 * A function call in a formula, used as a key. Two instances are equal when their names match and
 * their parameter arrays match element by element, and hashCode combines the same two parts so
 * that equal calls hash alike.
 */
package kd.fi.ai.function;

import java.util.Arrays;
import java.util.Objects;

/**
 * 公式中的一个函数调用：函数名与参数（批量公式按它区分结果）
 */
public class Function {

    private final String name;
    private final Object[] params;

    public Function(String name, Object... params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Function)) {
            return false;
        }
        Function other = (Function) o;
        return Objects.equals(name, other.name) && Arrays.equals(params, other.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name) * 31 + Arrays.hashCode(params);
    }
}
