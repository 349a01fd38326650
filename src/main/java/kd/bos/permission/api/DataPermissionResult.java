package kd.bos.permission.api;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/** The data permission of a user on an entity in an org: the filter rows must match, null when nothing is restricted. */
public class DataPermissionResult implements Serializable {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
