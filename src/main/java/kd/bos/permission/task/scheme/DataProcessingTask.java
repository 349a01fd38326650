/*
 * A chunk worker: each instance rewrites the models in its index range of a shared list, with
 * direction, work key and length taken from the shared TaskContext. setCipher is meant to run
 * before process, since the cipher field is otherwise null when handed to MultiEncrypters.
 */
package kd.bos.permission.task.scheme;

import java.util.List;

import javax.crypto.Cipher;

import kd.bos.crypto.MultiEncrypters;
import kd.bos.db.privacy.model.PrivacyDataModel;

/** Encrypts or decrypts, in place, the values of data[start, end) with a cipher of its own. */
public class DataProcessingTask {
    private final TaskContext context;
    private final List<PrivacyDataModel> data;
    private final int start;
    private final int end;
    private Cipher cipher;

    public DataProcessingTask(TaskContext context, List<PrivacyDataModel> data, int start, int end) {
        this.context = context;
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void process() {
        // The range is half-open, so start 0 and end 3 touches indices 0, 1 and 2, and start equal
        // to end touches none.
        for (int i = start; i < end; i++) {
            PrivacyDataModel model = data.get(i);
            String value = model.getValue();
            // Null values are skipped and stay null.
            if (value == null) {
                continue;
            }
            model.setValue(context.isEncrypt()
                    ? MultiEncrypters.encrypt(cipher, context.getWorkKey(), context.getLength(), value)
                    : MultiEncrypters.decrypt(cipher, context.getWorkKey(), context.getLength(), value));
        }
    }
}
