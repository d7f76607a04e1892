/*
 * Stand-in for Aspose.Words' document node. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class Node {
    public abstract int getNodeType();

    public abstract String getText();

    public abstract NodeCollection getChildNodes(int type, boolean deep);
}
