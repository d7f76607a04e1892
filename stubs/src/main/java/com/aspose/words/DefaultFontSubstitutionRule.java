/*
 * Stand-in for Aspose.Words' default font substitution rule: the name of the fallback font.
 */
package com.aspose.words;

public class DefaultFontSubstitutionRule {
    private String defaultFontName = "Times New Roman";

    public void setDefaultFontName(String defaultFontName) {
        this.defaultFontName = defaultFontName;
    }
}
