/*
 * Holds an immutable snapshot of the HTTP proxy settings used when calling the algorithm service.
 * Every field is final and set once by the constructor, and only getters are exposed. A component
 * that keeps an HttpClient can compare version values to decide whether the client must be
 * rebuilt.
 */
package kd.ai.cvp.core.proxy;

import java.io.Serializable;

/**
 * @desc: 视觉服务访问算法服务时的 HTTP 代理配置（单据 cvp_proxy_config）
 */
public class CvpProxyConfig implements Serializable {

    private static final long serialVersionUID = 1720965241296566732L;

    private final boolean enabled; //是否启用代理
    private final String host; //代理主机
    private final int port; //代理端口
    private final String scheme; //代理协议：http/https
    private final String username; //代理用户名，可为空
    private final String password; //代理密码
    private final int connectTimeout; //连接超时（毫秒）
    private final int socketTimeout; //读取超时（毫秒）
    private final int version; //配置版本，变化时重建 HttpClient

    /**
     * Stores every value exactly as given. Nothing here checks the port range, scheme, credentials
     * or timeouts, so callers must pass values that are already valid.
     */
    public CvpProxyConfig(boolean enabled, String host, int port, String scheme, String username, String password,
                          int connectTimeout, int socketTimeout, int version) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.username = username;
        this.password = password;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getVersion() {
        return version;
    }
}
