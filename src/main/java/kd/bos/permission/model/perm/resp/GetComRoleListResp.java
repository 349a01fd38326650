/*
 * Wraps the matching common roles in one serializable list, with no paging fields, unlike
 * GetComRolePageListResp.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.ComRole;

/** Common roles matching a query. */
public class GetComRoleListResp implements Serializable {
    private List<ComRole> list;

    public List<ComRole> getList() {
        return list;
    }

    public void setList(List<ComRole> list) {
        this.list = list;
    }
}
