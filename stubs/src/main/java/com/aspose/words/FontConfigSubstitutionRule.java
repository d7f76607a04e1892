/*
 * Stand-in for Aspose.Words' font-config substitution rule: on or off.
 */
package com.aspose.words;

public class FontConfigSubstitutionRule {
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
