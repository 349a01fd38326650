// Stand-in for the host platform: the older organisation service, on the administrative view.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, includeSelf);
    }
}
