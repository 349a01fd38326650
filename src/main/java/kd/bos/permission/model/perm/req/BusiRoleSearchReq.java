/*
 * Holds a single Long id with no validation, so a null id is passed on as is.
 */
package kd.bos.permission.model.perm.req;

/** One business role to read. */
public class BusiRoleSearchReq {
    private Long busiRoleId;

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(Long busiRoleId) {
        this.busiRoleId = busiRoleId;
    }
}
