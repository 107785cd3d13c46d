// Stand-in for the host platform: the filter grid control: the condition it holds (the entity it filters is journaled).
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private FilterCondition filterCondition = new FilterCondition();

    public void setEntityNumber(String entityNumber) {
        record("entity " + entityNumber);
    }

    public void SetValue(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
        record("condition " + com.alibaba.fastjson.JSON.toJSONString(filterCondition));
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(filterCondition);
    }

    /** What the user set in the grid. */
    public static class FilterGridState {
        private final FilterCondition filterCondition;

        FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
