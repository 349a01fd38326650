package kd.bos.permission.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/** Data status of a bill or base-data row. */
public enum EnumsDataStatus {
    SAVE("A", "暂存", "EnumsDataStatus_0"),
    SUBMIT("B", "已提交", "EnumsDataStatus_1"),
    AUDIT("C", "已审核", "EnumsDataStatus_2");

    private final String type;
    private final String name;
    private final String resKey;

    EnumsDataStatus(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    /** Code as stored -> display name in the current language, in declaration order. */
    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        for (EnumsDataStatus one : values()) {
            map.put(one.type, ResManager.loadKDString(one.name, one.resKey, "bos-mservice-permission"));
        }
        return map;
    }
}
