/*
 * Carries the page number and page size for a list query; both are boxed Integers marked @NotNull,
 * so a Bean Validation run rejects a request that lacks either.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

/** Paging of a list query; pageNo is 1-based. */
public class PermPageReq implements Serializable {
    /**
     * No minimum is declared, so 0 or negative values pass.
     */
    @NotNull(message = "pageNo is required")
    private Integer pageNo;
    @NotNull(message = "pageSize is required")
    private Integer pageSize;

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
