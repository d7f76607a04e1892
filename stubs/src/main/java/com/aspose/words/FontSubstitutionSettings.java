/*
 * Stand-in for Aspose.Words' font substitution settings: the default-font rule and the
 * font-config rule.
 */
package com.aspose.words;

public class FontSubstitutionSettings {
    private final DefaultFontSubstitutionRule defaultFontSubstitution = new DefaultFontSubstitutionRule();
    private final FontConfigSubstitutionRule fontConfigSubstitution = new FontConfigSubstitutionRule();

    public DefaultFontSubstitutionRule getDefaultFontSubstitution() {
        return defaultFontSubstitution;
    }

    public FontConfigSubstitutionRule getFontConfigSubstitution() {
        return fontConfigSubstitution;
    }
}
