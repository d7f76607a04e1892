package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.ValidFileVO;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class CommonUtil {
    /**
     * Throws even when called through reflection, so this class only offers static helpers.
     */
    private CommonUtil(){
        throw new KDBizException("init error");
    }
//region Constant

    // 日志标识
    private static final Log logger = LogFactory.getLog(CommonUtil.class);
    private static final int TIMEOUT = 24*60*60;
    private static final String SUPPORT_IMAGE_TYPE = "jpg,jpeg,png,bmp";
    //endregion
    // 加密方式
    private static final String SECKEY = "HmacSHA256";
    // UTF-8
    private static final String CHARSET_UTF8 = "utf-8";

    private static final String KEY_TEMP_FILE_ID = "tempFileId";

    private static final String KEY_VALID_RESULT = "validResult";

    private static final String KEY_SERVICE = "service";

    private static final String KEY_PROMPT = "prompt";

    private static final String SYSPARAM_APPID = "1/J7/D=83VB9";

    private static final String APPID = "ai-cvp-common";
    private static final String CLAZZ_PREFIX = "CommonUtil_";

    private static String getTIPS(){
        return ResManager.loadKDString("自定义提取范围无效，请按提示输入。",
                                        CLAZZ_PREFIX+"156",APPID);
    }

    private static String getTIPS_LARGEST_INPUT(){
        return "输入页码范围过大，请按要求输入。";
    }

    private static String getTIPS_BLANK_INPUT(){
        return  ResManager.loadKDString("输入内容包含空页，请重新输入。",
                                        CLAZZ_PREFIX+"157",APPID);
    }

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                                                                  .getDistributeSessionlessCache("ai-cvp");

    private static final int DEFAULT_MAX_TOKENS = 16384;


    /**
     * 类型转换格式
     */
    public enum TypeTransferEnum {
        /** 格式 1-Base64字符串， 2-普通字符串 */
        ToBase64Str(1),
        ToCommonStr(2);

        int type;

        TypeTransferEnum(int type) {
            this.type = type;
        }
    }

    //Hash-Based Message Authentication Code，消息认证码，它借助加密函数对信息进行认证。

    /**
     * 使用 HMAC-SHA256 进行签名
     * @param data 签名数据
     * @param key 使用的加密秘钥
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    public static String HMACSHA256(byte[] data, byte[] key)
            throws InvalidKeyException,
            NoSuchAlgorithmException {
        SecretKeySpec signingKey = new SecretKeySpec(key, SECKEY);
        Mac mac = Mac.getInstance(SECKEY);
        mac.init(signingKey);

        return byte2hex(mac.doFinal(data));//16进制
    }

    public static String HMACSHA256(String data, String key) throws Exception{
        String result = "";
        Mac sha256_HMAC = Mac.getInstance(SECKEY);
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");

        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps the last two, so
            // every byte gives exactly two digits; for example 0x0A becomes "10a" and then "0a".
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }
        // Uppercase hex, so the result matches the byte[] overload: 32 MAC bytes give 64
        // characters.
        result = sb.toString().toUpperCase();
        return result;
    }


    /**
     * Builds the string to sign: "METHOD\n" + encoded URL + "\n" + "k=v&k=v" + "\n", then one
     * "key:value\n" per header. For example, GET "/a" with params {b=1, c=2} and no headers gives
     * "GET\n%2Fa\nb=1&c=2\n".
     */
    public static String sign(String method,String url, SortedMap<String, String> params,
                              SortedMap<String, String> headers, String key) throws Exception {
       StringBuilder sb;
       String source = method.toUpperCase() + "\n";
       // URL
       source += URLEncoder.encode(url, CHARSET_UTF8) + "\n";
       sb = new StringBuilder();
       // params
       for (Map.Entry<String, String> obj: params.entrySet()) {
          sb.append(URLEncoder.encode(obj.getKey(), CHARSET_UTF8)).append('=')
                .append(URLEncoder.encode(obj.getValue(), CHARSET_UTF8)).append('&');
       }
       String paramsString = sb.toString();
       // 移除最后一个 “&” 再拼接至标准化请求串
       if (paramsString.length() > 0) {
          paramsString = paramsString.substring(0, paramsString.length() - 1);
          source += paramsString + "\n";
       } else {
          source += paramsString + "\n";
       }
       sb=new StringBuilder();
       // Header names are lowercased only on output; order still follows the SortedMap's own keys.
       // Values are trimmed at both ends.
       for (Map.Entry<String, String> obj: headers.entrySet()) {
          sb.append(obj.getKey().toLowerCase())
                .append(':')
                .append(obj.getValue().trim())
                .append('\n');
       }
       StringBuilder sourceBuild = new StringBuilder(source);
       sourceBuild.append(sb);
       return hmac(sourceBuild.toString(), key);
    }

    /**
     * Lowercase, two digits per byte, returned as ISO-8859-1 bytes so the Base64 step can encode
     * them directly.
     */
    private static byte[] bytesToHex(byte[] hashInBytes) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0;i < hashInBytes.length;i ++) {
            String hex = Integer.toHexString(hashInBytes[i] & 0xFF);
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * bytes to hex
     * @param b
     * @return
     */
    private static String byte2hex(byte[] b) {
        StringBuilder hs = new StringBuilder();
        String stmp;
        // A null array gives an empty string instead of throwing.
        for (int n = 0; b != null && n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    /**
     * The signature is the Base64 of the lowercase hex text, not of the raw MAC: 32 bytes become
     * 64 hex characters, which become 88 Base64 characters.
     */
    private static String hmac(String source, String key) throws Exception {
        // Key and source are encoded as ISO-8859-1, so the receiving side must use the same
        // encoding or the signatures will not match.
        byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
       SecretKeySpec signingKey = new SecretKeySpec(keyBytes, SECKEY);
       Mac mac = Mac.getInstance(SECKEY);
       mac.init(signingKey);
       byte[] rawHmac = mac.doFinal(source.getBytes(StandardCharsets.ISO_8859_1));
       byte[] bytes1 = bytesToHex(rawHmac);
       Base64.Encoder encoder = Base64.getEncoder();
       // base64 编码
       byte[] bytes = encoder.encode(bytes1);
       // 返回字符串
       return new String(bytes,StandardCharsets.UTF_8);
    }

    /**
     *  获取单据编码
     * @param parentObj 父单据对象
     * @return 单据编码
     */
    public static String getBillNumber(DynamicObject parentObj) {
        // Falls back from "number" to "billno"; if both reads throw, the errors are only logged
        // and an empty string is returned.
        String number = StringUtils.getEmpty();
        try{
            number = parentObj.getString("number");
        }catch (Exception e){
            logger.error("父单据不存在number属性，尝试获取billno属性", e);
            try{
                number = parentObj.getString("billno");
            }catch (Exception ex){
                logger.error("父单据不存在billno属性，无法获取编码字段，忽略", ex);
            }
        }
        return number;
    }

    /**
     *  获取单据名称
     * @param parentObj 父单据对象
     * @return 单据名称
     */
    public static String getBillName(DynamicObject parentObj) {
        // Same fallback as getBillNumber: "name", then "billname", otherwise an empty string.
        String name = StringUtils.getEmpty();
        try{
            name = parentObj.getString("name");
        }catch (Exception e){
            logger.error("父单据不存在name属性，尝试获取billname属性", e);
            try{
                name = parentObj.getString("billname");
            }catch (Exception ex){
                logger.error("父单据获取billname失败，忽略属性值", ex);
            }
        }
        return name;
    }

    /**
     * 获取 Word/Ofd 文档页码
     * @param inputStream 文件流
     * @param fileName 文件名称
     * @return 页码及文件信息
     * @throws Exception
     */
    public static AlgoPageNumAndFileIdVO getWordOrOfdPages(InputStream inputStream, String fileName) throws Exception {
        final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The stream is read when the entity is sent and is not closed here; the caller owns it.
        multipartEntityBuilder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("开始请求算法调度获取页码数接口...");
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryFilePageCountAndFileId", httpEntity);
        logger.info("结束算法调度页码数接口...");

        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        // Error code 0 means success; the data field is turned back into a string and parsed a
        // second time into the page-count object.
        if (0 == resultData.getErrorCode()) {
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = JSON.parseObject(String.valueOf(resultData.getData()), AlgoPageNumAndFileIdVO.class);
            return algoPageNumAndFileIdVO;
        }else {
            logger.info(String.format("视觉识别信息提取，文件解析获取页数异常，操作请求信息: %s", resultStr));
            throw new KDBizException(new ErrorCode("41009", ResManager.loadKDString("解析文件获取页数异常",
                    CLAZZ_PREFIX+"4",APPID)));
        }
    }

    /**
     * 文件选择时事件
     *
     * @param view
     * @param args
     * @param selfControlName
     * @param commandStr
     * @param typeEnum
     */
    public static void validSelectedFile(IFormView view, String args, String selfControlName, String commandStr, VisualTypeEnum typeEnum){
        Map<String,Object> resultMap = new HashMap<>(10);
        // Every failure path reports through errorTips and then returns, so the control always
        // gets a result back.
        if(StringUtils.isEmpty(args)){
            errorTips(view,resultMap,
                    ResManager.loadKDString("文件校验失败，文件不存在。",
                                            CLAZZ_PREFIX+"158",APPID),
                    ResManager.loadKDString("文件校验入参为空",
                                            CLAZZ_PREFIX+"159",APPID),selfControlName,commandStr);
            return;
        }
        ValidFileVO validFileInfo = JSON.parseObject(args, ValidFileVO.class);
        /* 文件地址 */
        String url = validFileInfo.getUrl();
        /* 文件名称 */
        String fileName = validFileInfo.getFileName();
        String  type = validFileInfo.getType() ;

        // 校验
        if(StringUtils.isEmpty(url)||StringUtils.isEmpty(fileName)){
            errorTips(view,resultMap,
                    ResManager.loadKDString("文件校验失败，必要参数为空，请联系管理员处理。",
                                            CLAZZ_PREFIX+"160",APPID),
                    ResManager.loadKDString("文件校验失败，必要参数为空。",
                                            CLAZZ_PREFIX+"161",APPID),selfControlName,commandStr);
            return;
        }

        // The path is resolved only after the emptiness check, so blank input never reaches the
        // file service.
        url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);

        try{
            IPageCache pageCache = view.getPageCache();
            //差异比对本地校验
            if(typeEnum == VisualTypeEnum.DIFF_COMPARISON){
                // When this returns false the error has already been sent to the control, so the
                // method only returns.
                boolean baseFlag = diffComparisonBaseValid(view, selfControlName, commandStr, resultMap, type, url);
                if(!baseFlag){
                    return;
                }
                // The temp id is sent back to the control so later steps can read the file without
                // fetching the attachment again.
                String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
                resultMap.put(KEY_TEMP_FILE_ID,localTempId);
                resultMap.put(KEY_VALID_RESULT, Boolean.TRUE);

                //回传节点结果
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
                return;

            }
            //信息提取校验
            if(typeEnum == VisualTypeEnum.INFO_EXTRACT){
                boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
                if(exists){
                    String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
                    resultMap.put(KEY_TEMP_FILE_ID,localTempId);
                    // Only info extraction also keeps the temp id in the page cache under its own
                    // key.
                    pageCache.put("tempFileId_extract", localTempId);
                    resultMap.put(KEY_VALID_RESULT, Boolean.TRUE);
                }else{
                    errorTips(view,resultMap,
                            ResManager.loadKDString("文件不存在，请上传后重试！",
                                                    CLAZZ_PREFIX+"162",APPID),
                            ResManager.loadKDString("上传的文件不存在。",
                                                    CLAZZ_PREFIX+"163",APPID),selfControlName,commandStr);
                    return;
                }
                //回传节点结果
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
            }

        } catch (KDBizException kde){
            // Business messages are shown to the user as they are; any other exception shows a
            // generic message, and its own message goes only in the second argument.
            errorTips(view,resultMap, kde.getMessage(),kde.getMessage(),selfControlName,commandStr);
        } catch (Exception th){
            errorTips(view,resultMap,
                    ResManager.loadKDString("系统异常，请联系管理员处理。",
                            CLAZZ_PREFIX+"9",APPID),th.getMessage(),selfControlName,commandStr);
        }
    }

    /**
     * 客户化实体初始化阶段校验附件数据正确性
     * @param attData 附件数据
     * @param type 算法类型
     * @throws Exception 异常捕获
     */
    public static void validFileWhenInit(InitTdaTieAttData attData, String type) throws Exception{
        if(attData == null){
            throw new KDBizException(ResManager.loadKDString("文件不存在，请上传后重试。",
                    "CommonUtil02_020",APPID));
        }
        Object fileSizeObj = attData.getFileSize();
        Object fileNameObj = attData.getFileName();
        Object urlObj = attData.getUrl();
        // Size is only checked for null here; the size limit is enforced in fileValid.
        if(urlObj == null || fileNameObj == null || fileSizeObj == null){
            throw new KDBizException(ResManager.loadKDString("文件不存在，请上传后重试。",
                    "CommonUtil02_020",APPID));
        }
        String url = urlObj.toString();
        String fileName = fileNameObj.toString();
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if(!exists){
            throw new KDBizException(ResManager.loadKDString("文件不存在，请上传后重试。",
                    "CommonUtil02_020",APPID));
        }
        String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
        FileValidTypeEnum tEnum = FileValidTypeEnum.getTypeEnum(type);
        // 209715200 bytes is 200 × 1024 × 1024, a 200 MiB limit; the allowed suffixes here also
        // include document formats, unlike SUPPORT_IMAGE_TYPE.
        fileValid(localTempId,fileName,tEnum, "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps", 209715200L, 500);
    }


    /**
     * 差异比对基础校验
     * @param view
     * @param selfControlName
     * @param commandStr
     * @param resultMap
     * @param type
     * @param url
     * @return
     */
    private static boolean diffComparisonBaseValid(IFormView view, String selfControlName, String commandStr,
                                                   Map<String, Object> resultMap, String type, String url) {
        // 校验
        if(StringUtils.isEmpty(type)||!FileValidTypeEnum.exist(type)){
            errorTips(view,resultMap,
                    ResManager.loadKDString("文件校验失败，必要参数为空或无效，请联系管理员处理。",
                            CLAZZ_PREFIX+"164",APPID),
                    ResManager.loadKDString("文件校验失败，必要参数为空或无效。",
                            CLAZZ_PREFIX+"165",APPID),selfControlName,commandStr);
            return false;
        }

        FileValidTypeEnum tEnum = FileValidTypeEnum.getTypeEnum(type);
        if (tEnum == null){
            errorTips(view,resultMap,
                    ResManager.loadKDString("文件校验失败，必要参数无效，请联系管理员处理。",
                                            CLAZZ_PREFIX+"166",APPID),
                    ResManager.loadKDString("文件校验失败，必要参数无效。",
                                            CLAZZ_PREFIX+"167",APPID),selfControlName,commandStr);
            return false;
        }

        // 1、 文件判空
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if(!exists){
            errorTips(view,resultMap,
                    getTypeStr(tEnum)
                            .concat(ResManager.loadKDString("不存在。请上传后重试！",
                                                        CLAZZ_PREFIX+"168",APPID))
                    ,ResManager.loadKDString("上传文件不存在。",
                                                        CLAZZ_PREFIX+"169",APPID),selfControlName,commandStr);
            return false;
        }

        return true;
    }


}
