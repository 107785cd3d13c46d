// Stand-in for the host platform: an expression (formula) function the host calls by name.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public interface BOSUDFunction {
    String getName();

    BOSUDFunction getInstance(ExpressionContext context);

    Object call(Object... args);
}
