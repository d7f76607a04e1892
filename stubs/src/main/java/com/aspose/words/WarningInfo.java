/*
 * Stand-in for Aspose.Words' warning passed to an IWarningCallback. Only the members the Word classes call are declared; no
 * instance is ever made, as Document refuses to read a document here.
 */
package com.aspose.words;

public abstract class WarningInfo {
    public abstract int getWarningType();

    public abstract String getDescription();
}
