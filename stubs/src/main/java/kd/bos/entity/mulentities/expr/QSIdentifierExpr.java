// Stand-in for the host platform: a field or constant written in a join condition of a query entity.
package kd.bos.entity.mulentities.expr;

public class QSIdentifierExpr {
    private final String expr;

    public QSIdentifierExpr(String expr) { this.expr = expr; }
    public String getExpr() { return expr; }
}
