/*
 * Stand-in for Aspose.Words' section body: paragraphs and tables in document order.
 */
package com.aspose.words;

public class Body extends Node {
    Body() {
        super(NodeType.BODY);
    }
}
