/*
 * Stand-in for Aspose.Words' warning callback interface.
 */
package com.aspose.words;

public interface IWarningCallback {
    void warning(WarningInfo info);
}
