/*
 * Stand-in for Aspose.Words' table. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class Table extends Node {
    public abstract NodeCollection<Row> getRows();
}
