// Stand-in for the host platform: the kinds of base-data log, each kept in its own table.
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    PERM("perm", "t_perm_log");

    private final String type;
    private final String table;

    EnumBDLogType(String type, String table) {
        this.type = type;
        this.table = table;
    }

    public String getType() {
        return type;
    }

    public String getTable() {
        return table;
    }

    public static EnumBDLogType of(String type) {
        for (EnumBDLogType t : values()) {
            if (t.type.equals(type)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown base-data log type " + type);
    }
}
