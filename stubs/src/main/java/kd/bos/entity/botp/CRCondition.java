// Stand-in for the host platform: a conversion rule's condition (its expression and description), kept as JSON.
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;
    private String expressionDesc;
    private String filterCondition;

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public String getExpressionDesc() { return expressionDesc; }
    public void setExpressionDesc(String expressionDesc) { this.expressionDesc = expressionDesc; }
    public String getFilterCondition() { return filterCondition; }
    public void setFilterCondition(String filterCondition) { this.filterCondition = filterCondition; }

    private String exprTran;

    public String getExprTran() { return exprTran; }
    public void setExprTran(String exprTran) { this.exprTran = exprTran; }
}
