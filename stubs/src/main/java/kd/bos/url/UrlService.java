/*
 * Stand-in for the host platform's URL service (kd.bos). The domain is the system property
 * "cvp.domain.url" (default http://localhost/app). File URLs carry the stored path in their
 * "path" parameter, which the file services read back (FileServiceExt.getRealPath).
 */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("cvp.domain.url", "http://localhost/app");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getImageFullUrl(String path) {
        return fileUrl("image/download.do", path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return fileUrl("attachment/preview.do", path);
    }

    private static String fileUrl(String action, String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + "/" + action + "?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
