/*
 * Carries one business role between callers and PermissionService's business-role methods, through
 * getters and setters over its id, number, name, remark, enable flag and user types, plus two
 * lists of nested values. CommonRole and BizRoleOrg are kept in those lists. BizRolePerm and
 * BizRoleDisPerm are not fields of the role; they travel on their own, as lists passed with a
 * bizRoleId to bizRoleAssignFuncPerm and bizRoleDisFuncPerm or returned by the matching getters.
 * Setters store the reference they are given, so a list passed in stays shared with the caller.
 * All five types are Serializable.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/** A business role (perm_busirole) with its common roles and orgs. */
public class BizRoleInfo implements Serializable {
    /**
     * Boxed, so it is null until set. getBizRoleInfoById, modifyBizRoleCommRoles and the other
     * id-based business-role calls take this Long.
     */
    private Long id;
    private String number;
    private String name;
    private String remark;
    /**
     * Primitive, so a new instance starts as false until setEnable(true) is called.
     */
    private boolean enable;
    /** The user types it applies to: user-type ids, comma-separated (as BusiRole's type). */
    private String userType;
    /**
     * Neither list is created here, and both stay null until a setter runs. Code that builds or
     * reads a role must check for null before iterating.
     */
    private List<CommonRole> commonRoles;
    private List<BizRoleOrg> bizRoleOrgs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public List<CommonRole> getCommonRoles() {
        return commonRoles;
    }

    public void setCommonRoles(List<CommonRole> commonRoles) {
        this.commonRoles = commonRoles;
    }

    public List<BizRoleOrg> getBizRoleOrgs() {
        return bizRoleOrgs;
    }

    public void setBizRoleOrgs(List<BizRoleOrg> bizRoleOrgs) {
        this.bizRoleOrgs = bizRoleOrgs;
    }

    /** A common role of the business role. */
    public static class CommonRole implements Serializable {
        /**
         * A String id, unlike the Long ids of the business role and its orgs. It matches the
         * String roleId that PermissionService's common-role methods take.
         */
        private String roleId;

        public String getRoleId() {
            return roleId;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }
    }

    /** An org of the business role, with or without its sub-orgs. */
    public static class BizRoleOrg implements Serializable {
        /**
         * Boxed, so it is null until set. includeSub is primitive and starts as false.
         */
        private Long orgId;
        private boolean includeSub;

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public boolean isIncludeSub() {
            return includeSub;
        }

        public void setIncludeSub(boolean includeSub) {
            this.includeSub = includeSub;
        }
    }

    /** A function permission the business role adds. */
    public static class BizRolePerm implements Serializable {
        /**
         * Has the same three String fields as BizRoleDisPerm. Keeping them as two types lets the
         * compiler stop a shield list from being passed where a grant list is expected.
         */
        private String appId;
        private String entityNum;
        private String permItemId;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public void setEntityNum(String entityNum) {
            this.entityNum = entityNum;
        }

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }
    }

    /** A function permission the business role shields. */
    public static class BizRoleDisPerm implements Serializable {
        private String appId;
        private String entityNum;
        private String permItemId;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getEntityNum() {
            return entityNum;
        }

        public void setEntityNum(String entityNum) {
            this.entityNum = entityNum;
        }

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }
    }
}
