/*
 * Stand-in for Aspose.Words' section. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class Section extends Node {
    public abstract Body getBody();
}
