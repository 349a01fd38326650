package kd.bos.permission.enums;

/** The parts of a common role that a request changes or a query returns. */
public enum ComRoleContentEnum {
    BASE("base"),
    FUNC("func"),
    FIELD("field"),
    NEWDR("newdr"),
    ADMINGROUP("admingroup");

    private final String type;

    ComRoleContentEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
