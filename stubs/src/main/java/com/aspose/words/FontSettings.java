/*
 * Stand-in for Aspose.Words' font settings: the fonts folder and the substitution rules are kept as
 * given.
 */
package com.aspose.words;

public class FontSettings {
    private String fontsFolder;
    private boolean recursive;
    private final FontSubstitutionSettings substitutionSettings = new FontSubstitutionSettings();

    /**
     * Only stores the path; Aspose.Words would scan this folder for fonts.
     */
    public void setFontsFolder(String fontFolder, boolean recursive) {
        this.fontsFolder = fontFolder;
        this.recursive = recursive;
    }

    public FontSubstitutionSettings getSubstitutionSettings() {
        return substitutionSettings;
    }
}
