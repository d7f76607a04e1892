/*
 * Sends signed HTTP requests to the OCR service whose base address comes from
 * OcrMCUtils.getOcrServiceIp, and turns every non-200 status or IOException into a KDBizException.
 * Each public entry point creates a DynamicHttpClientProxyFactory to get the client and its proxy
 * RequestConfig. It builds headers through kdCloudPlatformHeader, which reads the client id and
 * secret from the cvp_service_auth_config row with id 1 and signs the method, the path from
 * getUri, the query parameters, a timestamp and a nonce. A helper then runs the request and
 * returns the body as a string or bytes, uploads it to the image file service, or saves it to a
 * local temp file. Only the POST helper httpClientPostByHttpEntity retries, and it signs the
 * headers again for each new attempt.
 */
package kd.ai.cvp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.factory.DynamicHttpClientProxyFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Stateless static helpers; every call builds its own client, headers and request, so callers need
 * no set-up order beyond having a RequestContext for the trace id.
 */
public class OcrHttpClientUtils {
    private static final Log logger = LogFactory.getLog(OcrHttpClientUtils.class);
    private static int default_connectionTimeout = 5000;
    private static int default_readTimeout = 600000;

    /**
     * Posts through kdCloudHttpClientTraceIdPost with the current request's trace id, which is
     * sent as X-Request-Id. The unicode-decoded reply then goes through
     * VRSPMultiLangUtil.replaceMultiLangText.
     */
    public static String kdCloudHttpClientPost(String api, HttpEntity httpEntity) throws Exception {
        String traceId = RequestContext.get().getTraceId();
        String result = kdCloudHttpClientTraceIdPost(api,httpEntity,traceId);
        return VRSPMultiLangUtil.replaceMultiLangText(result);
    }

    /**
     * Same POST path as kdCloudHttpClientPost, but it may add a Bearer Authorization header and
     * returns the unicode-decoded text without the multi-language replacement.
     */
    public static String kdVLLMHttpClientPostWithAuth(String api, HttpEntity httpEntity) throws Exception {
        String traceId = RequestContext.get().getTraceId();
        return kdCloudHttpClientTraceIdPostForKDVLLM(api,httpEntity,traceId);
    }

    private static String kdCloudHttpClientTraceIdPostForKDVLLM(String api, HttpEntity httpEntity,String traceId) throws Exception {
        String method = "POST";
        // A POST is signed with no query parameters, so only the path, timestamp and nonce enter
        // the signature.
        Header[] headers = kdCloudPlatformHeaderWithAuth(method, api , null,traceId);
        DynamicHttpClientProxyFactory httpClientProxyFactory = new DynamicHttpClientProxyFactory();
        CloseableHttpClient httpClient = httpClientProxyFactory.getHttpClient();
        RequestConfig requestConfig = httpClientProxyFactory.getProxyRequestConfig();
        String respStr = httpClientPostByHttpEntity(httpClient,requestConfig,api, httpEntity,headers,traceId);
        return OcrControlUtils.unicodeDecode(respStr);
    }

    /**
     * Arrays.asList gives a fixed-size view, so the headers are copied into an ArrayList before
     * the optional Authorization header is appended. The Authorization header is added only when
     * the configured key is non-empty and is not covered by the signature, which names only
     * X-Api-TimeStamp and X-Api-Nonce.
     */
    private static Header[] kdCloudPlatformHeaderWithAuth(String method, String path, List<OcrParam> params,String traceId) throws Exception {
        Header[] headers = kdCloudPlatformHeader(method, path,params,traceId);
        List<Header> list = new ArrayList<>(Arrays.asList(headers));
        String kdVllmAuthApiKey = CommonUtil.getCvpKDVLLMAuthApiKey();
        if(StringUtils.isNotEmpty(kdVllmAuthApiKey)){
            logger.info("设置认证apiKey");
            BasicHeader authorization = new BasicHeader("Authorization", "Bearer "+kdVllmAuthApiKey);
            list.add(authorization);
        }
        return list.toArray(new Header[]{});
    }

    /**
     * Takes the trace id as an argument. That id is both sent and reused when
     * httpClientPostByHttpEntity signs the headers again for a retry, so all attempts share one
     * X-Request-Id.
     */
    public static String kdCloudHttpClientTraceIdPost(String api, HttpEntity httpEntity,String traceId) throws Exception {
        String method = "POST";
        Header[] headers = kdCloudPlatformHeader(method, api , null,traceId);
        DynamicHttpClientProxyFactory httpClientProxyFactory = new DynamicHttpClientProxyFactory();
        CloseableHttpClient httpClient = httpClientProxyFactory.getHttpClient();
        RequestConfig requestConfig = httpClientProxyFactory.getProxyRequestConfig();
        String respStr = httpClientPostByHttpEntity(httpClient,requestConfig,api, httpEntity,headers,traceId);
        return OcrControlUtils.unicodeDecode(respStr);
    }

    /**
     * Returns the raw response bytes for a POST in a single attempt, with no retry and no unicode
     * decoding.
     */
    public static byte[] kdCloudHttpClientPostForFile(String api, HttpEntity httpEntity) throws Exception {
        String traceId = RequestContext.get().getTraceId();
        String method = "POST";
        Header[] headers = kdCloudPlatformHeader(method, api , null,traceId);
        DynamicHttpClientProxyFactory httpClientProxyFactory = new DynamicHttpClientProxyFactory();
        CloseableHttpClient httpClient = httpClientProxyFactory.getHttpClient();
        RequestConfig requestConfig = httpClientProxyFactory.getProxyRequestConfig();
        return httpClientPostForBytesByHttpEntity(httpClient,requestConfig,api, httpEntity,headers);

    }

    /**
     * Runs one POST against base address plus api. A non-200 reply raises a KDBizException with
     * code 30113 whose message holds the status line as JSON and the body text. An IOException
     * raises a generic service error instead.
     */
    private static byte[] httpClientPostForBytesByHttpEntity(CloseableHttpClient httpClient, RequestConfig requestConfig, String api, HttpEntity httpEntity, Header[] headers) {
        String url = OcrMCUtils.getOcrServiceIp();
        HttpPost httpPost = new HttpPost(url + api);
        httpPost.setConfig(requestConfig);
        httpPost.setEntity(httpEntity);
        httpPost.setHeaders(headers);
        logger.info(String.format("%s%s 接口,调用云平台算法接口获取 traceId: %s", url, api, RequestContext.get().getTraceId()));
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            logger.info(String.format("%s%s 接口,POST 调用云平台算法识别返回信息: traceId: %s", url, api, RequestContext.get().getTraceId()));
            StatusLine statusLine = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            // 判断返回状态是否为200
            if (200 != statusLine.getStatusCode()) {
                String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s",
                    SerializationUtils.toJsonString(statusLine),
                    EntityUtils.toString(entity, StandardCharsets.UTF_8)),
                    "OcrHttpClientUtils_0",
                    "ai-cvp-common",new Object[0] );
                logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(),message));
                throw new KDBizException(new ErrorCode("30113", message));
            }
            // The whole body is read into memory while the response is still open;
            // try-with-resources closes it right after.
            return EntityUtils.toByteArray(entity);
        } catch (IOException e) {
            logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息error信息：%s", url, api, RequestContext.get().getTraceId(),e.getMessage()), e);
            throw new KDBizException(ResManager.loadKDString("视觉识别服务请求异常,请重试",
                "OcrHttpClientUtils_1",
                "ai-cvp-common",new Object[0] ));
        }
    }

    /**
     * The params are signed as query parameters here and appended to the URL by httpClientGet, so
     * the names and values signed match the ones sent.
     */
    public static String kdCloudHttpClientGet(String api, List<OcrParam> params) throws Exception {

        String method = "GET";
        String traceId = RequestContext.get().getTraceId();
        Header[] headers = kdCloudPlatformHeader(method,api,params,traceId);

        DynamicHttpClientProxyFactory httpClientProxyFactory = new DynamicHttpClientProxyFactory();
        CloseableHttpClient httpClient = httpClientProxyFactory.getHttpClient();
        RequestConfig requestConfig = httpClientProxyFactory.getProxyRequestConfig();
        String result = httpClientGet(httpClient, requestConfig, api, headers, params);
        return VRSPMultiLangUtil.replaceMultiLangText(result);
    }

    /**
     * api返回的是文件，故通过上传metafile方式进行调用和返回，与常用方式不同
     */
    public static String httpGetResponseFileForImageUpload(String api, List<OcrParam> params, String imageId, RequestContext rc) throws Exception {
        // The response is stored as an image named imageId.png under the bill-image path built
        // from the tenant and account of the given context, not the thread's context. The value
        // returned is whatever the file service's upload returns.
        FileService imageFileService = FileServiceFactory.getImageFileService();
        String fullFileName = String.format("%s.%s", imageId, "png");
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        String path = FileNameUtils.getBillImageFileName(tenantId, accountId, "cvp_tda_task_image", fullFileName);
        DynamicHttpClientProxyFactory httpClientProxyFactory = new DynamicHttpClientProxyFactory();
        CloseableHttpClient httpClient = httpClientProxyFactory.getHttpClient();
        RequestConfig requestConfig = httpClientProxyFactory.getProxyRequestConfig();
        String url = OcrMCUtils.getOcrServiceIp() + api;
        HttpGet httpGet = getHttpGetObj(params, requestConfig, api, url);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            HttpEntity entity = httpResponse.getEntity();
            // 判断返回状态是否为200
            if (200 != (httpResponse.getStatusLine().getStatusCode())) {
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s, Body: %s",
                        SerializationUtils.toJsonString(httpResponse.getStatusLine()),
                        EntityUtils.toString(entity, StandardCharsets.UTF_8)),
                        "OcrHttpClientUtils_2",
                        "ai-cvp-commom",new Object[0]));
            }
            // The upload must read the stream inside the try block: closing the response at the
            // end of the block closes this stream too.
            InputStream content = entity.getContent();
            //此处是区别点
            FileItem item = new FileItem(fullFileName, path, content);
            return imageFileService.upload(item);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试",
                    "OcrHttpClientUtils_3",
                    "ai-cvp-common",new Object[0] ));
        }
    }

    /**
     * Copies the GET response body into a byte array in one attempt; on a non-200 status the body
     * is not included in the error message.
     */
    public static byte[] httpGetImageUrl(String api, List<OcrParam> params) throws Exception {
        InputStream content = null;
        byte[] bytes = null;
        DynamicHttpClientProxyFactory httpClientProxyFactory = new DynamicHttpClientProxyFactory();
        CloseableHttpClient httpClient = httpClientProxyFactory.getHttpClient();
        RequestConfig proxyRequestConfig = httpClientProxyFactory.getProxyRequestConfig();
        String url = OcrMCUtils.getOcrServiceIp() + api;
        HttpGet httpGet = getHttpGetObj(params, proxyRequestConfig, api, url);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            HttpEntity entity = httpResponse.getEntity();
            // 判断返回状态是否为200
            if (200 != (httpResponse.getStatusLine().getStatusCode())) {
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s",
                        SerializationUtils.toJsonString(httpResponse.getStatusLine())),
                        "OcrHttpClientUtils_4",
                        "ai-cvp-common",new Object[0]));
            }
            content = entity.getContent();
            bytes = StreamHandleUtils.copyStream(content);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试",
                    "OcrHttpClientUtils_3",
                    "ai-cvp-common",new Object[0] ));
        } finally {
            // content stays null if the request failed before getContent, so closeResource may
            // receive null here.
            StreamHandleUtils.closeResource(content);
        }
        return bytes;
    }

    /**
     * api返回的是文件，故将返回内容保存为本地临时文件，与常用方式不同
     */
    public static String httpGetResponseFileAndUploadCosmic(String api, List<OcrParam> params, String fileId) throws Exception {
        // Same GET flow as httpGetResponseFileForImageUpload, but the body stream is handed to
        // LocalTempFileCache keyed by fileId, and its return value is passed back.
        DynamicHttpClientProxyFactory httpClientProxyFactory = new DynamicHttpClientProxyFactory();
        CloseableHttpClient httpClient = httpClientProxyFactory.getHttpClient();
        RequestConfig requestConfig = httpClientProxyFactory.getProxyRequestConfig();
        String url = OcrMCUtils.getOcrServiceIp() + api;
        HttpGet httpGet = getHttpGetObj(params, requestConfig, api, url);
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            HttpEntity entity = httpResponse.getEntity();
            // 判断返回状态是否为200
            if (200 != (httpResponse.getStatusLine().getStatusCode())) {
                throw new KDBizException(ResManager.loadKDString(String.format("请求异常：%s, Body: %s",
                    SerializationUtils.toJsonString(httpResponse.getStatusLine()),
                    EntityUtils.toString(entity, StandardCharsets.UTF_8)),
                    "OcrHttpClientUtils_2",
                    "ai-cvp-commom",new Object[0]));
            }
            InputStream content = entity.getContent();
            //此处是区别点
            return LocalTempFileCache.saveToLocalTempPathByAppendType(content, fileId);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试",
                    "OcrHttpClientUtils_3",
                    "ai-cvp-common",new Object[0] ));
        }
    }

    /**
     * Builds a signed GET. As a side effect it replaces each caller's OcrParam value with its
     * URL-encoded string, so a list passed twice is encoded twice: a value a b becomes a+b, then
     * a%2Bb. A null value fails on toString; a null or empty list adds no query string.
     */
    private static HttpGet getHttpGetObj(List<OcrParam> params, RequestConfig requestConfig, String api, String url) throws Exception {
        StringBuilder paramBuilder = new StringBuilder();
        String method = "GET";

        String traceId = RequestContext.get().getTraceId();
        if(params != null){
            for (int i = 0; i < params.size(); i++) {
                if(i == 0){
                    paramBuilder.append('?');
                }else{
                    paramBuilder.append('&');
                }
                // Encoding happens before kdCloudPlatformHeader runs at the end, so the signature
                // covers the same encoded values that appear in the URL.
                params.get(i).setValue(URLEncoder.encode(params.get(i).getValue().toString(),"UTF-8"));
                paramBuilder.append(params.get(i).getkParam()).append('=').append(params.get(i).getValue());
            }
        }
        Header[] headers = kdCloudPlatformHeader(method,api,params,traceId);
        HttpGet httpGet = new HttpGet();
        httpGet.setConfig(requestConfig);
        // The query string is appended to the full URL as is; new URI throws URISyntaxException if
        // the result holds characters illegal in a URI.
        httpGet.setURI(new URI(url.concat(paramBuilder.toString())));
        httpGet.setHeaders(headers);
        return httpGet;
    }

    /**
     * Single-attempt GET that returns the body text on status 200. The param values are appended
     * without encoding, so they must already be valid in a URI and must match what the headers
     * were signed over. Unlike the POST helpers, a non-200 reply raises a KDBizException without
     * error code 30113.
     */
    public static String httpClientGet(CloseableHttpClient httpClient, RequestConfig requestConfig,
                                       String api, Header[] headers,List<OcrParam> params) throws Exception {
        String result = "";

        String url = OcrMCUtils.getOcrServiceIp() + api;
        StringBuilder requstUrl = new StringBuilder(url);
        if(params != null){
            for (int i = 0; i < params.size(); i++) {
                if(i == 0){
                    requstUrl.append('?');
                }else{
                    requstUrl.append('&');
                }
                requstUrl.append(params.get(i).getkParam()).append('=').append(params.get(i).getValue());
            }
        }
        HttpGet httpGet = new HttpGet();
        httpGet.setConfig(requestConfig);
        httpGet.setURI(new URI(requstUrl.toString()));
        httpGet.setHeaders(headers);

        logger.info(String.format("%s 接口,调用云平台算法接口 traceId: %s", url, RequestContext.get().getTraceId()));
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
            StatusLine statusLine = httpResponse.getStatusLine();
            HttpEntity entity = httpResponse.getEntity();
            // 判断返回状态是否为200
            if (200 != (httpResponse.getStatusLine().getStatusCode())) {
                String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s",
                    SerializationUtils.toJsonString(statusLine),
                    EntityUtils.toString(entity, StandardCharsets.UTF_8)),
                    "OcrHttpClientUtils_0",
                    "ai-cvp-common",new Object[0] );
                logger.error(String.format("%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, RequestContext.get().getTraceId(),message));
                throw new KDBizException(message);
            } else {
                // 如果返回状态为200,获取返回内容
                result = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.error(String.format("%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, RequestContext.get().getTraceId(),e.getMessage()), e);
            throw new KDBizException(ResManager.loadKDString("视觉识别网络请求异常,请重试",
                "OcrHttpClientUtils_3",
                "ai-cvp-common",new Object[0] ));
        }
        logger.info(String.format("%s 接口,GET 调用云平台算法识别返回信息: traceId: %s", url, RequestContext.get().getTraceId()));
        return result;
    }

    /**
     * Builds a browser-compatible UTF-8 multipart body with the stream as a file part under
     * paramName. The file name is the current epoch milliseconds plus .png. A text part ocrId is
     * added only when ocrId is non-empty. The stream is read only when the entity is written, so
     * it must stay open until the request is sent.
     */
    public static HttpEntity getHttpFileEntity(InputStream fileIn, String paramName, String ocrId) {

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        InputStreamBody bin = new InputStreamBody(fileIn, new Date().getTime() + ".png");
        multipartEntityBuilder.addPart(paramName, bin);
        if (StringUtils.isNotEmpty(ocrId)) {
            multipartEntityBuilder.addPart("ocrId", new StringBody(ocrId, ContentType.create("text/plain", Consts.UTF_8)));
        }
        HttpEntity httpEntity = multipartEntityBuilder.build();
        return httpEntity;
    }

    /**
     * Overload that sends no ocrId part.
     */
    public static HttpEntity getHttpFileEntity(InputStream fileIn, String paramName) {
        return getHttpFileEntity(fileIn, paramName, null);
    }

    /**
     * POSTs with retries and returns the body of the first 200 reply. The loop ends only on
     * success or a thrown exception, so the null start value is never returned. Tracing maxRetries
     * 3: after a failed first attempt retryCount becomes 1 and it waits 2 s; after the second it
     * becomes 2 and it waits 4 s; after the third it becomes 3, waits 6 s and throws. That makes
     * at most three attempts.
     */
    public static String httpClientPostByHttpEntity(CloseableHttpClient httpClient, RequestConfig requestConfig,
                                                    String api, HttpEntity httpEntity, Header[] headers, String traceId) throws Exception {
        String result = null;
        String url = OcrMCUtils.getOcrServiceIp();
        HttpPost httpPost = new HttpPost(url + api);
        httpPost.setConfig(requestConfig);
        // 流式上传的实体只能发送一次，重试时需重发，先缓存为可重复发送的实体
        httpPost.setEntity(httpEntity == null ? null : new BufferedHttpEntity(httpEntity));
        httpPost.setHeaders(headers);
        // Kept from the first header set because setHeaders on a retry replaces every header, and
        // the new signed set does not include Authorization.
        Header authorization = httpPost.getFirstHeader("Authorization");
        //重试次数
        int maxRetries = 3;
        int retryCount = 0;
        boolean success = false;
        logger.info(String.format("%s%s 接口,调用云平台算法接口 traceId: %s", url, api, RequestContext.get().getTraceId()));
        while (retryCount <= maxRetries && !success) {

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                logger.info(String.format("%s%s 接口,POST 调用云平台算法识别返回信息: traceId: %s", url, api, RequestContext.get().getTraceId()));
                StatusLine statusLine = httpResponse.getStatusLine();
                HttpEntity entity = httpResponse.getEntity();
                // 判断返回状态是否为200
                if (200 == statusLine.getStatusCode()) {
                    // 如果返回状态为200,获取返回内容
                    success = true;
                    // Reads the body before the try block closes the response.
                    result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                } else {
                    // Reading the error body also consumes the entity before the response is
                    // closed.
                    String message = ResManager.loadKDString(String.format("请求异常：StatusLine: %s, Body: %s",
                            SerializationUtils.toJsonString(statusLine),
                            EntityUtils.toString(entity, StandardCharsets.UTF_8)),
                            "OcrHttpClientUtils_0",
                            "ai-cvp-common", new Object[0]);
                    logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息：%s", url, api, RequestContext.get().getTraceId(),message));
                    // 如果达到最大重试次数，抛出异常
                    if (++retryCount <= maxRetries) {
                        try {
                            logger.info("retry request: {}, url：{}",retryCount, url);
                            // The wait grows linearly with retryCount. If the wait is interrupted,
                            // the stack trace is printed and the loop goes on at once.
                            Thread.sleep(2000 * retryCount);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The headers are signed again before the next attempt so that it carries a
                    // new X-Api-TimeStamp and X-Api-Nonce. The new headers come from
                    // kdCloudPlatformHeader, with no query parameters, plus the first try's
                    // Authorization.
                    Header[] headers2 = kdCloudPlatformHeader("POST", api, null, traceId);

                    httpPost.setHeaders(headers2);
                    if (authorization != null) {
                        httpPost.addHeader(authorization);
                    }
                    if (retryCount == maxRetries) {
                        // Thrown after the third non-200 reply, carrying code 30113 and that last
                        // reply's status and body.
                        throw new KDBizException(new ErrorCode("30113", message));
                    }
                }
            } catch (IOException e) {
                // Network failures follow the same count, waits and re-signing as non-200 replies.
                // The final failure raises the generic service text, with the cause only in the
                // log.
                logger.error(String.format("%s%s 接口,调用云平台算法接口 traceId: %s,错误信息error信息：%s", url, api, RequestContext.get().getTraceId(), e.getMessage()), e);
                // 增加重试次数
                // 如果达到最大重试次数，抛出异常
                if (++retryCount <= maxRetries) {
                    try {
                        Thread.sleep(2000 * retryCount);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                Header[] headers2 = kdCloudPlatformHeader("POST", api, null, traceId);

                httpPost.setHeaders(headers2);
                if (authorization != null) {
                    httpPost.addHeader(authorization);
                }
                if (retryCount == maxRetries) {
                    throw new KDBizException(ResManager.loadKDString("视觉识别服务请求异常,请重试",
                            "OcrHttpClientUtils_1",
                            "ai-cvp-common", new Object[0]));
                }
            }
        }
        return result;
    }

    /**
     * Builds the signed header set. The path is first rewritten by getUri so the signature covers
     * the path as the server receives it, including any base path in the configured host. The
     * secret is the decoded publiccipher field; if the config row with id 1 is missing, the call
     * fails before any request is made.
     */
    private static Header[] kdCloudPlatformHeader(String method, String path, List<OcrParam> params, String traceId) throws Exception {
        path = getUri(path);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cvp_service_auth_config",
            "id,clientid,publiccipher",
            new QFilter[]{new QFilter("id", "=", 1)});
        if (Objects.isNull(dynamicObject)) {
            throw new KDBizException(ResManager.loadKDString("预置秘钥不存在，请部署元数据.",
                    "OcrHttpClientUtils_5",
                    "ai-cvp-common", new Object[0]));
        }
        String xApiClientID = dynamicObject.getString("clientid");
        String publicKeySecret = dynamicObject.getString("publiccipher");
        String CLIENT_SECRET = CommonUtil.decodeString(publicKeySecret);
        String xApiAuthVersion = "2.0";
        // The timestamp is in whole seconds, and the nonce is a random UUID with its dashes
        // removed (32 hex characters), so each call signs a new pair.
        String xApiTimeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        String xApiNonce = UUID.randomUUID().toString().replace("-", "");

        // The signed headers and the params go in TreeMaps, so CommonUtil.sign receives them
        // sorted by key. Params with a repeated name keep only the last value here, while the
        // query string still carries every copy.
        TreeMap<String, String> xApiSignHeaders = new TreeMap<String, String>() {{
            put("X-Api-Nonce", xApiNonce);
            put("X-Api-TimeStamp", xApiTimeStamp);
        }};
        TreeMap<String, String> paramMap = new TreeMap<>();
        if(params != null){
            for (OcrParam param : params) {
                paramMap.put(param.getkParam(), String.valueOf(param.getValue()));
            }
        }
        String signature = CommonUtil.sign(method, path, paramMap, xApiSignHeaders, CLIENT_SECRET);
        // After URL-encoding, each CRLF pair becomes a space, and the header below decodes the
        // signature again and removes all spaces. The net effect is the raw signature with its
        // line breaks and any spaces stripped.
        signature = URLEncoder.encode(signature, "utf-8").replaceAll("%0D%0A","%20");
        BasicHeader httpHeaders[] = {
                new BasicHeader("X-Api-ClientID", xApiClientID),
                new BasicHeader("X-Api-Auth-Version", xApiAuthVersion),
                new BasicHeader("X-Api-TimeStamp", String.valueOf(xApiTimeStamp)),
                new BasicHeader("X-Api-Nonce", String.valueOf(xApiNonce)),
                new BasicHeader("X-Api-SignHeaders", "X-Api-TimeStamp,X-Api-Nonce"),
                new BasicHeader("X-Request-Id", traceId),
                new BasicHeader("X-Api-Signature", URLDecoder.decode(signature,"utf-8").replaceAll(" ","")),
                new BasicHeader("accept", "*/*"),
                new BasicHeader("connection", "Keep-Alive")
        };
        return httpHeaders;
    }

    /**
     * Returns the path that is signed: the path part of the configured host with one trailing
     * slash removed, followed by api with a slash between them. For scheme https, host h and path
     * /base/, an api of ocr/x gives /base/ocr/x. With no host set, with no path in the host, or
     * when the value contains neither https nor http, only api is kept, with a leading slash added
     * when missing, or api unchanged if no host is set.
     */
    public static String getUri(String api) {
        String host = System.getProperty("cvp.ocr.service.host");
        //为了兼容旧模式
        String hostOld = System.getProperty("algo.ocr.service.ip");
        // cvp.ocr.service.host takes precedence; algo.ocr.service.ip is used only when the newer
        // property is empty.
        host = StringUtils.isEmpty(host)? hostOld: host;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(host)){
            String paths = "";
            String path = "";
            host = host.trim();
            // The https check runs first because every https host also contains http. Both tests
            // look anywhere in the string, not only at its start.
            if (host.contains("https")) {
                paths = host.replaceAll("https://", "");
            }else if(host.contains("http")){
                paths = host.replaceAll("http://", "");
            }
            int index = paths.indexOf('/');
            if (index > -1) {
                path = paths.substring(index);
                // Only one trailing slash is dropped, so the join below does not produce a double
                // slash for a host ending in /.
                if (path.endsWith("/")) {
                    path = path.substring(0, path.lastIndexOf('/'));
                }
            }
            StringBuilder newpath = new StringBuilder(path);
            if(api.startsWith("/")){
                newpath.append(api);
            }else{
                newpath.append('/').append(api);
            }
            return newpath.toString();
        }
        return api;
    }
}
