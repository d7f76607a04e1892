/*
 * Stand-in for the host platform's file service extension (kd.bos): turns a file URL into the
 * storage path it names (its "path" parameter); any other text is taken as a path, less a
 * trailing query string.
 */
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FileServiceExt {

    public String getRealPath(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        if (query < 0) {
            return url;
        }
        for (String param : url.substring(query + 1).split("&")) {
            if (param.startsWith("path=")) {
                return URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
            }
        }
        return url.substring(0, query);
    }
}
