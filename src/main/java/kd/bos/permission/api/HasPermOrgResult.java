package kd.bos.permission.api;

import java.util.List;

/** The orgs a user holds a permission in: all of them, or the listed ones. */
public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
