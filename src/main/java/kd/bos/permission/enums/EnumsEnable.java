package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/** Enable flag as stored (CHAR(1)). */
public enum EnumsEnable {
    ENABLE("1", "可用", "EnumsEnable_0"),
    DISABLE("0", "禁用", "EnumsEnable_1");

    private final String type;
    private final String name;
    private final String resKey;

    EnumsEnable(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    /** Code as stored -> display name in the current language, in declaration order. */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        for (EnumsEnable one : values()) {
            map.put(one.type, ResManager.loadKDString(one.name, one.resKey, "bos-mservice-permission"));
        }
        return map;
    }
}
