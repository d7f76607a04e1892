/*
 * Stand-in for Aspose.Words' drawing shape. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class Shape extends Node {
    public abstract boolean hasImage();
}
