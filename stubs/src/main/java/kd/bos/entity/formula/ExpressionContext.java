// Stand-in for the host platform: the context a formula is evaluated in, handed to a function's getInstance.
package kd.bos.entity.formula;

public class ExpressionContext {
}
