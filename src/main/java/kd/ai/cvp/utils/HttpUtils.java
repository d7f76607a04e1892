/*
 * Sends an HTTP GET with retries and returns the response body decoded as UTF-8. One client is
 * created for all attempts and closed in finally, and each attempt builds a fresh request with the
 * given headers. A non-200 status is turned into an IOException so it is retried like a network
 * error. Waits between attempts grow linearly, and after the last failure an IOException carrying
 * the last cause is thrown.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * 发送带重试机制的GET请求
     * @param url 请求URL
     * @param headers 请求头
     * @param maxRetries 最大重试次数
     * @return 响应内容
     * @throws IOException 网络异常
     */
	public static String sendHttpGetWithRetry(String url, Map<String, String> headers, int maxRetries) throws IOException {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        IOException lastException = null;
        
        try {
            // Makes up to maxRetries + 1 attempts, so 0 means a single try. A negative value makes
            // no attempt and ends with an IOException whose cause is null.
            for (int retryCount = 0; retryCount <= maxRetries; retryCount++) {
                HttpGet httpGet = new HttpGet(url);
                
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        httpGet.setHeader(header.getKey(), header.getValue());
                    }
                }
                
                // The response is closed at the end of every attempt. On success it is closed
                // before finally closes the client.
                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    HttpEntity entity = response.getEntity();
                    int statusCode = response.getStatusLine().getStatusCode();
                    
                    // Any status other than 200, including other 2xx codes, is treated as a
                    // failure.
                    if (statusCode != 200) {
                        throw new IOException("HTTP请求失败，状态码: " + statusCode);
                    }
                    
                    return EntityUtils.toString(entity, "UTF-8");
                    
                } catch (IOException e) {
                    lastException = e;
                    if (retryCount < maxRetries) {
                        System.out.println("请求失败，正在进行第 " + (retryCount + 1) + " 次重试...");
                        try {
                            // Waits 1s, 2s, 3s and so on. There is no wait after the final
                            // attempt.
                            Thread.sleep(1000 * (retryCount + 1));
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            // Restores the interrupt flag and stops retrying at once rather than
                            // continuing the loop.
                            throw new IOException("请求被中断", ie);
                        }
                    }
                }
            }
        } finally {
            try {
                httpClient.close();
            } catch (IOException e) {
                System.err.println("关闭HttpClient时发生异常: " + e.getMessage());
            }
        }
        
        // Reached only after every attempt has failed, with the last failure attached as the
        // cause.
        throw new IOException("请求失败，已达到最大重试次数: " + maxRetries, lastException);
    }
}
