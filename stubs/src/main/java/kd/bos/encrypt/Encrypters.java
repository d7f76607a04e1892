/*
 * Stand-in for the host platform's stored-data encryption (kd.bos): a reversible encoding of
 * text (a marker plus Base64 of the UTF-8 bytes). Text without the marker was never encoded
 * here and is returned by decode as it is.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String MARKER = "{enc}";

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return MARKER + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(MARKER)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARKER.length())), StandardCharsets.UTF_8);
    }
}
