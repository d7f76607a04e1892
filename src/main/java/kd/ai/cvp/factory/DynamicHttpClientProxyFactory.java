/*
 * Supplies a shared Apache HttpClient that follows the current CVP proxy configuration, plus a
 * per-request RequestConfig that carries the timeouts and, when the proxy counts as on, the proxy
 * host. Each getHttpClient call reads the latest config from ProxyConfigUtils and compares it with
 * the static cache entry. A version change, or a change in effective proxy state, builds a new
 * client, publishes a new ProxyCache entry and schedules the old client to close later.
 * getProxyRequestConfig reads only the cached config, so it matches the latest state only after
 * getHttpClient has run. isProxyEnabled is the one rule for whether a proxy counts as on.
 */
package kd.ai.cvp.factory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.cvp.core.proxy.CvpProxyConfig;
import kd.ai.cvp.utils.ProxyConfigUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * 动态HTTP客户端代理工厂
 * 开关状态变更检测（开→开、关→关不触发重建）
 */
public class DynamicHttpClientProxyFactory {
    // 线程安全：静态日志实例
    private static final Log logger = LogFactory.getLog(DynamicHttpClientProxyFactory.class);
    // 线程安全：静态缓存容器 + 原子操作（无锁并发）
    private static final AtomicReference<ProxyCache> cache = new AtomicReference<>(new ProxyCache());
    // 延迟关闭旧客户端的守护线程，给进行中的请求留出完成时间
    private static final ScheduledExecutorService closeScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // A daemon thread, so pending delayed closes do not keep the JVM alive. With a single
        // thread, the closes run one after another.
        Thread t = new Thread(r, "cvp-httpclient-closer");
        t.setDaemon(true);
        return t;
    });

    //默认配置 connectionTimeout 和 readTimeout
    private static final int default_connectionTimeout = 5000;
    private static final int default_connectRequestTimeout = 5000;
    /**
     * 600000 ms is ten minutes. It is the default socket timeout and also the delay before a
     * replaced client is closed.
     */
    private static final int default_readTimeout = 600000;

    // 内部缓存类（记录开关状态）
    private static class ProxyCache {
        /**
         * -1 marks the default entry or an entry built from a null config.
         */
        private final int configVersion;
        private final CloseableHttpClient httpClient;
        /**
         * Copy of the config the client was built from. It is null when the client was built from
         * a null config, and isProxyEnabled then treats it as off.
         */
        private final CvpProxyConfig cacheConfig;
        private final boolean lastProxyEnabled; // 记录最后一次配置的开关状态

        /**
         * 默认构造函数，初始化HTTP客户端代理缓存对象
         * 此构造函数没有参数，用于创建默认的缓存对象
         * 它通过调用createDefaultHttpClient静态方法初始化一个默认的HTTP客户端对象，
         * 并设置缓存的版本为-1，代理状态为关闭（false）。
         */
        public ProxyCache() {
            // A latest config with any version other than -1 differs from this entry on the first
            // getHttpClient call and causes a rebuild.
            this.configVersion = -1;
            this.httpClient = createDefaultHttpClient();
            this.lastProxyEnabled = false;
            this.cacheConfig = createDefaultHttpConfig();
        }

        /**
         * 初始化代理缓存类的构造函数
         * @param configVersion 配置版本号，用于跟踪配置的变更
         * @param httpClient HttpClient实例，用于执行HTTP请求
         * @param lastProxyEnabled 最后一次启用代理的状态，用于记录代理启用状态的历史
         * @param cvpProxyConfig CVP代理配置对象，包含代理的相关配置信息
         */
        public ProxyCache(int configVersion, CloseableHttpClient httpClient, boolean lastProxyEnabled, CvpProxyConfig cvpProxyConfig) {
            this.configVersion = configVersion;
            this.httpClient = httpClient;
            this.lastProxyEnabled = lastProxyEnabled;
            this.cacheConfig = cvpProxyConfig;
        }

        public int getConfigVersion() {
            return configVersion;
        }

        public CloseableHttpClient getHttpClient() {
            return httpClient;
        }

        public boolean getLastProxyEnabled() {
            return lastProxyEnabled;
        }

        public CvpProxyConfig getCacheConfig() {
            return cacheConfig;
        }
    }

    /**
     * 创建默认HTTP客户端实例（纯无代理配置，使用连接池管理器）
     * @return 默认HTTP客户端
     */
    private CloseableHttpClient getDefaultHttpClient() {
        // Pool with HttpClient's own defaults. Unlike createDefaultHttpClient, it sets no
        // timeouts, redirect strategy or pool limits.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        HttpClientBuilder httpClientBuilder = HttpClients.custom().setConnectionManager(connManager);
        return httpClientBuilder.build();
    }

    /**
     * 获取HttpClient实例（含开关变更检测）
     * 触发构建HttpClient的三种场景：
     * 1. 初始化（缓存为空）
     * 2. 配置版本变更
     * 3. 代理开关状态变更（开↔关）
     * @return 可用的HttpClient实例
     */
    public CloseableHttpClient getHttpClient() {
        // The latest config may be null. Then only a cached client with the proxy on is rebuilt.
        CvpProxyConfig latestConfig = ProxyConfigUtils.getCvpProxyConfig();
        // Read once, so all three checks and the old client to close come from the same snapshot.
        ProxyCache currentCache = cache.get();

        // 核心检测：是否需要重建HttpClient
        boolean initFlag = currentCache == null;
        // Compares effective state via isProxyEnabled, not the raw switch. Turning the switch on
        // while the host is empty or the port is 0 still counts as off, so nothing is rebuilt.
        // A switched-off bill is not loaded (ProxyConfigUtils reads enabled bills only): null counts as off.
        boolean proxyStatusChanged = currentCache != null // 缓存已存在
                //开关状态变更（开→关 或 关→开）
                && isProxyEnabled(latestConfig) != isProxyEnabled(currentCache.getCacheConfig());
        // 配置版本变更
        boolean versionChanged = latestConfig != null  // 配置正常
                && currentCache != null // 缓存已存在
                && latestConfig.getVersion() != currentCache.getConfigVersion();

        // 仅当需要重建时，才创建新的 HttpClient
        if (initFlag || versionChanged || proxyStatusChanged) {
            // 创建新的 HttpClient
            CloseableHttpClient newClient = createHttpClient(latestConfig);
            // 原子更新缓存（无锁操作）
            cache.set(new ProxyCache(
                    latestConfig != null?latestConfig.getVersion():-1,
                    newClient,
                    isProxyEnabled(latestConfig),
                    buildCacheConfig(latestConfig)
            ));

            // 仅关闭旧客户端，新客户端即时可用
            try {
                // The old client is scheduled to close one read timeout after the new cache entry is
                // published, so later callers already receive the new client and requests still
                // running on the old one can finish. A failure to close is only logged, and
                // the new client is still returned.
                if (currentCache != null) {
                    CloseableHttpClient oldClient = currentCache.getHttpClient();
                    closeScheduler.schedule(() -> closeQuietly(oldClient), default_readTimeout, TimeUnit.MILLISECONDS);
                    logger.info("旧HttpClient将延迟关闭，新客户端是否使用代理：{}", isProxyEnabled(latestConfig));
                }
            } catch (Exception e) {
                logger.warn("关闭旧HttpClient失败", e);
            }

            // Example: cached proxy on, latest config null. proxyStatusChanged is true, and the
            // new entry gets version -1 and a null config. On the next call both sides are off,
            // and versionChanged is false because latest is null, so this client is reused.
            return newClient;
        }

        // 缓存命中，直接返回旧实例（无创建操作）
        return currentCache.getHttpClient();
    }

    /**
     * A failed close is only logged here, because the future returned by schedule is not kept and
     * an escaping exception would go unseen.
     */
    private static void closeQuietly(CloseableHttpClient client) {
        try {
            client.close();
        } catch (Exception e) {
            logger.warn("关闭旧HttpClient失败", e);
        }
    }

    /**
     * 复制一份最新配置用于缓存
     * @param latestConfig 最新的代理配置
     * @return 配置副本，latestConfig为空时返回null
     */
    private CvpProxyConfig buildCacheConfig(CvpProxyConfig latestConfig) {

        CvpProxyConfig cvpProxyConfig = null;
        if ( latestConfig != null ){
            // A field-by-field copy into a new object, so the cache entry does not share the
            // instance returned by ProxyConfigUtils.
            cvpProxyConfig = new CvpProxyConfig(latestConfig.isEnabled(), latestConfig.getHost(), latestConfig.getPort(), latestConfig.getScheme(),
                    latestConfig.getUsername(), latestConfig.getPassword(), latestConfig.getConnectTimeout(), latestConfig.getSocketTimeout(), latestConfig.getVersion());
        }
        return cvpProxyConfig;
    }

    /**
     * 获取请求配置（应用超时+代理）
     * 此方法用于根据当前的配置状态获取最新的请求配置，包括连接超时、套接字超时以及可能的代理设置
     * @return 最新的请求配置对象
     */
    public RequestConfig getProxyRequestConfig() {
        //从缓存中获取当前的代理配置，如果缓存为空则尝试从配置中心获取配置，如果仍然为空则创建默认配置
        ProxyCache proxyCache = cache.get();
        CvpProxyConfig cacheConfig = null;
        if ( proxyCache != null ){
            cacheConfig = proxyCache.getCacheConfig();
        } else {
            cacheConfig = ProxyConfigUtils.getCvpProxyConfig();
            if( cacheConfig == null ){
                cacheConfig = createDefaultHttpConfig();
            }
        }
        //如果配置仍然为空，使用默认配置
        if ( cacheConfig == null ){
            // Reached when the cached entry was built from a null config. The defaults then mean
            // no proxy.
            cacheConfig = createDefaultHttpConfig();
        }
        // Timeouts come from the cached config; the default config gives 5000 ms connect and
        // 600000 ms socket.
        RequestConfig.Builder builder = RequestConfig.custom()
                .setConnectTimeout(cacheConfig.getConnectTimeout())
                .setSocketTimeout(cacheConfig.getSocketTimeout());

        boolean useProxy = isProxyEnabled(cacheConfig);
        if ( useProxy ){
            // Lower-cased, so a stored scheme such as "HTTPS" is used as "https".
            String proxyScheme = cacheConfig.getScheme().toLowerCase();
            // This is the only place a proxy route is set. Clients from createHttpClient carry
            // proxy credentials but no proxy host, so requests need this RequestConfig to go
            // through the proxy.
            HttpHost proxy = new HttpHost(cacheConfig.getHost(), cacheConfig.getPort(), proxyScheme);
            builder.setProxy(proxy);
            logger.debug("请求将使用代理：{}://{}:{}", proxyScheme, cacheConfig.getHost(), cacheConfig.getPort());

        }else {
            logger.debug("代理未配置或配置不正确，请求不使用代理");
        }
        return builder.build();
    }

    /**
     * 内部创建 HttpClient 实例（仅开启时应用代理配置）
     * 此方法用于根据代理配置创建HTTP客户端
     * 如果代理未启用，则创建默认的HTTP客户端
     * 如果代理已启用，创建HTTP客户端，并设置代理认证信息
     *
     * @param config HTTP客户端代理配置
     * @return 可用的HTTP客户端
     */
    private CloseableHttpClient createHttpClient(CvpProxyConfig config) {
        // 仅当开关开启且配置有效时，才配置代理
        boolean useProxy = isProxyEnabled(config);
        // Covers a null config, a switched-off config, an empty host, or a port of 0 or below.
        if (!useProxy) {
            // 开关关闭 或 配置无效：创建纯默认客户端（无任何代理参数）
            logger.info("代理未启用（开关关闭/配置无效），创建纯默认HttpClient");
            return createDefaultHttpClient();
        }

        try {
            // 使用默认的SSL套接字工厂（校验证书与主机名）
            SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();

            // 配置认证信息（如果有）
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // Without a username the provider stays empty and no proxy authentication is offered.
            if (StringUtils.isNotEmpty(config.getUsername())) {
                // 只有在有用户名时才设置认证
                AuthScope authScope = new AuthScope(
                        config.getHost(), // 代理主机
                        config.getPort(), // 代理端口
                        AuthScope.ANY_REALM, // 代理所需的安全域
                        AuthScope.ANY_SCHEME // 代理所需的认证方案
                );
                // The scope is bound to the proxy host and port, so these credentials are matched
                // only for challenges from that endpoint.
                credsProvider.setCredentials(
                        authScope,
                        new UsernamePasswordCredentials(config.getUsername(), config.getPassword())
                );
            }

            // 创建并返回HTTP客户端
            logger.info("创建带代理的HttpClient：{}://{}:{}，版本号：{}",
                    config.getScheme(), config.getHost(), config.getPort(), config.getVersion());

            // No timeouts or pool limits are set on this client, so its own defaults apply unless
            // a request carries a RequestConfig.
            return HttpClients.custom()
                    .setDefaultCredentialsProvider(credsProvider)
                    .setSSLSocketFactory(sslSocketFactory)
                    .build();

        } catch (Exception e) {
            // getHttpClient still records the proxy as enabled for this config, since it stores
            // isProxyEnabled(latestConfig) whichever client comes back.
            logger.error("创建带代理的HttpClient失败，降级为默认客户端", e);
            return createDefaultHttpClient(); // 失败时降级为默认客户端
        }
    }

    /**
     * 创建带有指定配置的默认HttpClient实例
     *
     * @param connectionTimeout 连接超时时间，超过该时间未建立连接将返回错误
     * @param connectRequestTimeout 连接请求超时时间，从连接池获取连接的超时时间
     * @param readTimeout 读取超时时间，建立连接后等待服务器响应的超时时间
     * @return CloseableHttpClient 返回配置好的HttpClient实例
     *
     * 功能说明：
     * - 使用LaxRedirectStrategy允许重定向，类似于浏览器的行为
     * - 配置最大连接数为20，每个路由的最大连接数为10
     * - 超时参数为0时使用默认值
     */
    private CloseableHttpClient createDefaultHttpClient(int connectionTimeout, int connectRequestTimeout, int readTimeout) {
        // Zero means unset: (0, 3000, 0) yields 5000 ms connect, 3000 ms pool wait and 600000 ms
        // read.
        if (connectionTimeout == 0) {
            connectionTimeout = default_connectionTimeout;
        }
        if (connectRequestTimeout == 0) {
            connectRequestTimeout = default_connectRequestTimeout;
        }
        if (readTimeout == 0) {
            readTimeout = default_readTimeout;
        }
        RequestConfig requestConfig = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(connectionTimeout)
                //设置从连接池获取连接的超时时间
                .setConnectionRequestTimeout(connectRequestTimeout)
                //设置请求的超时时间
                .setSocketTimeout(readTimeout)
                .build();
        // LaxRedirectStrategy also follows redirects for POST. With at most 10 connections per
        // route, an eleventh concurrent request to one host waits up to the connection request
        // timeout.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()) // 允许重定向
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnTotal(20)
                .setMaxConnPerRoute(10);
        return httpClientBuilder.build();
    }

    /**
     * 创建默认的CloseableHttpClient实例，用于发送HTTP请求
     *
     * @return CloseableHttpClient 默认的HTTP客户端实例，使用默认超时，不含代理配置
     */
    private static CloseableHttpClient createDefaultHttpClient() {
        // Same settings as the three-argument overload called with all zeros. It is static so the
        // ProxyCache constructor can call it while the static cache field is set up.
        RequestConfig requestConfig = RequestConfig.custom()
                //设置连接超时时间
                .setConnectTimeout(default_connectionTimeout)
                //设置从连接池获取连接的超时时间
                .setConnectionRequestTimeout(default_connectRequestTimeout)
                //设置请求的超时时间
                .setSocketTimeout(default_readTimeout)
                .build();
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy()) // 允许重定向
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnTotal(20)
                .setMaxConnPerRoute(10);
        return httpClientBuilder.build();
    }

    /**
     * 辅助方法：判断当前配置是否启用代理（开关+配置有效）
     *
     * @param config CVP代理配置对象，包含代理相关的设置信息
     * @return boolean 返回代理是否启用，true表示启用，false表示未启用
     */
    private boolean isProxyEnabled(CvpProxyConfig config) {
        if ( config == null ){
            return false;
        }
        // Example: enabled with a host and port 8080 gives true, while the same config with port
        // -1 gives false.
        return config.isEnabled() && StringUtils.isNotEmpty(config.getHost()) && config.getPort() > 0;
    }

    /**
     * 创建默认的HTTP配置对象。
     * 该方法用于生成一个基本的HTTP配置实例，不依赖于外部配置或环境变量。
     *
     * @return CvpProxyConfig 返回一个新创建的CvpProxyConfig对象，该对象封装了HTTP请求的配置信息。
     */
    private static CvpProxyConfig createDefaultHttpConfig() {
        // enabled false and port 0 keep isProxyEnabled false. Version -1 matches the default cache
        // entry.
        return new CvpProxyConfig(false, "", 0, "", "", "",
                default_connectionTimeout, default_readTimeout, -1);
    }
}
