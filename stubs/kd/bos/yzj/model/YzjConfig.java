// Stand-in for the host platform: the directory sync settings (sync mode: setting yzj.syncMode).
package kd.bos.yzj.model;

public class YzjConfig {
    public int getSyncMode() {
        return Integer.getInteger("yzj.syncMode", 0);
    }
}
