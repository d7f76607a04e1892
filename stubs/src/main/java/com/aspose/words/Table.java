/*
 * Stand-in for Aspose.Words' table: its rows.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

public class Table extends Node {
    Table() {
        super(NodeType.TABLE);
    }

    public NodeCollection<Row> getRows() {
        List<Row> rows = new ArrayList<>();
        for (Node child : children) {
            rows.add((Row) child);
        }
        return new NodeCollection<>(rows);
    }
}
