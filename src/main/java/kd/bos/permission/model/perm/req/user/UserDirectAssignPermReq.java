/*
 * Describes one user's direct function permission change under one dimension type: the
 * DimFuncPermReq entries to add and those to remove. UserDirectAssignReq carries a list of these.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.List;

import kd.bos.permission.model.perm.req.DimFuncPermReq;

/** Function permissions by dimension object added to and removed from one user. */
public class UserDirectAssignPermReq {
    private Long userId;
    /**
     * One type covers both lists of this request.
     */
    private String dimType;
    /**
     * A List, so entries keep their order and any repeats.
     */
    private List<DimFuncPermReq> addList;
    /**
     * Entries to remove; kept apart from addList, and nothing in this class reconciles the two.
     */
    private List<DimFuncPermReq> delList;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public List<DimFuncPermReq> getAddList() {
        return addList;
    }

    public void setAddList(List<DimFuncPermReq> addList) {
        this.addList = addList;
    }

    public List<DimFuncPermReq> getDelList() {
        return delList;
    }

    public void setDelList(List<DimFuncPermReq> delList) {
        this.delList = delList;
    }
}
