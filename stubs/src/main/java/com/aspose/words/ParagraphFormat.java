/*
 * Stand-in for Aspose.Words' paragraph format: outline level (9 = body text) and style name.
 */
package com.aspose.words;

public class ParagraphFormat {
    private final int outlineLevel;
    private final String styleName;

    ParagraphFormat(int outlineLevel, String styleName) {
        this.outlineLevel = outlineLevel;
        this.styleName = styleName;
    }

    public int getOutlineLevel() {
        return outlineLevel;
    }

    public String getStyleName() {
        return styleName;
    }
}
