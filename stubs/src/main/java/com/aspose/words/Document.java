/*
 * Stand-in for Aspose.Words' document. Its users (WordExtractService, CvpWordUtils) stop at the
 * refused licence before they make one; nothing here reads, lays out or saves a document, so every
 * member refuses.
 */
package com.aspose.words;

import java.io.InputStream;
import java.io.OutputStream;

public class Document {

    /**
     * Aspose.Words would read a document from the stream; this stub throws
     * UnsupportedOperationException instead.
     */
    public Document(InputStream stream) {
        throw absent();
    }

    public Document(String fileName) {
        throw absent();
    }

    public NodeCollection<Section> getSections() {
        throw absent();
    }

    public int getPageCount() {
        throw absent();
    }

    public void updatePageLayout() {
        throw absent();
    }

    public void setWarningCallback(IWarningCallback callback) {
        throw absent();
    }

    public void setFontSettings(FontSettings fontSettings) {
        throw absent();
    }

    public void save(OutputStream out, int saveFormat) {
        throw absent();
    }

    public void save(String fileName, int saveFormat) {
        throw absent();
    }

    public void cleanup() {
        throw absent();
    }

    static UnsupportedOperationException absent() {
        return new UnsupportedOperationException("Aspose.Words is not available here");
    }
}
