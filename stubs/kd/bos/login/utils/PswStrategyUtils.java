// Stand-in for the host platform: the password strategy; a tenant's default password is the setting user.defaultPassword.<tenant>.
package kd.bos.login.utils;

import kd.bos.util.EncryptUtils;

public class PswStrategyUtils {
    public static String getEncryptedUserDefaultPsw(String tenantId) {
        return EncryptUtils.encryptPSW(System.getProperty("user.defaultPassword." + tenantId, "Kd@123456"));
    }
}
