/*
 * Stand-in for Aspose.Words' drawing shape; here only pictures found in a paragraph's runs.
 */
package com.aspose.words;

public class Shape extends Node {
    Shape() {
        super(NodeType.SHAPE);
    }

    public boolean hasImage() {
        return true;
    }
}
