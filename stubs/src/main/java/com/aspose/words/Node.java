/*
 * Stand-in for Aspose.Words' document node: a type code, its text and its child nodes.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

public class Node {
    final int nodeType;
    final List<Node> children = new ArrayList<>();
    /** Page the node starts on, 1-based, counted from the page breaks met while reading. */
    int page = 1;

    Node(int nodeType) {
        this.nodeType = nodeType;
    }

    public int getNodeType() {
        return nodeType;
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Node child : children) {
            sb.append(child.getText());
        }
        return sb.toString();
    }

    /** Children of the given type (NodeType.ANY for all); with deep, the whole subtree. */
    public NodeCollection getChildNodes(int type, boolean deep) {
        List<Node> found = new ArrayList<>();
        collect(type, deep, found);
        return new NodeCollection<>(found);
    }

    private void collect(int type, boolean deep, List<Node> found) {
        for (Node child : children) {
            if (type == NodeType.ANY || child.nodeType == type) {
                found.add(child);
            }
            if (deep) {
                child.collect(type, true, found);
            }
        }
    }
}
