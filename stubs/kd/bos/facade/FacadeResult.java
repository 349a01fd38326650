// Stand-in for the host platform: the answer of a lifecycle facade: code 1 lets the operation go on, 0 stops it.
package kd.bos.facade;

public class FacadeResult {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
