/*
 * Stand-in for Aspose.Words' node collections (sections, rows, cells, child nodes).
 */
package com.aspose.words;

import java.util.List;

public class NodeCollection<T extends Node> {
    private final List<T> nodes;

    NodeCollection(List<T> nodes) {
        this.nodes = nodes;
    }

    public int getCount() {
        return nodes.size();
    }

    public T get(int index) {
        return nodes.get(index);
    }
}
