/*
 * Stand-in for Aspose.Words' warning type codes (only those the project reads).
 */
package com.aspose.words;

public final class WarningType {
    public static final int FONT_SUBSTITUTION = 0x00020000;

    private WarningType() {
    }
}
