// Stand-in for the host platform: SHA digests on the JDK.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class SHAUtils {
    /** The SHA-256 digest of the UTF-8 text, as lower-case hex. */
    public static String getSHA256StrJava(String str) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
