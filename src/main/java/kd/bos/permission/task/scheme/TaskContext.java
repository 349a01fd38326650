/*
 * An immutable set of values that one batch's chunk tasks read: an algorithm name, the work key, a
 * length handed along with the key to MultiEncrypters, and the direction.
 */
package kd.bos.permission.task.scheme;

/** What every chunk task of one batch encryption or decryption shares. */
public class TaskContext {
    private final String algorithm;
    private final String workKey;
    private final int length;
    /**
     * True makes DataProcessingTask encrypt each value; false makes it decrypt.
     */
    private final boolean isEncrypt;

    public TaskContext(String algorithm, String workKey, int length, boolean isEncrypt) {
        this.algorithm = algorithm;
        this.workKey = workKey;
        this.length = length;
        this.isEncrypt = isEncrypt;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getWorkKey() {
        return workKey;
    }

    public int getLength() {
        return length;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }
}
