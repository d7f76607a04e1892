/*
 * Stand-in for Aspose.Words' node type codes (only those the project reads).
 */
package com.aspose.words;

public final class NodeType {
    public static final int ANY = -1;
    public static final int BODY = 3;
    public static final int TABLE = 5;
    public static final int ROW = 6;
    public static final int CELL = 7;
    public static final int PARAGRAPH = 8;
    public static final int SHAPE = 18;
    public static final int SECTION = 2;

    private NodeType() {
    }
}
