/*
 * Stand-in for Aspose.Words' node collection. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class NodeCollection<T extends Node> {
    public abstract int getCount();

    public abstract T get(int index);
}
