package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/** Yes/no flag as stored (CHAR(1)). */
public enum EnumsYesNo {
    YES("1", "是", "EnumsYesNo_0"),
    NO("0", "否", "EnumsYesNo_1");

    private final String type;
    private final String name;
    private final String resKey;

    EnumsYesNo(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    /** Code as stored -> display name in the current language, in declaration order. */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        for (EnumsYesNo one : values()) {
            map.put(one.type, ResManager.loadKDString(one.name, one.resKey, "bos-mservice-permission"));
        }
        return map;
    }
}
