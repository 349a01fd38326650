// Stand-in for the host platform: salted password hashing (PBKDF2 with HMAC-SHA256 of the JDK).
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordEncryptUtil {
    /** The salt of a user's password: its id. */
    public static String getCorrectUserIDSalt(String userId) {
        return "user:" + userId.trim();
    }

    public static String getEncryptePasswordWithSalt(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String stored) {
        return getEncryptePasswordWithSalt(password, salt).equals(stored);
    }
}
