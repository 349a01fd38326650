/*
 * Carries one file of the upgrade pre-process as two plain strings: a name and a body.
 */
package kd.bos.permission.model.perm.req.upgrade;

/** A file handed to the upgrade pre-process. */
public class PermUpgradePreProcessFile {
    private String fileName;
    /**
     * The whole body held in memory as one String.
     */
    private String content;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
