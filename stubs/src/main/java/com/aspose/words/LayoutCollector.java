/*
 * Stand-in for Aspose.Words' layout collector. It needs a Document, which refuses here, so it
 * refuses too.
 */
package com.aspose.words;

public class LayoutCollector {

    public LayoutCollector(Document doc) {
        throw Document.absent();
    }

    public int getStartPageIndex(Node node) {
        throw Document.absent();
    }
}
