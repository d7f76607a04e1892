/*
 * Stand-in for the host platform's "ais" service AisEntityService (a BOS service), as the test
 * console calls it: validAisUsable answers whether the algorithm service the app is configured with
 * (cvp.ocr.service.host, or the older algo.ocr.service.ip) accepts a connection.
 */
package stubs.ais;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class AisEntityService {

    public boolean validAisUsable() {
        String host = System.getProperty("cvp.ocr.service.host");
        if (host == null || host.trim().isEmpty()) {
            host = System.getProperty("algo.ocr.service.ip");
        }
        if (host == null || host.trim().isEmpty()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            URI uri = URI.create(host.contains("://") ? host.trim() : "http://" + host.trim());
            int port = uri.getPort() > 0 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
            socket.connect(new InetSocketAddress(uri.getHost(), port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
