/*
 * Stand-in for Aspose.Words' table cell. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class Cell extends Node {
    public abstract CellFormat getCellFormat();
}
