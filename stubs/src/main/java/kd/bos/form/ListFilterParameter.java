// Stand-in for the host platform: the filter a list form opens with.
package kd.bos.form;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() { return filter; }
    public void setFilter(QFilter filter) { this.filter = filter; }

    @Override
    public String toString() { return String.valueOf(filter); }
}
