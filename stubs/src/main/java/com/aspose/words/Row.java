/*
 * Stand-in for Aspose.Words' table row: its cells.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

public class Row extends Node {
    Row() {
        super(NodeType.ROW);
    }

    public NodeCollection<Cell> getCells() {
        List<Cell> cells = new ArrayList<>();
        for (Node child : children) {
            cells.add((Cell) child);
        }
        return new NodeCollection<>(cells);
    }
}
