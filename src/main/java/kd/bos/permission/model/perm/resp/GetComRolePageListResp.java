/*
 * Returns one page of common roles with the page number and size used to cut it.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.ComRole;

/** One page of common roles; totalCount counts all matching roles. */
public class GetComRolePageListResp implements Serializable {
    /**
     * May hold fewer entries than pageSize on the last page.
     */
    private List<ComRole> rows;
    private int pageNo;
    private int pageSize;
    /**
     * Counts every matching role, so with pageSize 20 and totalCount 45 a caller gets 45/20
     * rounded up, which is 3 pages.
     */
    private int totalCount;

    public List<ComRole> getRows() {
        return rows;
    }

    public void setRows(List<ComRole> rows) {
        this.rows = rows;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
