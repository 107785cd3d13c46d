// Stand-in for the host platform: extra conditions on the source rows (an expression, shown, and filters, applied).
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeBuildRowConditionEventArgs {
    private String custFilterExpression;
    private final List<QFilter> custQFilters = new ArrayList<>();

    public String getCustFilterExpression() {
        return custFilterExpression;
    }

    public void setCustFilterExpression(String custFilterExpression) {
        this.custFilterExpression = custFilterExpression;
    }

    public List<QFilter> getCustQFilters() {
        return custQFilters;
    }
}
