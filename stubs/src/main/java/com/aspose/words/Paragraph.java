/*
 * Stand-in for Aspose.Words' paragraph: its text (ending with the paragraph mark), its format and its
 * picture shapes.
 */
package com.aspose.words;

public class Paragraph extends Node {
    final String text;
    final ParagraphFormat format;

    Paragraph(String text, int outlineLevel, String styleName) {
        super(NodeType.PARAGRAPH);
        this.text = text;
        this.format = new ParagraphFormat(outlineLevel, styleName);
    }

    @Override
    public String getText() {
        return text + "\r";
    }

    public ParagraphFormat getParagraphFormat() {
        return format;
    }
}
