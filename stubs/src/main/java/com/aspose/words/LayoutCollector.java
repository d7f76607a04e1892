/*
 * Stand-in for Aspose.Words' layout collector: the page a node starts on, as counted from the page
 * breaks found while the document was read.
 */
package com.aspose.words;

public class LayoutCollector {

    public LayoutCollector(Document doc) {
    }

    public int getStartPageIndex(Node node) {
        return node.page;
    }
}
