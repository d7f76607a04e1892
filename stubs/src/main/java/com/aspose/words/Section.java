/*
 * Stand-in for Aspose.Words' section: holds one body.
 */
package com.aspose.words;

public class Section extends Node {
    final Body body = new Body();

    Section() {
        super(NodeType.SECTION);
        children.add(body);
    }

    public Body getBody() {
        return body;
    }
}
