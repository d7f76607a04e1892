/*
 * Obtains access tokens from a remote login service over HTTP in several ways. One is a two-step
 * flow that trades app credentials for an app token and then trades that token for a user access
 * token. Others are a single login call that asks for a JWT and an OAuth-style client credential
 * request carrying a caller-supplied nonce and timestamp. The last is a ticket flow, where the
 * ticket comes from a login service singleton looked up by class name. Every flow builds a JSON
 * body and goes through the shared sendPostRequest, which retries non-200 replies and returns the
 * raw body text.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class AccessTokenUtils {
    /**
     * Fully qualified class name that getERPAccessToken resolves at runtime through
     * TypesContainer.
     */
    private static final String LOGINAUTHENTICATION_SERVICE_CLASSNAME = "kd.bos.login.service.impl.LoginAuthenticationServiceImpl";

    private static Log logger = LogFactory.getLog(AccessTokenUtils.class);
    /**
     * 通过两步式登录获取Token
     * 
     * @param baseUrl    API基础URL
     * @param appId      应用ID
     * @param appSecret  应用密钥
     * @param tenantId   租户ID
     * @param accountId  账号ID
     * @param user       用户名
     * @param userType   用户类型
     * @return 返回Token
     * @throws Exception 调用异常
     */
    public static String getAccessTokenByTwoSteps(String baseUrl, String appId, 
                                                 String appSecret, String tenantId, 
                                                 String accountId, String user, 
                                                 String userType) throws Exception {
        // 第一步：获取app_token
        String appToken = getAppToken(baseUrl, appId, appSecret, tenantId, accountId);
        
        // 第二步：使用app_token获取access_token
        String accessToken = getAccessTokenByAppToken(baseUrl, appToken, tenantId, accountId, user, userType);
        
        return accessToken;
    }

    /**
     * 获取App Token
     */
    private static String getAppToken(String baseUrl, String appId, 
                                    String appSecret, String tenantId, 
                                    String accountId) throws Exception {
        // baseUrl is joined by plain concatenation, so it must already end with a path separator
        // for the endpoint path to form correctly.
        String url = baseUrl + "api/getAppToken.do";
        
        JSONObject requestData = new JSONObject();
        requestData.put("appId", appId);
        requestData.put("appSecuret", appSecret);
        requestData.put("tenantid", tenantId);
        // accountId is sent only when non-null and non-empty; otherwise the key is left out of the
        // body rather than sent blank.
        if (accountId != null && !accountId.isEmpty()) {
            requestData.put("accountId", accountId);
        }
        requestData.put("language", "zh_CN");
        
        String jsonResponse = sendPostRequest(url, requestData);
        JSONObject response = JSON.parseObject(jsonResponse);
        
        // 检查返回结果
        if (response.containsKey("data")) {
            JSONObject data = response.getJSONObject("data");
            String appToken = data.getString("app_token");
            String errorCode = data.getString("error_code");
            
            // Success needs error_code to be the string "0" and a present app_token; any other
            // code, including a missing one, raises a RuntimeException carrying error_desc.
            if ("0".equals(errorCode) && appToken != null) {
                return appToken;
            } else {
                String errorDesc = data.getString("error_desc");
                throw new RuntimeException("获取app_token失败: " + errorDesc);
            }
        } else {
            // A reply without a data object counts as failure, whatever other fields it holds.
            throw new RuntimeException("获取app_token失败，未返回data字段");
        }
    }
    
    /**
     * 使用App Token获取Access Token
     */
    private static String getAccessTokenByAppToken(String baseUrl, String appToken, 
                                                String tenantId, String accountId, 
                                                String user, String userType) throws Exception {
        // Same endpoint as getJWTToken, but authenticated with the app token from the first step
        // instead of the app id and secret.
        String url = baseUrl + "api/login.do";
        
        JSONObject requestData = new JSONObject();
        requestData.put("user", user);
        requestData.put("apptoken", appToken);
        requestData.put("tenantid", tenantId);
        if (accountId != null && !accountId.isEmpty()) {
            requestData.put("accountId", accountId);
        }
        requestData.put("usertype", userType);
        
        // 直接使用sendPostRequest发送请求
        String result = sendPostRequest(url, requestData);
        
        JSONObject response = JSON.parseObject(result);
        
        // 检查返回结果
        if (response.containsKey("data")) {
            JSONObject data = response.getJSONObject("data");
            String accessToken = data.getString("access_token");
            String errorCode = data.getString("error_code");
            
            // Same success rule as the first step: error_code "0" plus a non-null access_token,
            // else a RuntimeException with error_desc.
            if ("0".equals(errorCode) && accessToken != null) {
                return accessToken;
            } else {
                String errorDesc = data.getString("error_desc");
                throw new RuntimeException("获取access_token失败: " + errorDesc);
            }
        } else {
            throw new RuntimeException("获取access_token失败，未返回data字段");
        }
    }
    
    /**
     * 发送POST请求
     */
    private static String sendPostRequest(String url, JSONObject jsonData) throws Exception {
        final int maxRetries = 3;
        int retryCount = 0;
        boolean success = false;
        logger.info("request url:{}",url);
        String result = null;
        // Each pass opens a fresh client and posts the JSON as UTF-8, and the finally block closes
        // the client either way. With maxRetries 3, non-200 replies trace as follows: the first
        // sets retryCount to 1 and sleeps 2000 ms, the second sets 2 and sleeps 4000 ms, and the
        // third sets 3, sleeps 6000 ms, then throws. So at most three attempts are made, with
        // about 12 seconds of waiting.
        while (retryCount <= maxRetries && !success) {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            
            try {
                httpPost.addHeader("Content-Type", "application/json");
                StringEntity entity = new StringEntity(jsonData.toJSONString(), "UTF-8");
                httpPost.setEntity(entity);
                
                // An exception from execute is not retried; it leaves the loop and propagates
                // after finally closes the client.
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                
                // Only exactly 200 counts as success; every other status code, including other 2xx
                // codes, goes down the retry path.
                if (statusCode == 200) {
                    success = true;
                    // 处理返回数据
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                } else {
                    // 重试逻辑
                    retryCount++;
                    if (retryCount <= maxRetries) {
                        try {
                            // The pause grows linearly with the attempt number; an interruption
                            // only prints the stack trace and the retry proceeds.
                            Thread.sleep(2000 * retryCount); // 退避策略
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // 最后一次重试失败，退出循环
                    if (retryCount == maxRetries) {
                        // Reached on the third failed attempt; the loop condition would permit a
                        // fourth pass, but this throw ends the loop first.
                        throw new RuntimeException("HTTP请求失败，状态码: " + statusCode);
                    }
                }
            } finally {
                // 关闭连接
                httpClient.close();
            }
        }
        // Reached only after a 200 reply, since every other path throws.
        return result;
    }

    /**
     * 方式二：获取JWT令牌
     */
    public static String getJWTToken(String baseUrl, String appId, String appSecret, 
                                   String tenantId, String accountId, String user, 
                                   String userType) throws Exception {
        // Single-call login: app credentials and user identity travel in one body to the same
        // endpoint the two-step flow uses for its second step.
        String url = baseUrl + "api/login.do";
        
        JSONObject requestData = new JSONObject();
        requestData.put("appId", appId);
        requestData.put("appSecuret", appSecret);
        requestData.put("tenantid", tenantId);
        if (accountId != null && !accountId.isEmpty()) {
            requestData.put("accountId", accountId);
        }
        requestData.put("user", user);
        requestData.put("usertype", userType);
        requestData.put("keytype", "JWT"); // 指定返回JWT格式的token
        
        String jsonResponse = sendPostRequest(url, requestData);
        JSONObject response = JSON.parseObject(jsonResponse);
        
        if (response.containsKey("data")) {
            JSONObject data = response.getJSONObject("data");
            // Unlike the two-step flow, no error_code is checked, so a data object without
            // access_token makes this return null.
            return data.getString("access_token");
        } else {
            throw new RuntimeException("获取JWT令牌失败");
        }
    }
    
    /**
     * 方式三：增强型Token认证
     */
    public static String getEnhancedToken(String baseUrl, String clientId, String clientSecret, 
                                        String username, String accountId,
                                        String nonce, String timestamp) throws Exception {
        // 需要提前生成nonce和timestamp
        String url = baseUrl + "kapi/oauth2/getToken";
        
        JSONObject requestData = new JSONObject();
        requestData.put("client_id", clientId);
        requestData.put("client_secret", clientSecret);
        requestData.put("username", username);
        // accountId is added unconditionally here, unlike the other flows, so a null or empty
        // value is still passed to the body.
        requestData.put("accountId", accountId);
        requestData.put("language", "zh_CN");
        requestData.put("nonce", nonce);
        requestData.put("timestamp", timestamp);
        
        String jsonResponse = sendPostRequest(url, requestData);
        JSONObject response = JSON.parseObject(jsonResponse);
        
        if (response.containsKey("data")) {
            JSONObject data = response.getJSONObject("data");
            // As in getJWTToken, access_token is read from data without an error check and may be
            // null.
            return data.getString("access_token");
        } else {
            throw new RuntimeException("获取增强型Token失败");
        }
    }



    /**
     * 获取ERPAccessToekn
     * @return token
     */
    public static String getERPAccessToken(String baseUrl) {
        String ticket=null;
        try {
            logger.info("开始获取用户中心ticket");
            // Looks up the login authentication singleton by class name and calls
            // generateAuthorizaCode through reflection, passing the current user's id as a string.
            Object ticketService=TypesContainer.getOrRegisterSingletonInstance(LOGINAUTHENTICATION_SERVICE_CLASSNAME);
            if (ticketService != null) {
                Method ticketServiceMethod=ticketService.getClass().getMethod("generateAuthorizaCode", String.class);
                Long userId=RequestContext.get().getCurrUserId();
                ticket=(String) ticketServiceMethod.invoke(ticketService,String.valueOf(userId));
                logger.info("user:{}",userId);
            }
        } catch (Exception error) {
            // Any failure in lookup, reflection or the call is logged and swallowed, leaving
            // ticket null.
            logger.error("获取用户中心ticket异常 ",error.getMessage());
        }

        // Without a ticket no HTTP call is made and null is returned; callers get null rather than
        // an exception.
        if (ticket==null) {
            return null;
        }

        String url = baseUrl + "kapi/v3/oauth/access_token";
        logger.info("用户中心获取token url：{}",url);


        JSONObject requestData = new JSONObject();
        requestData.put("source_platform", "cosmic_erp");
        requestData.put("iga_client_id", "cosmic_erp");
        requestData.put("ticket", ticket);
        // Exchanges the ticket with grant_type authorization_ticket; the platform and client
        // fields are fixed values.
        requestData.put("grant_type", "authorization_ticket");

        String access_token=null;
        String requestResult=null;
        try {
            // Request failures, including the exception thrown after the third non-200 reply, are
            // logged and leave requestResult null, so the method returns null.
            requestResult=sendPostRequest(url, requestData);
        } catch (Exception e) {
            logger.error("获取用户中心accesstoken失败",e);
        }
        JSONObject resultObj=null;
        if (requestResult!=null) {
            resultObj=JSON.parseObject(requestResult);
            // Unlike the other flows, access_token is read at the top level of the reply, not from
            // a data object.
            access_token=resultObj.getString("access_token");
        }
        
        // Only whether a token was obtained is logged, not the token itself.
        logger.info("用户中心获取信息：{}",access_token != null);
        return access_token;

    }


}
