package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

/** The texts of permission logs and import messages: kinds of change (the operation button) and of permission. */
public class ConstantsHelper {
    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    public static String getAdd() {
        return ResManager.loadKDString("新增", "ConstantsHelper_0", SYSTEM_TYPE);
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_1", SYSTEM_TYPE);
    }

    public static String getUpdate() {
        return ResManager.loadKDString("修改", "ConstantsHelper_2", SYSTEM_TYPE);
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_3", SYSTEM_TYPE);
    }

    public static String getDataRule() {
        return ResManager.loadKDString("数据规则", "ConstantsHelper_4", SYSTEM_TYPE);
    }

    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_5", SYSTEM_TYPE);
    }

    public static String getFieldPerm() {
        return ResManager.loadKDString("字段权限", "ConstantsHelper_6", SYSTEM_TYPE);
    }

    /** Prefix of a message about a business role's supplementary permission row. */
    public static String getBcPerm2() {
        return ResManager.loadKDString("补充权限：", "ConstantsHelper_7", SYSTEM_TYPE);
    }

    /** Prefix of a message about a business role's forbidden permission row. */
    public static String getForbidPerm2() {
        return ResManager.loadKDString("禁用权限：", "ConstantsHelper_8", SYSTEM_TYPE);
    }
}
