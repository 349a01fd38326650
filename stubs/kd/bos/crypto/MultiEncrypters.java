// Stand-in for the host platform: the symmetric encrypters, on JDK ciphers (CBC, random IV before the cipher text, Base64).
package kd.bos.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MultiEncrypters {
    private static final List<AlgorithmDesc> ALGORITHMS = List.of(
            new AlgorithmDesc("AES/CBC/PKCS5Padding", List.of(128, 192, 256)),
            new AlgorithmDesc("DESede/CBC/PKCS5Padding", List.of(192)));
    private static final SecureRandom RANDOM = new SecureRandom();

    public static List<AlgorithmDesc> getAllAlgorithm() {
        return ALGORITHMS;
    }

    /** A new cipher of the algorithm; a cipher is not safe for use by two threads at once. */
    public static Cipher getCipher(String algorithm) {
        for (AlgorithmDesc desc : ALGORITHMS) {
            if (desc.getTransformation().equalsIgnoreCase(algorithm)) {
                try {
                    return Cipher.getInstance(desc.getTransformation());
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
    }

    public static String encrypt(String algorithm, String workKey, int length, String data) {
        return encrypt(getCipher(algorithm), workKey, length, data);
    }

    public static String decrypt(String algorithm, String workKey, int length, String data) {
        return decrypt(getCipher(algorithm), workKey, length, data);
    }

    public static String encrypt(Cipher cipher, String workKey, int length, String data) {
        try {
            byte[] iv = new byte[cipher.getBlockSize()];
            RANDOM.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key(cipher, workKey, length), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static String decrypt(Cipher cipher, String workKey, int length, String data) {
        try {
            byte[] in = Base64.getDecoder().decode(data);
            int n = cipher.getBlockSize();
            cipher.init(Cipher.DECRYPT_MODE, key(cipher, workKey, length), new IvParameterSpec(in, 0, n));
            return new String(cipher.doFinal(in, n, in.length - n), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The key of the given bit length, taken from the SHA-256 digest of the work key. */
    private static SecretKeySpec key(Cipher cipher, String workKey, int length) throws GeneralSecurityException {
        String name = cipher.getAlgorithm().split("/")[0];
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(workKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, length / 8), name);
    }
}
