package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/** Public state of a common role: 0 private, 1 assigned to admin groups, 2 public. */
public enum EnumsUseScope {
    PRIVATE("0", "不公开", "EnumsUseScope_0"),
    ASSIGN("1", "分配", "EnumsUseScope_1"),
    PUBLIC("2", "公开", "EnumsUseScope_2");

    private final String type;
    private final String name;
    private final String resKey;

    EnumsUseScope(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    /** Code as stored -> display name in the current language, in declaration order. */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        for (EnumsUseScope one : values()) {
            map.put(one.type, ResManager.loadKDString(one.name, one.resKey, "bos-mservice-permission"));
        }
        return map;
    }
}
