/*
 * Stand-in for Aspose.Words' paragraph format. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class ParagraphFormat {
    public abstract int getOutlineLevel();

    public abstract String getStyleName();
}
