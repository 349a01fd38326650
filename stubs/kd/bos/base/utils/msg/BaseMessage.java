// Stand-in for the host platform: the base-data messages, by code.
package kd.bos.base.utils.msg;

import kd.bos.dataentity.resource.ResManager;

public class BaseMessage {
    public static String getMessage(String code) {
        switch (code) {
            case "M00002":
                return ResManager.loadKDString("人员ID不能为空。", "BaseMessage_M00002", "bos-base-utils");
            case "M00062":
                return ResManager.loadKDString("人员不存在。", "BaseMessage_M00062", "bos-base-utils");
            // Only these two codes get text in this stub, and any other code comes back as the
            // code itself; the host class holds texts for many more codes.
            default:
                return code;
        }
    }
}
