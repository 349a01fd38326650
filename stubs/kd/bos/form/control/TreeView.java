// Stand-in for the host platform: a tree control held in memory: its nodes, the focused node and the last clicked node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView {
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;
    private String clickedNodeId;

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        clickedNodeId = nodeId;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

}
