/*
 * Stand-in for Aspose.Words' licence loader. No licence is ever accepted here: every call refuses, as
 * a missing or invalid licence would.
 */
package com.aspose.words;

import java.io.InputStream;

public class License {

    /**
     * The stream is never read, unlike in Aspose.Words.
     */
    public void setLicense(InputStream stream) {
        throw new IllegalStateException("Aspose.Words licence refused: no valid licence is available.");
    }
}
