// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private String longNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
