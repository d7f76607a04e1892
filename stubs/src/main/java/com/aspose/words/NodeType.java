/*
 * Stand-in for Aspose.Words' node type codes (only those the Word classes read).
 */
package com.aspose.words;

public final class NodeType {
    public static final int ANY = -1;
    public static final int TABLE = 5;
    public static final int PARAGRAPH = 8;
    public static final int SHAPE = 18;

    private NodeType() {
    }
}
