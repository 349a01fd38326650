package kd.bos.permission.model.perm.admingroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A business unit in the range of an admin group; identified within the group by the org. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdmGrpBizUnit extends AdmGrpOrg {

    public AdmGrpBizUnit() {
    }

    public AdmGrpBizUnit(Long id, Long adminGroupId, String adminGroupNumber, String adminGroupName, Long orgId, String orgNumber, String orgName, String orgLongNumber, boolean corporateOrg) {
        super(id, adminGroupId, adminGroupNumber, adminGroupName, orgId, orgNumber, orgName, orgLongNumber, corporateOrg);
    }
}
