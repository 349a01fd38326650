package kd.bos.permission.model;

/** Admin type of a user by its code: the top admins (system, security, audit, super) and org admins. */
public enum AdminType {
    SYSTEM_ADMIN("1"),
    SECURITY_ADMIN("2"),
    AUDIT_ADMIN("3"),
    SUPER_ADMIN("10"),
    ORG_ADMIN("20");

    private final String value;

    AdminType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a code or tag, null for an unknown one. */
    public static AdminType getAdminType(String value) {
        for (AdminType one : values()) {
            if (one.value.equals(value)) {
                return one;
            }
        }
        return null;
    }
}
