/*
 * Static helpers behind the visual-recognition features: HMAC request signing, file checks by real
 * content type, size and page count, page-range parsing, moving images between the algorithm file
 * service and platform file services, turning Word and OCR layouts into positions or Markdown,
 * large-model request bodies and tasks, and classification and callback results. Calls chain, e.g.
 * fileValid into the page counters and getWordOrOfdPages, createLLMTaskV2 into the prompt builders
 * and doReqLLM, requestAlgoForResult into setEntity and requestAlgo. Shared state is one
 * distributed cache region, local temp files that callers create and remove, and the cvp app
 * parameters. Errors are KDBizException with localized text; form helpers report through tips and
 * the custom control.
 */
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
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.exception.BosErrorCode;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.stream.Collectors;
import kd.ai.cvp.entity.tda.att.AttData;
import kd.ai.cvp.entity.tda.att.AttachmentVO;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.pdfbox.pdmodel.PDDocument;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultForDeleteZipTempFileVO;
import kd.ai.cvp.entity.AlgoResultForTdaOrTie;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.bos.cache.TempFileCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.entity.StringEntity;
import java.lang.reflect.Field;
import java.util.Comparator;
import kd.ai.cvp.entity.tda.ParagraphLayouts;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.ISDTContents;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.IeCellEntity;
import kd.ai.cvp.entity.ie.PicAndPdfCellVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.ai.cvp.common.Enum.MultiLLMTypeEnum;
import kd.ai.cvp.entity.KDLLMTask;
import kd.ai.cvp.entity.ie.MultiDetailEnum;
import kd.ai.cvp.entity.ie.MultiImageUrlVO;
import kd.ai.cvp.entity.ie.MultiModelParamVO;
import kd.ai.cvp.task.KDLLMService;
import kd.ai.cvp.task.TaskQueueService;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.db.DB;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.classifier.ClsPicTaskVO;
import kd.ai.cvp.entity.classifier.ClsPreviewVO;
import kd.ai.cvp.entity.ie.HtmlImage;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsFileInfoVO;
import kd.ai.cvp.entity.classifier.ClsRecoginzeData;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.bos.url.UrlService;
import kd.ai.cvp.common.Enum.VrspTaskTypeEnum;
import kd.ai.cvp.entity.CallBackVO;
import kd.ai.cvp.entity.classifier.TemplateClsResult;
import kd.ai.cvp.entity.classifier.TieResult;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.ie.CtiePullResultVO;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.MultipleClsName2Id;
import kd.ai.cvp.entity.ie.MultiplePlanResult;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.task.TieCallBackTask;
import kd.ai.cvp.task.tie.ComplexCallBackService;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.core.ocr.RequestAlgoSync;
import kd.ai.cvp.entity.OcrGTPresetVO;
import kd.bos.exception.KDException;
import kd.bos.threads.ThreadPool;

/**
 * State shared between calls lives only in static fields: the logger, the distributed cache handle
 * and constants, so callers never need an instance.
 */
public class CommonUtil {
    /**
     * Throwing from the private constructor blocks instantiation, including through reflection,
     * which still reaches this body.
     */
    private CommonUtil(){
        throw new KDBizException("init error");
    }
//region Constant

    // 日志标识
    private static final Log logger = LogFactory.getLog(CommonUtil.class);
    /**
     * Product 24*60*60 = 86400; getTempUrlByBytes and getPicFromAlgoForCosmicTempUrl pass the same
     * value to the temp-file cache as a literal.
     */
    private static final int TIMEOUT = 24*60*60;
    /**
     * Comma list of image extensions; fileValid and getFilePageNumAndFilePath repeat this exact
     * list as literals to decide that a file counts as a single page.
     */
    private static final String SUPPORT_IMAGE_TYPE = "jpg,jpeg,png,bmp";
    //endregion
    // 加密方式
    private static final String SECKEY = "HmacSHA256";
    // UTF-8
    private static final String CHARSET_UTF8 = "utf-8";

    /**
     * Key under which validSelectedFile hands the copied temp-file id to the custom control; the
     * map-based errorTips writes the same key with an empty value on failure.
     */
    private static final String KEY_TEMP_FILE_ID = "tempFileId";

    /**
     * Result flag sent to the custom control: true after a successful check, false from errorTips.
     */
    private static final String KEY_VALID_RESULT = "validResult";

    /**
     * Same text as the "service" key that the prompt builders put into the model map read by
     * createLLMTaskV2.
     */
    private static final String KEY_SERVICE = "service";

    /**
     * Same text as the "prompt" key in the model map read by createLLMTaskV2.
     */
    private static final String KEY_PROMPT = "prompt";

    /**
     * Application id for the cvp app parameters; getCvpAppParam passes the same literal to
     * AppParam.
     */
    private static final String SYSPARAM_APPID = "1/J7/D=83VB9";

    /**
     * Resource app name passed to ResManager.loadKDString; most other loadKDString calls here use
     * the same text as a literal.
     */
    private static final String APPID = "ai-cvp-common";
    /**
     * Prefix for resource keys: CLAZZ_PREFIX + "156" yields CommonUtil_156.
     */
    private static final String CLAZZ_PREFIX = "CommonUtil_";

    /**
     * Message for any malformed page-range token in validAndGetInputPages and parsePageNum; loaded
     * on each call so the current language applies.
     */
    private static String getTIPS(){
        return ResManager.loadKDString("自定义提取范围无效，请按提示输入。",
                                        CLAZZ_PREFIX+"156",APPID);
    }

    /**
     * Used when a page number has more than five digits; unlike its neighbours this text is
     * returned as is, without going through ResManager.
     */
    private static String getTIPS_LARGEST_INPUT(){
        return "输入页码范围过大，请按要求输入。";
    }

    /**
     * Used when the page input has an empty segment, such as a trailing comma or "1,,3".
     */
    private static String getTIPS_BLANK_INPUT(){
        return  ResManager.loadKDString("输入内容包含空页，请重新输入。",
                                        CLAZZ_PREFIX+"157",APPID);
    }

    /**
     * Distributed sessionless cache region "ai-cvp"; replaceImageToCosmic reads and then removes
     * the per-task image map kept under complex_doc_images_<taskId>.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                                                                  .getDistributeSessionlessCache("ai-cvp");

    /**
     * 16384 output tokens; createLLMTaskV2 uses the same number as its literal default when
     * varParams carries no max_tokens.
     */
    private static final int DEFAULT_MAX_TOKENS = 16384;


    /**
     * 类型转换格式
     */
    public enum TypeTransferEnum {
        /** 格式 1-Base64字符串， 2-普通字符串 */
        ToBase64Str(1),
        ToCommonStr(2);

        /**
         * Numeric code of the constant; updateStringCellForOutputExcel selects its behaviour by
         * comparing the constants themselves rather than this code.
         */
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
        // SecretKeySpec rejects an empty key array with IllegalArgumentException before Mac.init
        // runs; any other key bytes are used exactly as given.
        SecretKeySpec signingKey = new SecretKeySpec(key, SECKEY);
        Mac mac = Mac.getInstance(SECKEY);
        mac.init(signingKey);

        // byte2hex turns the 32-byte digest into 64 uppercase hex characters, e.g. byte 0x0a
        // becomes "0A".
        return byte2hex(mac.doFinal(data));//16进制
    }

    /**
     * Same HMAC-SHA256 as the byte overload but on the UTF-8 encodings of both strings, giving 64
     * uppercase hex characters; unlike hmac below, the result is not Base64-encoded.
     */
    public static String HMACSHA256(String data, String key) throws Exception{
        String result = "";
        Mac sha256_HMAC = Mac.getInstance(SECKEY);
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");

        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // (item & 0xFF) | 0x100 forces a three-digit hex value so substring(1,3) keeps a
            // zero-padded pair: 0x0a becomes 0x10a, "10a", then "0a".
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }
        // Uppercasing makes the output identical to the byte-array overload for the same key and
        // data bytes.
        result = sb.toString().toUpperCase();
        return result;
    }


    /**
     * Builds a canonical request string and signs it with hmac: method, URL-encoded url, sorted
     * URL-encoded query pairs, and sorted lowercased headers, each on its own line. SortedMap
     * ordering makes the signature independent of insertion order. Example: GET, url /a, params
     * {b=2, a=1} and header {Host: x} give "GET\n%2Fa\na=1&b=2\nhost:x\n". A null value in either
     * map throws from URLEncoder.encode or trim.
     */
    public static String sign(String method,String url, SortedMap<String, String> params,
                              SortedMap<String, String> headers, String key) throws Exception {
       StringBuilder sb;
       // The method is uppercased so "get" and "GET" sign alike.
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
       for (Map.Entry<String, String> obj: headers.entrySet()) {
          // Header names are lowercased and values trimmed; every header line ends with a newline,
          // including the last one.
          sb.append(obj.getKey().toLowerCase())
                .append(':')
                .append(obj.getValue().trim())
                .append('\n');
       }
       StringBuilder sourceBuild = new StringBuilder(source);
       sourceBuild.append(sb);
       // hmac returns Base64 of the lowercase hex digest, not of the raw digest.
       return hmac(sourceBuild.toString(), key);
    }

    /**
     * Lowercase, zero-padded hex of each byte, returned as ISO-8859-1 bytes of the hex text so
     * hmac can Base64-encode the text itself.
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
        // A null array ends the loop at once, so byte2hex(null) returns an empty string.
        for (int n = 0; b != null && n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        // Uppercase variant used by the byte-array HMACSHA256; bytesToHex is the lowercase one
        // used by hmac.
        return hs.toString().toUpperCase();
    }

    /**
     * HMAC-SHA256 over the ISO-8859-1 bytes of key and source, then lowercase hex, then Base64 of
     * that hex text: 32 digest bytes become 64 hex characters and then an 88-character Base64
     * string. getBytes encodes characters outside Latin-1 as '?', so inputs differing only in such
     * characters sign alike.
     */
    private static String hmac(String source, String key) throws Exception {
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
        // Starts empty so that when both lookups fail the method returns "" rather than null.
        String number = StringUtils.getEmpty();
        try{
            // getString throws when the entity type lacks the property, and the catch then tries
            // billno; a null parentObj also lands in both catches and yields "".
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
        // Same two-step fallback as getBillNumber: name, then billname, otherwise "".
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
        // Multipart body with one part "file" carrying the stream under fileName; the UTF-8
        // charset applies to the part headers, including the file name.
        final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("开始请求算法调度获取页码数接口...");
        // The algorithm service counts the pages of the uploaded document and also returns a file
        // id, which fileValid keeps for Word files.
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryFilePageCountAndFileId", httpEntity);
        logger.info("结束算法调度页码数接口...");

        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        // errorCode 0 means success and data is JSON text with page count and file id; any other
        // code logs the raw response and throws error 41009.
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
        // Collects tempFileId and validResult for the custom control; the map-based errorTips
        // writes its failure values into this same map.
        Map<String,Object> resultMap = new HashMap<>(10);
        // An empty args string means no file was chosen: the user sees a tip and the control
        // receives validResult false.
        if(StringUtils.isEmpty(args)){
            errorTips(view,resultMap,
                    ResManager.loadKDString("文件校验失败，文件不存在。",
                                            CLAZZ_PREFIX+"158",APPID),
                    ResManager.loadKDString("文件校验入参为空",
                                            CLAZZ_PREFIX+"159",APPID),selfControlName,commandStr);
            return;
        }
        // args is JSON matching ValidFileVO with url, fileName and type; the url refers to the
        // attachment file service.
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

        // Resolves the attachment url to the storage path that exists() and attFile2TempFile
        // expect.
        url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);

        // typeEnum values other than DIFF_COMPARISON and INFO_EXTRACT fall through without sending
        // anything to the control.
        try{
            // Page cache of the current view; the info-extraction branch stores the temp id in it.
            IPageCache pageCache = view.getPageCache();
            //差异比对本地校验
            if(typeEnum == VisualTypeEnum.DIFF_COMPARISON){
                // Difference comparison: diffComparisonBaseValid has already reported any failure,
                // so false simply ends the method.
                boolean baseFlag = diffComparisonBaseValid(view, selfControlName, commandStr, resultMap, type, url);
                if(!baseFlag){
                    return;
                }
                // Copies the attachment into a temp file; the control and later comparison steps
                // use that temp id, not the attachment path.
                String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
                resultMap.put(KEY_TEMP_FILE_ID,localTempId);
                resultMap.put(KEY_VALID_RESULT, Boolean.TRUE);

                //回传节点结果
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
                return;

            }
            //信息提取校验
            if(typeEnum == VisualTypeEnum.INFO_EXTRACT){
                // Info extraction checks existence itself instead of calling
                // diffComparisonBaseValid, so the type argument is not validated on this path.
                boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
                if(exists){
                    String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
                    resultMap.put(KEY_TEMP_FILE_ID,localTempId);
                    // Also kept in the page cache under tempFileId_extract, so code holding this
                    // view can read the temp id later.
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
            // Business errors reuse their own message for both the tip and the log line.
            errorTips(view,resultMap, kde.getMessage(),kde.getMessage(),selfControlName,commandStr);
        } catch (Exception th){
            // Any other exception shows a generic tip to the user but logs the real message.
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
        // A null attachment and any null url, name or size field all raise the same file-missing
        // message.
        if(attData == null){
            throw new KDBizException(ResManager.loadKDString("文件不存在，请上传后重试。",
                    "CommonUtil02_020",APPID));
        }
        Object fileSizeObj = attData.getFileSize();
        Object fileNameObj = attData.getFileName();
        Object urlObj = attData.getUrl();
        if(urlObj == null || fileNameObj == null || fileSizeObj == null){
            throw new KDBizException(ResManager.loadKDString("文件不存在，请上传后重试。",
                    "CommonUtil02_020",APPID));
        }
        String url = urlObj.toString();
        String fileName = fileNameObj.toString();
        // Existence is checked on the raw url here, without the getRealPath step that
        // validSelectedFile applies.
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if(!exists){
            throw new KDBizException(ResManager.loadKDString("文件不存在，请上传后重试。",
                    "CommonUtil02_020",APPID));
        }
        String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
        // type only affects the wording of errors through getTypeStr; an unknown type gives null,
        // which getTypeStr maps to the info-extraction label.
        FileValidTypeEnum tEnum = FileValidTypeEnum.getTypeEnum(type);
        // Allows these nine types, 209715200 bytes (200 × 1024 × 1024) and 500 pages; the returned
        // page info is discarded, so only the exceptions matter to callers.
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
            // Rejects an empty or unregistered type before resolving the enum; every false return
            // has already shown a tip and updated the control.
            errorTips(view,resultMap,
                    ResManager.loadKDString("文件校验失败，必要参数为空或无效，请联系管理员处理。",
                            CLAZZ_PREFIX+"164",APPID),
                    ResManager.loadKDString("文件校验失败，必要参数为空或无效。",
                            CLAZZ_PREFIX+"165",APPID),selfControlName,commandStr);
            return false;
        }

        // A null enum gets its own message, separate from the unregistered-type case above.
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
        // The missing-file message starts with getTypeStr's label, such as the base document or
        // comparison document.
        if(!exists){
            errorTips(view,resultMap,
                    getTypeStr(tEnum)
                            .concat(ResManager.loadKDString("不存在。请上传后重试！",
                                                        CLAZZ_PREFIX+"168",APPID))
                    ,ResManager.loadKDString("上传文件不存在。",
                                                        CLAZZ_PREFIX+"169",APPID),selfControlName,commandStr);
            return false;
        }

        // true only when the type is valid and the attachment exists; the caller then copies the
        // file.
        return true;
    }




    /**
     * 文件校验
     *
     * @param tempFileId:暂存列表中文件id
     * @param fileName:文件名称
     * @param fileTypeEnum:文件校验类型
     * @param allowTypes:允许上传的文件类型这里，多个用 , 分割
     * @param maxFileSize:文件大小限制
     * @param maxFileNum:文件页数限制
     * @return 页数、文件id与文件类型
     */
    public static AlgoPageNumAndFileIdVO fileValid(String tempFileId, String fileName,
                                                   FileValidTypeEnum fileTypeEnum,
                                                   String allowTypes, long maxFileSize, int maxFileNum) throws Exception {
        // An empty temp id is rejected up front with the platform null-error code.
        if (StringUtils.isEmpty(tempFileId)) {
            throw new KDBizException(BosErrorCode.nullError, ResManager.loadKDString("校验失败，文件不存在，请联系管理员处理。", "CommonUtil_170", "ai-cvp-common"));
        }
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = new AlgoPageNumAndFileIdVO();
        try {
            logger.info("validFileType begin...");
            // 允许的文件类型列表
            List<String> allowTypesList = Arrays.asList(allowTypes.split(","));
            String fileType = "";
            byte[] bytes = null;


            // The stream is read once into bytes so size check, type detection and page counting
            // all reuse the same data; try-with-resources closes it before counting starts.
            try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempFileId);) {
                if (inputStream == null) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_010", "ai-cvp-common")));
                }
                //读取文件 byte 是为了支持同一个流多次读取
                bytes = StreamHandleUtils.copyStream(inputStream);
                // Size is the real byte count of the stored temp file, not a size reported by the
                // client.
                if (bytes.length > maxFileSize) {
                    throw new KDBizException(ResManager.loadKDString("%1$s大小超出限制,请重新上传。", "CommonUtil_308", "ai-cvp-common", getTypeStr(fileTypeEnum)));
                }

                // Type is detected from the content, so a renamed file is judged by what it really
                // contains.
                fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                if (fileType == null || StringUtils.isEmpty(fileType)) {
                    throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("获取文件类型异常，请联系管理员检查。", "CommonUtil_011", "ai-cvp-common")));
                }
                // A detected type must appear verbatim in allowTypes, otherwise error 30111 names
                // the document role.
                if (!allowTypesList.contains(fileType)) {
                    throw new KDBizException(new ErrorCode("30111", getTypeStr(fileTypeEnum).concat(ResManager.loadKDString("格式不是系统支持的格式，请确认后再试。", "CommonUtil_171", "ai-cvp-common"))));
                }
            }

            // Starts at -1 so a branch that fails to set it trips the pageNum < 0 check below.
            int pageNum = -1;
            logger.info("文件类型：" + fileType);
            InputStream secondInpuStream = null;
            try {
                // Images always count as exactly one page.
                List<String> imageSupportList = Arrays.asList("jpg,jpeg,png,bmp".split(","));
                long begin = System.currentTimeMillis();
                if (imageSupportList.contains(fileType)) {
                    logger.info("上传图片类型文件。");
                    pageNum = 1;
                } else if ("pdf".equals(fileType)) {
                    logger.info("开始自研获取pdf页码数");
                    // PDF pages come from the in-memory bytes, with a pdfbox fallback inside
                    // getPdfPageNumByInputStream.
                    pageNum = getPdfPageNumByInputStream(bytes);
                } else if ("ofd".equals(fileType)) {
                    logger.info("开始查询ofd文档的页数");
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    // getOfdPageNum uses fileName only in its log line, but an empty name is still
                    // rejected here.
                    if (StringUtils.isEmpty(fileName)) {
                        throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数异常，文件为空请检查后重试。", "CommonUtil_032", "ai-cvp-common")));
                    }
                    pageNum = getOfdPageNum(secondInpuStream, fileName);

                } else if ("docx,doc,wps".contains(fileType)) {
                    // docx,doc,wps 类型文档的页数及文件id通过 getWordOrOfdPages 获取
                    logger.info("开始查询word文档的页数");
                    // contains tests a substring of the literal list, so the detected types doc,
                    // docx and wps all match; Word pages are counted remotely and the returned
                    // file id is kept on the result.
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    if (StringUtils.isEmpty(fileName)) {
                        throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "CommonUtil_032", "ai-cvp-common"));
                    }
                    AlgoPageNumAndFileIdVO wordOrOfdPages = getWordOrOfdPages(secondInpuStream, fileName);
                    pageNum = wordOrOfdPages.getPageNum();
                    algoPageNumAndFileIdVO.setFileId(wordOrOfdPages.getFileId());
                } else if ("xls,xlsx".contains(fileType)) {
                    // excel 文件页数使用sheet页数
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    // For spreadsheets the sheet count stands in for pages, so a three-sheet
                    // workbook counts as 3.
                    pageNum = getExcelSheetNum(secondInpuStream);

                } else {
                    // A type that passed allowTypes but has no counter here still fails, e.g. when
                    // a caller allows a type outside these groups.
                    throw new KDBizException(ResManager.loadKDString("未知异常，请联系管理员处理。", "CommonUtil_172", "ai-cvp-common"));
                }

                logger.info("记录时间：{}，页数：{}", (System.currentTimeMillis() - begin), pageNum);

                // Page limit check: with maxFileNum 500, a 501-page PDF fails while a 500-page one
                // passes.
                if (pageNum < 0) {
                    logger.error("获取pdf页码异常。");
                    throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "CommonUtil_032", "ai-cvp-common"));
                } else if (pageNum > maxFileNum) {
                    throw new KDBizException(ResManager.loadKDString("%1$s页数超出%2$s页,请重新上传。", "CommonUtil_174", "ai-cvp-common", getTypeStr(fileTypeEnum), maxFileNum));
                }
                // fileType is set only on success; getFilePageNumAndFilePath never sets it.
                algoPageNumAndFileIdVO.setPageNum(pageNum);
                algoPageNumAndFileIdVO.setFileType(fileType);
            } finally {
                // Closes whichever stream copy a branch created; the image and PDF branches create
                // none and pass null.
                StreamHandleUtils.closeResource(secondInpuStream);
            }
        } catch (IOException e) {
            logger.error("io 异常，请查看。", e);
            throw new KDBizException(ResManager.loadKDString("系统io 异常，请联系管理员处理。", "CommonUtil_175", "ai-cvp-common"));
        }
        return algoPageNumAndFileIdVO;
    }

    /**
     * 文件重复性校验，比较两个临时文件内容的哈希值。
     *
     * @param baseTempFileId    基础对比文件id
     * @param compareTempFileId 对比文件id
     */
    public static void md5SumValid(String baseTempFileId, String compareTempFileId) {
        try {
            long beginMd5Valid = System.currentTimeMillis();
            logger.info("文件重复交验开始");
            // Both temp files are opened together and closed together by try-with-resources.
            try (
                    InputStream baseInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, baseTempFileId);
                    InputStream compareInputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareTempFileId)
            ) {
                // A missing temp file on either side fails the check before any hashing.
                if (baseInputStream == null || compareInputStream == null) {
                    throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_010", "ai-cvp-common"));
                }
                // A fresh random 16-byte salt keys HMAC-SHA512 for both files; equal digests still
                // mean equal content, but digests from different calls cannot be compared with
                // each other.
                byte[] salt = new byte[16];
                SecureRandom random = new SecureRandom();
                random.nextBytes(salt);

                String baseMD5Str = calculateHash(baseInputStream, salt);
                String compareMD5Str = calculateHash(compareInputStream, salt);
                logger.info("重复性校验结束，耗时：{}", (System.currentTimeMillis() - beginMd5Valid));
                // Identical content means the same document was uploaded twice, which a comparison
                // cannot use, so error 30110 is raised.
                if (baseMD5Str.equals(compareMD5Str)) {
                    throw new KDBizException(new ErrorCode("30110", ResManager.loadKDString("两篇文档为同一篇，请上传不同版本的文档进行比对。", "CommonUtil_01", "ai-cvp-common")));
                }
            }
        } catch (IOException e) {
            // Any IO failure while reading either file becomes error 41008 with a retry hint.
            throw new KDBizException(new ErrorCode("41008", ResManager.loadKDString("文件重复性校验失败，请稍后重试。若重复出现，请联系管理员处理。", "CommonUtil_012", "ai-cvp-common")));
        }
    }

    /**
     * 使用流计算内容的hash值
     *
     * @param is   is
     * @param salt salt
     * @return String
     * @throws IOException IOException
     */
    private static String calculateHash(InputStream is, byte[] salt) throws IOException {
        // Buffers the whole stream in memory in 1 KB reads before hashing, so memory use grows
        // with file size.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int numBytesRead;
        while ((numBytesRead = is.read(buffer)) != -1) {
            outputStream.write(buffer, 0, numBytesRead);
        }
        outputStream.flush();
        // HMAC-SHA512 keyed by the salt; HashCode.toString gives 128 lowercase hex characters.
        HashFunction hashFunction = Hashing.hmacSha512(salt);
        HashCode hashCode = hashFunction.hashBytes(outputStream.toByteArray());
        return hashCode.toString();
    }

    /**
     * 获取本地临时文件页数与位置
     *
     * @param byteArr  文件内容
     * @param fileName 文件名
     * @param fileType 文件类型
     * @return AlgoPageNumAndFileIdVO
     * @throws Exception Exception
     */
    public static AlgoPageNumAndFileIdVO getFilePageNumAndFilePath(byte[] byteArr, String fileName, String fileType) throws Exception {
        // Unlike fileValid, the type comes from the caller and is only lowercased, not detected
        // from the bytes.
        if (StringUtils.isEmpty(fileType)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知文件类型，请核实后再试。", "CommonUtil_201", "ai-cvp-common")));
        } else {
            // 都转为小写
            fileType = fileType.toLowerCase();
        }


        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = new AlgoPageNumAndFileIdVO();
        InputStream inputStream = null;
        int pageNum = -1;
        try {
            long begin = System.currentTimeMillis();
            // Substring test against the literal list; any image type in it counts as one page.
            if ("jpg,jpeg,png,bmp".contains(fileType)) {
                logger.info("上传图片类型文件。");
                pageNum = 1;
            } else if ("pdf".equalsIgnoreCase(fileType)) {
                logger.info("开始自研获取pdf页码数");
                pageNum = getPdfPageNumByInputStream(byteArr);
            } else if ("ofd".equalsIgnoreCase(fileType)) {
                logger.info("开始查询ofd文档的页数");
                inputStream = new ByteArrayInputStream(byteArr);
                if (StringUtils.isEmpty(fileName)) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("参数异常，文件为空请检查后重试。", "CommonUtil_032", "ai-cvp-common")));
                }
                pageNum = getOfdPageNum(inputStream, fileName);

            } else if ("doc,docx,wps".contains(fileType)) {
                // Word types go to the algorithm service, which returns both the page count and a
                // file id.
                logger.info("开始查询word文档的页数");
                inputStream = new ByteArrayInputStream(byteArr);
                if (StringUtils.isEmpty(fileName)) {
                    throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "CommonUtil_032", "ai-cvp-common"));
                }
                AlgoPageNumAndFileIdVO wordOrOfdPages = getWordOrOfdPages(inputStream, fileName);
                pageNum = wordOrOfdPages.getPageNum();
                algoPageNumAndFileIdVO.setFileId(wordOrOfdPages.getFileId());
            } else if ("xls,xlsx".contains(fileType)) {
                // excel 文件页数使用sheet页数
                logger.info("开始查询excel文档的页数");
                inputStream = new ByteArrayInputStream(byteArr);
                pageNum = getExcelSheetNum(inputStream);

            } else {
                // Unknown types raise 40002; this method makes no size or allow-list check at all.
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("未知文件类型，请核实后再试。", "CommonUtil_306", "ai-cvp-common")));
            }
            logger.info("记录时间：{}，页数：{}", (System.currentTimeMillis() - begin), pageNum);
        } finally {
            StreamHandleUtils.closeResource(inputStream);
        }
        // Only pageNum and, for Word, fileId are set; fileType stays empty on the result.
        algoPageNumAndFileIdVO.setPageNum(pageNum);
        return algoPageNumAndFileIdVO;
    }

    /**
     * WorkbookFactory detects xls or xlsx from the stream and the workbook is closed after reading
     * the sheet count; any failure, IO or parsing, gives the same error 40000.
     */
    private static int getExcelSheetNum(InputStream inputStream) {
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            int numberOfSheets = workbook.getNumberOfSheets();
            return numberOfSheets;
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("系统异常，获取文件失败", "CommonUtil_307", "ai-cvp-common")));
        } catch (Exception e) {
            logger.error("加载excel文档出错", e);
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("系统异常，获取文件失败", "CommonUtil_307", "ai-cvp-common")));
        }
    }

    /**
     * 查询ofd文档页数，通过统计 Document.xml 中的 ofd:Page 元素获取
     *
     * @param secondInpuStream 压缩流资源
     * @param fileName         文件名
     * @return int — 文档页码数
     */
    private static int getOfdPageNum(InputStream secondInpuStream, String fileName) {
        // 目标描述的文件名
        String targetName = "Document.xml";
        // 页数
        int count = 0;
        // Reads the OFD container as a zip and stops at the first entry whose name contains
        // Document.xml, e.g. Doc_0/Document.xml.
        try (
                ZipInputStream zis = new ZipInputStream(secondInpuStream);
        ) {
            ZipEntry nextEntry = zis.getNextEntry();
            while (nextEntry != null) {
                // getSize is -1 when the entry header declares no size, so this check only bites
                // for declared sizes; the byte counter below bounds the actual read at 52428800
                // bytes (50 × 1024 × 1024).
                if (nextEntry.getSize() > 52428800) {
                    throw new IOException("File too large");
                }
                String entryName = nextEntry.getName();
                // equals is covered by contains, so any entry path containing Document.xml
                // matches.
                if (entryName.equals(targetName) || entryName.contains(targetName)) {
                    byte[] resultByteArr = new byte[0];
                    byte[] buffer = new byte[1024];
                    long totalRead = 0;
                    int len;
                    // Reads until the entry ends, appending each chunk to the result array and
                    // enforcing the 50 MB cap on the running total.
                    while ((len = zis.read(buffer)) > 0) {
                        totalRead += len;
                        if (totalRead > 52428800) {
                            throw new IOException("File too large");
                        }
                        byte[] newByte = Arrays.copyOfRange(buffer, 0, len);
                        resultByteArr = ArrayUtils.addAll(resultByteArr, newByte);
                    }
                    String str = new String(resultByteArr, StandardCharsets.UTF_8);
                    // Counts self-closing <ofd:Page .../> tags; [^<^>]* keeps each match inside
                    // one tag, so three such tags give 3.
                    String regex = "<ofd:Page [^<^>]*/>";
                    Matcher matcher = Pattern.compile(regex).matcher(str);
                    while (matcher.find()) {
                        String group = matcher.group();
                        if (StringUtils.isNotEmpty(group)) {
                            count++;
                        }
                    }
                    // Only the first matching entry is read; later entries are ignored.
                    break;
                } else {
                    // 获取下一个文件
                    nextEntry = zis.getNextEntry();
                }
            }
        } catch (IOException ie) {
            logger.error("获取页码数异常，io异常", ie);
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("系统异常，获取文件页数异常。", "CommonUtil_022", "ai-cvp-common")));
        }

        logger.info("文件名：{},页码数：{}", fileName, count);
        // Zero pages, including an OFD without any matching entry, is reported as error 30112.
        if (count < 1) {
            throw new KDBizException(new ErrorCode("30112", ResManager.loadKDString("获取文档页数异常，请联系管理员处理。", "CommonUtil_023", "ai-cvp-common")));
        }
        return count;
    }



    /**
     * 解析pdf文件页码数
     * @param bytes pdf文件内容
     * @return 页码数
     */
    public static int getPdfPageNumByInputStream(byte[] bytes) {
        int pageNum = 0;
        ByteArrayInputStream secondInputStream = null;
        try (ByteArrayInputStream firstInputStream = new ByteArrayInputStream(bytes)) {
            long begin = System.currentTimeMillis();
            // PDFPageNumUtil is tried first on one stream copy of the bytes.
            pageNum = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(firstInputStream);
            logger.info("记录上传pdf文件页码数：页数大小为：{}，耗时：{}", pageNum, System.currentTimeMillis() - begin);
            // A result below 1 triggers a second pass with pdfbox on a fresh stream over the same
            // bytes, since the first stream has been consumed.
            if (pageNum < 1) {
                // 首次解析失败时用pdfbox修正页码数
                secondInputStream = new ByteArrayInputStream(bytes);
                pageNum = validOrGetPdfNum(secondInputStream);
                logger.info("记录修正之后的pdf文件页码数：" + pageNum);
            }
        } catch (IOException e) {
            // IO failures from the first parser become error 40000; pdfbox failures raise their
            // own error inside validOrGetPdfNum.
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("文件处理异常,请联系管理员检查。", "CommonUtil_102", "ai-cvp-common", new Object[]{})));
        } finally {
            StreamHandleUtils.closeResource(secondInputStream);
        }
        return pageNum;
    }

    /**
     * Loads the whole PDF with pdfbox and returns its page count; the document is closed by
     * try-with-resources, and any IOException such as a damaged file becomes a KDBizException.
     */
    public static int validOrGetPdfNum(InputStream inputStreamCopy) {
        try (PDDocument document = PDDocument.load(inputStreamCopy)) {
            if (document == null){
                throw new KDBizException(ResManager.loadKDString("pdf页码数获取异常，请联系管理员。", "CommonUtil_176", "ai-cvp-common", new Object[]{}));
            }
            return document.getNumberOfPages();
        } catch (IOException e) {
            logger.error("pdf获取页数异常。", e);
            throw new KDBizException(ResManager.loadKDString("获取pdf页数异常，请稍后重试。", "CommonUtil_177", "ai-cvp-common", new Object[]{}));
        }
    }

    /**
     * 错误处理提示
     */
    public static void errorTips(IFormView view, String tips, String logMsg, String selfControlName, String commandStr) {
        // Logs first, then shows either the given tip or a generic one; the custom control always
        // receives plain false here, not a result map.
        if (!StringUtils.isEmpty(logMsg)) {
            logger.error(logMsg);
        }
        if (!StringUtils.isEmpty(tips)) {
            view.showTipNotification(tips);
        } else {
            view.showTipNotification(ResManager.loadKDString("未知异常，请联系管理员处理。", "CommonUtil_172", "ai-cvp-common", new Object[]{}));
        }
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, Boolean.FALSE);
    }


    /**
     * 错误处理提示
     */
    private static void errorTips(IFormView view, Map<String, Object> resultMap, String tips, String logMsg, String selfControlName, String commandStr) {
        if (!StringUtils.isEmpty(logMsg)) {
            logger.error(logMsg);
        }
        if (!StringUtils.isEmpty(tips)) {
            view.showTipNotification(tips);
        } else {
            view.showTipNotification(ResManager.loadKDString("未知异常，请联系管理员处理。", "CommonUtil_172", "ai-cvp-common", new Object[]{}));
        }
        // A null map is replaced so the control still receives tempFileId "" and validResult
        // false.
        if (resultMap == null) {
            resultMap = new HashMap<>(10);
        }
        // tempFileId is reset to "" so the payload carries no temp id after a failure.
        resultMap.put("tempFileId", "");
        resultMap.put("validResult", Boolean.FALSE);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
    }

    /**
     * tda 操作错误提示
     */
    public static void tdaErrorTips(IFormView view, Map<String, Object> resultMap, String tips, String logMsg, String selfControlName, String commandStr, boolean withView) {
        if (withView && view != null) {
            tdaErrorTipsWithView(view, resultMap, tips, logMsg, selfControlName, commandStr);
        } else {
            tdaErrorTipsWithoutView(resultMap, tips, logMsg, selfControlName, commandStr);
        }
    }

    /**
     * 前端不存在view 进行错误提醒
     */
    private static void tdaErrorTipsWithoutView(Map<String, Object> resultMap, String tips, String logMsg, String selfControlName, String commandStr) {
        // Passing null makes tdaErrorTipsWithView skip both the tip and the control update,
        // leaving only the log line.
        tdaErrorTipsWithView(null, resultMap, tips, logMsg, selfControlName, commandStr);
    }

    /**
     * 页面操作错误提示
     */
    private static void tdaErrorTipsWithView(IFormView view, Map<String, Object> resultMap, String tips, String logMsg,
                                      String selfControlName, String commandStr) {
        // Logging happens even when there is no view.
        if (!StringUtils.isEmpty(logMsg)) {
            logger.error(logMsg);
        }
        if (view != null) {
            if (!StringUtils.isEmpty(tips)) {
                view.showTipNotification(tips);
            } else {
                view.showTipNotification(ResManager.loadKDString("未知异常，请联系管理员处理。", "CommonUtil_172", "ai-cvp-common", new Object[]{}));
            }

            if (resultMap == null) {
                resultMap = new HashMap<>(10);
            }
            // Both comparison temp ids are blanked together with validResult false, so neither
            // file counts as validated.
            resultMap.put("compareTempFileId", "");
            resultMap.put("baseTempFileId", "");
            resultMap.put("validResult", Boolean.FALSE);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
        }
    }


    /**
     * Labels the file in messages: base document, comparison document, generic file, or for a null
     * enum the info-extraction file label; validAndSaveFile reaches this with null through
     * fileValid.
     */
    private static String getTypeStr(FileValidTypeEnum fileTypeEnum) {
        if (fileTypeEnum == null) {
            return ResManager.loadKDString("信息提取文件", "CommonUtil_2200", "ai-cvp-common", new Object[]{});
        }
        String result;
        switch (fileTypeEnum) {
            case BASE:
                result = ResManager.loadKDString("原文档", "CommonUtil_201", "ai-cvp-common", new Object[]{});
                break;
            case COMPARISON:
                result = ResManager.loadKDString("比对文档", "CommonUtil_202", "ai-cvp-common", new Object[]{});
                break;
            default:
                result = ResManager.loadKDString("文件", "CommonUtil_203", "ai-cvp-common", new Object[]{});
                break;
        }
        return result;
    }

    /**
     * 文件类型校验
     */
    public static void validFileType(String url, String allowedTypes, FileValidTypeEnum fileTypeEnum) throws IOException {
        logger.info("validFileType begin...");
        // url is looked up as a TMP storage id through CvpFileServiceUtils, like fileValid's temp
        // id.
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, url)) {
            if (inputStream == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_010", "ai-cvp-common", new Object[]{})));
            } else {
                // Reads the whole file to detect its real type; only the type is checked here, not
                // size or pages.
                byte[] bytes = StreamHandleUtils.copyStream(inputStream);
                String fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                if (StringUtils.isEmpty(fileType)) {
                    throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("获取文件类型异常，请联系管理员检查。", "CommonUtil_011", "ai-cvp-common", new Object[]{})));
                } else {
                    if (!allowTypesList.contains(fileType)) {
                        throw new KDBizException(new ErrorCode("30111",
                                getTypeStr(fileTypeEnum).concat(ResManager.loadKDString("格式不是系统支持的格式，请确认后再试。", "CommonUtil_171", "ai-cvp-common", new Object[]{}))));
                    }
                }
            }
        }
    }

    /**
     * Same type check as validFileType but detection and matching are delegated to
     * StreamHandleUtils.validFileTypeInTypes, and a mismatch reports error 30010 instead of 30111.
     */
    public static void validFileTypeByCommonCache(String cacheUrl, String allowedTypes) throws IOException {
        logger.info("common cache valid file type begin ...");
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, cacheUrl)) {
            if (fileIn == null) {
                throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_030", "ai-cvp-common", new Object[]{}));
            }
            if (!StreamHandleUtils.validFileTypeInTypes(fileIn, allowTypesList)) {
                throw new KDBizException(new ErrorCode("30010", ResManager.loadKDString("传递的文件类型不支持,请检查传递的文件类型是否正确。（可通过文件流查看文件真实类型。）", "CommonUtil_031", "ai-cvp-common", new Object[]{})));
            }
        }
    }


    /**
     * 校验文件类型
     */
    public static boolean fileTypeInAllowed(InputStream inputStream, String allowedTypes) throws IOException {
        logger.info("valid file begin...");
        final List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        // Returns false for a null stream instead of throwing; the stream is read but not closed
        // here, so the caller still owns it.
        return inputStream != null && StreamHandleUtils.validFileTypeInTypes(inputStream, allowTypesList);
    }

    /**
     * 校验文件类型是否在列表内
     */
    public static void validFileType(String tempfileId, String allowedTypes) throws IOException {
        logger.info("common valid file type begin ...");
        final List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        // Reads from LocalTempFileCache, the local temp store, unlike the TMP storage used by the
        // other validFileType overload.
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempfileId)) {
            if (inputStream == null) {
                throw new KDBizException(ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_030", "ai-cvp-common", new Object[]{}));
            }
            if (!StreamHandleUtils.validFileTypeInTypes(inputStream, allowTypesList)) {
                throw new KDBizException(ResManager.loadKDString("传递的文件类型不支持,请检查传递的文件类型是否正确。（可通过文件流查看文件真实类型。）", "CommonUtil_031", "ai-cvp-common", new Object[]{}));
            }
        }
    }

    /**
     * 生成用于自定义控件展示的附件列表.
     * <p>
     * 1. 添加合同模板数据
     * 2. 添加当前单据附件
     */
    public static void createAttachmentList(IFormView view, String args, String selfControlName, String commandStr, String[] allowTypesArr) {
        // Contract template tabs are added first, then one tab per attachment panel of the parent
        // bill, and the list reaches the custom control in that order.
        List<AttachmentVO> attachments = new ArrayList<>(3);
        // 添加合同模板
        addContractAttachments(attachments, view, allowTypesArr);
        // 添加当前页附件
        FormShowParameter showParameter = view.getFormShowParameter();
        // args carries the bill id, used as the FInterID filter value.
        String billId = args;
        // businessobject holds the parent bill's form number, used both for the metadata lookup
        // and the FBillType filter.
        String billKey = (String) showParameter.getCustomParam("businessobject");
        Object parentPageId = showParameter.getCustomParam("pageId");
        // Without a parent page the method returns before setCustomcontrolData, so the control is
        // not updated even if contract templates were collected.
        if (parentPageId == null) {
            logger.info("parent pageid is null,no attachments added.");
            return;
        }
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null");
            return;
        }
        // Reads the bill's runtime form metadata, so panels are found from the form design rather
        // than from the controls of the parent view.
        String idByNumber = MetadataDao.getIdByNumber(billKey, MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = formMetadata.getItems();
        // 附件面板展示
        items.forEach(obj -> {
            if (obj instanceof AttachmentPanelAp) {
                String key = obj.getKey();
                Control control = parentView.getControl(key);
                // A panel with no live control on the parent view counts as invisible.
                boolean invisible = true;
                if (control != null) {
                    invisible = control.isInvisible();
                    logger.info("invisible:{}", invisible);
                }
                // Filters bos_attachment rows by bill type, bill id, panel key and extension, so
                // only extensions listed in allowTypesArr come back.
                QFilter[] filters = new QFilter[]{new QFilter("FBillType", "=", billKey), new QFilter("FInterID", "=", billId), new QFilter("fattachmentpanel", "=", key), new QFilter("fextname", "in", allowTypesArr)};
                String attachmentEntity = "bos_attachment";
                String selectField = "fnumber,fcreatemen,fcreatetime,ffileid,fattachmentname,fextname,fattachmentsize,fdescription";
                DynamicObject[] atts = BusinessDataServiceHelper.load(attachmentEntity, selectField, filters);
                logger.info(String.format("TDA/TIE 自定义控件操作 - 获取附件列表 附件面板标识：%s,文件数量:%s ", key, atts != null ? atts.length : 0));
                if (atts != null) {
                    List<AttData> attDatas = Arrays.stream(atts)
                            .map(o -> {
                                String createName = StringUtils.getEmpty();
                                try {
                                    // The creator's name is read through the basedata name
                                    // property; failures only log and leave the name empty.
                                    DynamicObject fcreatemen = o.getDynamicObject("fcreatemen");
                                    if (fcreatemen != null) {
                                        createName = ((OrmLocaleValue) fcreatemen.get(((BasedataEntityType) fcreatemen.getDataEntityType()).getNameProperty())).getLocaleValue();
                                    }
                                } catch (Exception e) {
                                    logger.error("获取创建用户信息异常", e);
                                }
                                // Maps each row to AttData; fcreatetime must be set, since
                                // getDate(...).getTime() is called on it.
                                return new AttData(o.get("fnumber"), createName, o.getDate("fcreatetime").getTime(),
                                        o.getString("ffileid"), o.getString("fattachmentname"), o.getString("fextname"),
                                        o.getLong("fattachmentsize"), o.getString("fdescription"));
                            })
                            .collect(Collectors.toList());
                    // 面板可见或存在附件时才添加
                    if (!invisible || !attDatas.isEmpty()) {
                        // Added when the panel is visible or has matching files: a hidden panel
                        // with files still appears, and a visible empty panel appears empty.
                        attachments.add(new AttachmentVO(key, obj.getName().getLocaleValue(), attDatas));
                    }
                }
            }
        });
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, attachments);
    }

    /**
     * Reads contract templates that the parent page keeps in its page cache under contractAtt,
     * either one object or an array of tab objects, and adds the allowed files through
     * validAndAdd. A parsing failure is logged and shown as an error notification, leaving any
     * tabs already added in place.
     */
    public static void addContractAttachments(List<AttachmentVO> attachments, IFormView view, String[] allowTypesArr) {
        String PAGE_ID = "pageId";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        if (parentPageId == null) {
            logger.info("parent pageid is null,no attachments added.");
            return;
        }

        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null");
            return;
        }

        // A missing or empty value just means there are no contract templates to add.
        String contractAttStr = parentView.getPageCache().getBigObject("contractAtt");

        try {
            if (!StringUtils.isEmpty(contractAttStr)) {
                // Logs at most the first 199 characters of the template JSON.
                logger.info("自定义合同模板：{}", contractAttStr.length() > 200 ? contractAttStr.substring(0, 199) : contractAttStr);
                Object parse = JSON.parse(contractAttStr);
                // JSON.parse decides the shape: an object is one tab, an array is several tabs,
                // and any other value is logged and ignored.
                if (parse instanceof JSONObject) {
                    logger.info("单页签");
                    AttachmentVO contractAttVo = JSON.parseObject(contractAttStr, AttachmentVO.class);
                    validAndAdd(attachments, contractAttVo, allowTypesArr);
                } else if (parse instanceof JSONArray) {
                    logger.info("多页签");
                    List<AttachmentVO> attachmentVOS = JSON.parseArray(contractAttStr, AttachmentVO.class);
                    for (AttachmentVO att : attachmentVOS) {
                        validAndAdd(attachments, att, allowTypesArr);
                    }
                } else {
                    logger.error("无法处理的类型，请联系管理员处理。");
                }
            } else {
                logger.warn("当前不存在自定义合同模板...");
            }
        } catch (Exception e) {
            logger.error("添加自定义合同模板失败，请检查合同模板的格式是否正确。", e);
            view.showErrorNotification(ResManager.loadKDString("添加自定义合同模板错误，合同模板格式错误。", "CommonUtil_178", "ai-cvp-common", new Object[]{}));
        }
    }



    /**
     * 过滤出允许类型的附件，补全默认的key和名称后加入附件集合
     *
     * @param attachments   附件集合
     * @param contractAttVo 合同附件
     * @param allowTypesArr 允许的文件类型
     */
    private static void validAndAdd(List<AttachmentVO> attachments, AttachmentVO contractAttVo, String[] allowTypesArr) {
        String contractKeyName = contractAttVo.getKey();
        String contractName = contractAttVo.getName();
        List<AttData> data = contractAttVo.getData();
        // Null or empty data is left as is; otherwise only files whose fileType text is in
        // allowTypesArr remain.
        if (data != null && !data.isEmpty()) {
            contractAttVo.setData(data.stream().filter((att) -> {
                return att.getFileType() != null && Arrays.asList(allowTypesArr).contains(att.getFileType().toString());
            }).collect(Collectors.toList()));
        }
        // Defaults are key contractAtt and a localized name, so the control always gets a tab key
        // and title.
        contractAttVo.setKey(StringUtils.isEmpty(contractKeyName) ? "contractAtt" : contractKeyName);
        contractAttVo.setName(StringUtils.isEmpty(contractName) ? ResManager.loadKDString("合同模板附件", "CommonUtil_179", "ai-cvp-common", new Object[0]) : contractName);
        // The tab is added even when filtering removed all of its files.
        attachments.add(contractAttVo);
    }

    /**
     * 判断字符串中是否存在匹配正则的非空内容
     *
     * @param str      字符串
     * @param regexStr 正则表达式
     * @return 是否匹配
     */
    public static boolean validStrByPattern(String str, String regexStr) {
        // An empty regex counts as no match.
        if (StringUtils.isEmpty(regexStr)) {
            return false;
        }
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(str);
        String result = "";
        // Keeps only the last match and returns true when it is non-empty, so a pattern matching
        // only empty strings gives false; "ab12" with "\\d+" gives "12" and true.
        while (matcher.find()) {
            result = matcher.group();
        }
        return !StringUtils.isEmpty(result);
    }

    /**
     * Parses page input such as "1-3,5，7" into resultSet, here {1,2,3,5,7}. Full-width commas
     * count as commas, tokens are trimmed, and ranges must ascend with both ends between 1 and
     * 99999. resultSet is filled in place: a bad token throws after others may already have been
     * added, and since tokens are visited in HashSet order, which ones were added is not
     * predictable.
     */
    public static void validAndGetInputPages(Set<Integer> resultSet, String str) throws KDBizException {
        if (StringUtils.isEmpty(str)) {
            logger.error("\u7528\u6237\u8F93\u5165\u4E3A\u7A7A\u3002\u3002\u3002");
            throw new KDBizException(ResManager.loadKDString("\u8F93\u5165\u5185\u5BB9\u4E3A\u7A7A,\u8BF7\u8F93\u5165\u540E\u518D\u8BD5\u3002", "CommonUtil_180", "ai-cvp-common", new Object[0]));
        } else {
            // U+FF0C, the full-width comma, is normalised to ',' before splitting.
            if (str.contains("\uff0c")) {
                str = str.replace('\uff0c', ',');
            }

            // A trailing comma would vanish in split, so it is rejected explicitly as blank input.
            if (str.endsWith(",")) {
                throw new KDBizException(getTIPS_BLANK_INPUT());
            } else {
                String[] split = str.split(",");
                // Catches empty segments such as "1,,3" or " ,2", each reported as blank input.
                List<String> emptyList = Arrays.stream(split).filter((s) -> {
                    return StringUtils.isEmpty(s.trim());
                }).collect(Collectors.toList());
                if (!emptyList.isEmpty()) {
                    throw new KDBizException(getTIPS_BLANK_INPUT());
                } else {
                    // Duplicate tokens collapse here, so "2,2" is parsed once.
                    Set<String> strings = Arrays.stream(split).map(String::trim).collect(Collectors.toSet());
                    Iterator<String> iterator = strings.iterator();

                    while(iterator.hasNext()) {
                        String st = iterator.next();
                        // A token containing '-' is a range; everything else goes to parsePageNum.
                        if (st.contains("-")) {
                            // split drops trailing empty parts: "5-" gives ["5"] and "-5" gives
                            // ["", "5"], and both end with fewer than two parts after filtering
                            // and are rejected; "1-2-3" has three parts and fails first.
                            String[] split1 = st.split("-");
                            if (split1.length > 2) {
                                throw new KDBizException(getTIPS());
                            }

                            List<String> collect1 = Arrays.stream(split1).filter((s) -> {
                                return !StringUtils.isEmpty(s.trim());
                            }).map(String::trim).collect(Collectors.toList());
                            if (collect1.size() < 2) {
                                throw new KDBizException(getTIPS());
                            }

                            String smallerStr = collect1.get(0);
                            String biggerStr = collect1.get(1);
                            if (!StringUtils.isEmpty(smallerStr) && !StringUtils.isEmpty(biggerStr)) {
                                // Both ends must be plain digits, so "1-a" fails.
                                if (!smallerStr.matches("\\d+") || !biggerStr.matches("\\d+")) {
                                    throw new KDBizException(getTIPS());
                                }
                                // At most five digits each, so parseInt cannot overflow;
                                // "1-100000" reports the too-large message.
                                if (biggerStr.length() <= 5 && smallerStr.length() <= 5) {
                                    int bigInt = Integer.parseInt(biggerStr);
                                    int smallint = Integer.parseInt(smallerStr);
                                    // Start must be at least 1 and end strictly greater: "3-3" and
                                    // "5-2" are rejected, while "2-4" adds 2, 3 and 4.
                                    if (smallint >= 1 && bigInt > smallint) {
                                        Set<Integer> set = transferToSet(smallint, bigInt);
                                        if (!set.isEmpty()) {
                                            resultSet.addAll(set);
                                        }
                                        // continue skips parsePageNum for a range that was
                                        // handled.
                                        continue;
                                    }

                                    throw new KDBizException(getTIPS());
                                }

                                throw new KDBizException(getTIPS_LARGEST_INPUT());
                            }

                            throw new KDBizException(getTIPS());
                        }

                        resultSet.add(parsePageNum(st));
                    }

                }
            }
        }
    }

    /**
     * Same parsing as the two-argument form plus the Ln token, meaning the last n pages of a
     * document with totalPageCount pages. With 10 pages, "1,L3" gives {1,8,9,10}. L tokens are
     * checked before '-', so "L2-5" fails as an invalid L token.
     */
    public static void validAndGetInputPages(Set<Integer> resultSet, String str, int totalPageCount) throws KDBizException {
        if (StringUtils.isEmpty(str)) {
            logger.error("\u7528\u6237\u8F93\u5165\u4E3A\u7A7A\u3002\u3002\u3002");
            throw new KDBizException(ResManager.loadKDString("\u8F93\u5165\u5185\u5BB9\u4E3A\u7A7A,\u8BF7\u8F93\u5165\u540E\u518D\u8BD5\u3002", "CommonUtil_180", "ai-cvp-common", new Object[0]));
        } else {
            if (str.contains("\uff0c")) {
                str = str.replace('\uff0c', ',');
            }

            if (str.endsWith(",")) {
                throw new KDBizException(getTIPS_BLANK_INPUT());
            } else {
                String[] split = str.split(",");
                List<String> emptyList = Arrays.stream(split).filter((s) -> {
                    return StringUtils.isEmpty(s.trim());
                }).collect(Collectors.toList());
                if (!emptyList.isEmpty()) {
                    throw new KDBizException(getTIPS_BLANK_INPUT());
                } else {
                    Set<String> strings = Arrays.stream(split).map(String::trim).collect(Collectors.toSet());
                    Iterator<String> iterator = strings.iterator();

                    while(iterator.hasNext()) {
                        String st = iterator.next();
                        // Case-insensitive, so "l3" is treated like "L3".
                        if (st.toUpperCase().startsWith("L")) {
                            Set<Integer> lPages = parseLSyntax(st, totalPageCount);
                            resultSet.addAll(lPages);
                        } else if (st.contains("-")) {
                            String[] split1 = st.split("-");
                            if (split1.length > 2) {
                                throw new KDBizException(getTIPS());
                            }

                            List<String> collect1 = Arrays.stream(split1).filter((s) -> {
                                return !StringUtils.isEmpty(s.trim());
                            }).map(String::trim).collect(Collectors.toList());
                            if (collect1.size() < 2) {
                                throw new KDBizException(getTIPS());
                            }

                            String smallerStr = collect1.get(0);
                            String biggerStr = collect1.get(1);
                            if (!StringUtils.isEmpty(smallerStr) && !StringUtils.isEmpty(biggerStr)) {
                                if (!smallerStr.matches("\\d+") || !biggerStr.matches("\\d+")) {
                                    throw new KDBizException(getTIPS());
                                }
                                if (biggerStr.length() <= 5 && smallerStr.length() <= 5) {
                                    int bigInt = Integer.parseInt(biggerStr);
                                    int smallint = Integer.parseInt(smallerStr);
                                    if (smallint >= 1 && bigInt > smallint) {
                                        Set<Integer> set = transferToSet(smallint, bigInt);
                                        if (!set.isEmpty()) {
                                            resultSet.addAll(set);
                                        }
                                        continue;
                                    }

                                    throw new KDBizException(getTIPS());
                                }

                                throw new KDBizException(getTIPS_LARGEST_INPUT());
                            }

                            throw new KDBizException(getTIPS());
                        } else {
                            resultSet.add(parsePageNum(st));
                        }
                    }

                }
            }
        }
    }

    /**
     * Single page token: digits only, at most five digits, value at least 1. "007" gives 7; "0"
     * and "x" give the invalid-range tip; "123456" gives the too-large tip.
     */
    private static int parsePageNum(String st) throws KDBizException {
        if (!st.matches("\\d+")) {
            throw new KDBizException(getTIPS());
        }
        if (st.length() > 5) {
            throw new KDBizException(getTIPS_LARGEST_INPUT());
        }
        int page = Integer.parseInt(st);
        if (page < 1) {
            throw new KDBizException(getTIPS());
        }
        return page;
    }

    /**
     * 解析 Ln 语法，返回文档最后 n 页的页码
     */
    private static Set<Integer> parseLSyntax(String token, int totalPageCount) throws KDBizException {
        // Drops the leading L or l; the rest must be a positive number without leading zeros, so
        // "L04" is rejected.
        String numPart = token.substring(1);
        if (!numPart.isEmpty() && numPart.matches("\\d+")) {
            if (numPart.length() > 1 && numPart.startsWith("0")) {
                throw new KDBizException(ResManager.loadKDString("L语法格式无效，不允许前导零，请直接输入数字如L4。", "CommonUtil_34", "ai-cvp-common", new Object[0]));
            } else if (numPart.length() > 5) {
                throw new KDBizException(ResManager.loadKDString("输入页码范围过大，请按要求输入。", "CommonUtil_35", "ai-cvp-common", new Object[0]));
            } else {
                int n = Integer.parseInt(numPart);
                // "L0" passes the leading-zero test because it is a single digit, and is rejected
                // here.
                if (n <= 0) {
                    throw new KDBizException(ResManager.loadKDString("L语法格式无效，L后数字必须大于0。", "CommonUtil_36", "ai-cvp-common", new Object[0]));
                } else if (totalPageCount <= 0) {
                    throw new KDBizException(ResManager.loadKDString("无法解析L语法，文档总页数未知。", "CommonUtil_37", "ai-cvp-common", new Object[0]));
                } else {
                    // start = max(1, total − n + 1): with 10 pages L3 gives 8 to 10, and L20
                    // clamps to 1 to 10.
                    int startPage = Math.max(1, totalPageCount - n + 1);
                    Set<Integer> pages = new TreeSet<>();

                    for(int i = startPage; i <= totalPageCount; ++i) {
                        pages.add(i);
                    }

                    return pages;
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("L语法格式无效，L后必须跟正整数。", "CommonUtil_33", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 
     * @param taskId 任务taskId
     * @param traceId 回调traceId
     */
    public static void setTaskIdAndTraceIdRelation(String taskId,String traceId) {
        //判断是否有许可
        boolean cvprn_License = LicenseUtils.checkBOSGroupLic("PROCVPRN");
        // Version "1.0" returns without storing even when the PROCVPRN group license is present;
        // the license is checked before the version.
        String productVersion = LicenseServiceHelper.getProductVersion();
        // 1.0版本不存储
        if("1.0".equalsIgnoreCase(productVersion)) {
            return ;
        }
        // Maps taskId to traceId in the ai-cvp app cache; without the license nothing is stored
        // and the caller gets no error.
        if(cvprn_License) {
            IAppCache appCache = AppCache.get("ai-cvp");
            appCache.put(taskId, traceId);
            logger.info("存储任务id:{},countKey:{}",taskId,traceId);
        }
    }

    /**
     * 根据文件id下载文件并上传，返回永久的url
     *
     * @param imageId  图片id
     * @return permanentUrl
     * @throws Exception
     */
    public static String getPermanentUrlByImagePath(String imageId, String fileType, String fileName, String entityNumber) throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<OcrParam> params= new ArrayList<>(2);
        // Backslashes are normalised to '/' before the id is sent as fileId.
        if(StringUtils.isNotEmpty(imageId)&&imageId.contains("\\")){
            imageId=imageId.replace("\\","/");
        }
        params.add(new OcrParam("fileId",imageId));
        // Downloads the file bytes from the algorithm service's file download endpoint.
        byte[] bytes = OcrHttpClientUtils.httpGetImageUrl("/vrsp/file/download", params);
        // fileName is passed in the imageId position, so it becomes the stored base name:
        // fileName.fileType under entityNumber's dated folder.
        return getPermanentUrlByBytes(bytes,fileName,fileType,entityNumber,service);
    }


    /**
     * 把元素放入集合 give elements put the <code>Set</code>
     */
    private static Set<Integer> transferToSet(int smallint, int bigint) throws KDBizException {
        // Inclusive ascending range: (2, 4) gives {2, 3, 4}; equal or reversed bounds, or a bound
        // below 1, throw.
        if (smallint >= 1 && bigint >= 1) {
            if (bigint > smallint) {
                Set<Integer> set = new TreeSet<>();

                // i runs from small−1 to big−1 and i+1 is added, so both ends are included.
                for(int i = smallint - 1; i < bigint; ++i) {
                    set.add(i + 1);
                }

                return set;
            }
        }

        throw new KDBizException(ResManager.loadKDString("\u81EA\u5B9A\u4E49\u63D0\u53D6\u8303\u56F4\u65E0\u6548\uff0c\u8BF7\u91CD\u65B0\u8F93\u5165\u3002", "CommonUtil_181", "ai-cvp-common", new Object[0]));
    }

    /**
     * 异步去删除本地临时文件
     * 
     * @param tempFileId
     */
	public static void asyncClearTempFile(String tempFileId) {
		// Removal runs on the ThreadUtils pool, so the caller returns at once and only the log
		// records whether removal succeeded.
		ThreadUtils.get().execute(() -> {
			boolean removeFlag = LocalTempFileCache.remove(tempFileId);
			logger.info("删除临时文件结果：{},文件id:{}", removeFlag, tempFileId);
		});
	}


    /**
     * 传入一张图片的inputsteam 使用指定的获取永久url方法
     * 获取永久地址  image地址
     *
     * @param inputStream
     * @param imageId
     * @return permanentUrl 图片在ImageService永久地址
     */

    public static String getPermanentUrlByImageService(InputStream inputStream, String imageId, String fileType, String entityNumber) {
        // Stores through the image file service; the caller keeps ownership of the stream.
        FileService imageFileService = FileServiceFactory.getImageFileService();
        return getPermanentUrl(inputStream, imageId, fileType, entityNumber, imageFileService);
    }

    /**
     * Wraps bytes in a stream for getPermanentUrl on the image file service; the path layout is
     * the same as for attachments.
     */
    public static String getPermanentImageUrlByBytes(byte[] bytes, String imageId, String fileType, String entityNumber) {
        FileService imageFileService = FileServiceFactory.getImageFileService();
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            return getPermanentUrl(inputStream, imageId, fileType, entityNumber, imageFileService);
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("ai.cvp.file_error", ResManager.loadKDString("文件不存在，请联系管理员检查。", "CommonUtil_008", "ai-cvp-common", new Object[0])));
        }
    }

    /**
     * Loads the complex-document history row for taskId with only the listed fields, including the
     * _tag text fields, ready for update and save.
     */
    public static DynamicObject queryDBForUpdate(String taskId){
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        return BusinessDataServiceHelper.loadSingle("cvp_ctie_history","id,taskid,docname,istest,extractimageindoc,tableoutputtype,extractstatus,docwithsiteandpage,progressinfo,callback,callbackresult,layoutdata_tag,pageinfo_tag,modifytime,createtime,chunklist_tag",new QFilter[]{qFilter});
    }

    /**
     * 输入文件字节数组和文件名，返回文件永久地址
     *
     * @param bytes
     * @return
     */
    public static String getPermanentUrlByBytes(byte[] bytes, String imageId, String fileType, String entityNumber, FileService fileService) {
        // The byte stream is closed after the upload finishes.
        try(ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            return getPermanentUrl(in, imageId, fileType, entityNumber,fileService);
        }catch (IOException ie){
            throw new KDBizException(new ErrorCode("ai.cvp.ioerror.1001", ResManager.loadKDString("文件获取异常，请联系管理员检查。", "CommonUtil_004", "ai-cvp-common", new Object[0])));
        }
    }

    /**
     * 获取永久地址 image地址
     *
     * @param in
     * @param imageId
     * @return permanentUrl 图片在ImageService永久地址
     */
    public static String getPermanentUrl(InputStream in, String imageId, String fileType, String entityNumber, FileService fileService) {
        // Tenant and account ids come from the current request context, so the call must run where
        // a RequestContext is available.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();

        //类似 imageId.fileType
        String fullFileName = String.format("%s.%s", imageId, fileType);
        //上传的文件路径 /tenantId/accountId/20200701/cvp_ctie_history/imageId.fileType
        String path = getUploadFileUrl(tenantId, accountId, entityNumber, fullFileName);
        // FileItem names the file imageId.fileType at the dated path; the value upload returns is
        // what callers keep as the permanent url.
        FileItem item = new FileItem(fullFileName, path, in);
        return fileService.upload(item);
    }

    /**
     * 获取上传文件路径
     *
     * @param tenantId
     * @param accountId
     * @param entityNumber
     * @param fileName
     * @return fileUrl
     */
    public static String getUploadFileUrl(String tenantId, String accountId, String entityNumber, String fileName) {
        // yyyyMMdd in the server's default time zone groups uploads by day:
        // /tenant/account/<yyyyMMdd>/entity/name.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String day = sf.format(new Date());
        return String.format("/%s/%s/%s/%s/%s", tenantId, accountId, day, entityNumber, fileName);
    }


    /**
     * 获取模板单元格中编码字段对应的位置
     *
     * @param theRow
     * @return cell site
     */
    public static int getCellSiteByField(Row theRow, String fieldCode) {
        // Scans cells left to right and returns the column index of the first cell whose text
        // equals fieldCode, or -1 when none does.
        Iterator<Cell> iterator = theRow.iterator();
        while (iterator.hasNext()) {
            Cell nextCell = iterator.next();
            String cellValue = nextCell.getStringCellValue();
            if (!StringUtils.isEmpty(cellValue)&&cellValue.equals(fieldCode)){
                return nextCell.getColumnIndex();
            }
        }
        return -1;
    }


    /**
     * 按类型对指定单元格的值进行BASE64编码或解码，写入新建的单元格
     *
     * @param theRow:原始行
     * @param col           列
     * @param typeEnum      值的类型
     */
    public static void updateStringCellForOutputExcel(Row theRow, int col, TypeTransferEnum typeEnum) {
        // A missing cell is created empty so its value reads as "".
        Cell oldCell = theRow.getCell(col);
        if (null==oldCell){
            oldCell = theRow.createCell(col);
        }
        String oldCellValue = oldCell.getStringCellValue();
        // createCell on an existing column replaces that cell, so the converted value overwrites
        // the original in place.
        Cell newCell = theRow.createCell(col);
        // ToBase64Str encodes and ToCommonStr decodes; any other value writes the text back
        // unchanged.
        if (typeEnum == TypeTransferEnum.ToBase64Str) {
            oldCellValue = encodeASBase64(oldCellValue);
        } else if (typeEnum == TypeTransferEnum.ToCommonStr) {
            oldCellValue = decodeBase64Str(oldCellValue);
        }
        newCell.setCellValue(oldCellValue);

    }

    /**
     * 转换为BASE64字符串
     *
     * @param str
     * @return base64Str
     */
    public static String encodeASBase64(String str) {
        // null passes through; otherwise the UTF-8 bytes are Base64-encoded, e.g. "abc" becomes
        // "YWJj".
        if (null==str){
            return str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getEncoder().encode(str.getBytes(utf8)),utf8);
    }

    /**
     * 解码BASE64字符串
     *
     * @param base64Str
     * @return commonStr
     */
    public static String decodeBase64Str(String base64Str) {
        // null passes through; text that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        if (null==base64Str){
            return base64Str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getDecoder().decode(base64Str.getBytes(utf8)),utf8);
    }


    /**
     * 清理上传的图片
     *
     * @param path                文件路径
     * @param fileServiceTypeEnum 上传文件的方式
     */
    public static void clearUploadFile(String path, FileServiceTypeEnum fileServiceTypeEnum) {
        // Picks the file service that stored the file; any other enum value, including null, only
        // logs and returns.
        FileService service = null;
        if (fileServiceTypeEnum == FileServiceTypeEnum.IMAGE_FILE_SERVICE) {
            service = FileServiceFactory.getImageFileService();
        } else if (fileServiceTypeEnum == FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE) {
            service = FileServiceFactory.getAttachmentFileService();
        } else {
            logger.error("未知的文件上传方式，无法清理。");
            return;
        }
        // Deletes only paths that exist; delete failures are logged, never thrown.
        if (!StringUtils.isEmpty(path) && service.exists(path)) {
            logger.info("删除上传的源文件。。。");
            try {
                service.delete(path);
            } catch (Exception e) {
                logger.error("删除文件异常，请管理员查看日志",e);
            }
        }

    }

    /**
     * 加密字符串
     *
     * @param str
     * @return 加密后的字符串
     */
    public static String encryptString(String str) {
        // Empty or null strings are returned untouched; others go through the platform Encrypters.
        return !StringUtils.isEmpty(str)?Encrypters.encode(str):str;
    }

    /**
     * 解密字符串
     *
     * @param str
     * @return 解密后的字符串
     */
    public static String decodeString(String str) {
        // Inverse of encryptString; empty input again passes through unchanged.
        return !StringUtils.isEmpty(str)?Encrypters.decode(str):str;
    }


    /**
     * @param images  压缩图片的集合
     * @param taskId  任务id
     * @param isTest  是否测试
     * @param isOutUrl  是否返回url
     * 批量压缩图片，并上传图片返回对应的文件id
     * @return
     */
    public static List<String> batchUploadImagesNew(List<ConversionAlgoInfo> images, String taskId, boolean isTest, boolean isOutUrl) throws Exception {
        // Flow: ask the algorithm service for the zip part ids of taskId, download them into a
        // local zip, unpack and upload each image, and write its urls back into images. Returns
        // the part ids so the caller can later pass them to deleteZipAndTempFile; on failure this
        // method deletes them itself and throws 41008.
        if (images != null && !images.isEmpty()) {
            List<String> zipFileKeys = getZipFileKeys(taskId);
            if (zipFileKeys != null && !zipFileKeys.isEmpty()) {
                try {
                    doDownloadAllFiles(images, zipFileKeys, isTest,isOutUrl,taskId);
                    return zipFileKeys;
                } catch (Exception e) {
                    deleteZipAndTempFile(zipFileKeys);
                    throw new KDBizException(new ErrorCode("41008", ResManager.loadKDString("保存文件失败，请稍后再试，若多次出现请联系管理员处理。", "CommonUtil_100", "ai-cvp-common", new Object[0])));
                }
            } else {
                // No zip parts for the task is reported as error 41009.
                throw new KDBizException(new ErrorCode("41009", ResManager.loadKDString("获取压缩文件或分片文件失败，请稍后重试。", "CommonUtil_001", "ai-cvp-common", new Object[0])));
            }
        } else {
            logger.error("图片为空。。。");
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("图片为空，请联系管理员检查。", "CommonUtil_002", "ai-cvp-common", new Object[0])));
        }
    }

    /**
     * 获取带当前账套id的地址
     * @param path path
     * @return url
     */
    public static String getAccountUrl(String path){
        // Appends kdcdc with the current account id; see getUrlByParams for the rules.
        return getAccountCookieUrl(path, RequestContext.get().getAccountId());
    }

    /**
     * 按账套id拼接地址，账套id为空时使用当前账套id
     * @param path path
     * @param accountId accountId 账套id
     * @return url
     */
    private static String getAccountCookieUrl(String path,String accountId){
        // An empty accountId falls back to the account id of the current request.
        return getUrlByParams(path, StringUtils.isNotEmpty(accountId)?accountId:RequestContext.get().getAccountId());
    }


    /**
     * 给资源路径追加账套参数 kdcdc
     */
    private static String getUrlByParams(String path, String accountId) {
        // Already tagged urls are left alone, so repeated calls do not stack parameters; "/f?a=1"
        // becomes "/f?a=1&kdcdc=acc" and "/f" becomes "/f?kdcdc=acc".
        if (path.contains("kdcdc=")) {
            return path;
        }
        if (path.contains("?")) {
            return path + "&kdcdc=" + accountId;
        }

        return path + "?kdcdc=" + accountId;
    }

    /**
     * Downloads all parts, then unpacks them into image urls stored under the cvp_tda_task_image
     * entity folder.
     */
    private static void doDownloadAllFiles(List<ConversionAlgoInfo> images, List<String> zipFileKeys
            , boolean isTest, boolean isOutUrl, String taskId) throws Exception {
        if (zipFileKeys == null || zipFileKeys.isEmpty()) {
            logger.error("处理文件异常，稍后重试。");
            throw new KDBizException(ResManager.loadKDString("处理文件异常，稍后重试。", "CommonUtil_183", "ai-cvp-common", new Object[0]));
        }
        // getLocalZipFileKey returns taskId, the key under which setCosmicFileUrl reads the
        // downloaded zip.
        String localZipFileKey = getLocalZipFileKey(zipFileKeys, taskId);

        if (StringUtils.isEmpty(localZipFileKey)) {
            throw new KDBizException(ResManager.loadKDString("本地缓存文件异常。", "CommonUtil_182", "ai-cvp-common", new Object[0]));
        }

        setCosmicFileUrl(images, localZipFileKey, "cvp_tda_task_image", isTest, isOutUrl);
    }

    /**
     * Unpacks the local zip entry by entry: each file is written to its own local temp file, read
     * back, uploaded, and its urls are matched to images by the numeric file stem, so entry
     * 123.jpg updates the image whose imageId is 123. Every local file, including the zip, is
     * removed in finally blocks even when an upload fails.
     */
    private static void setCosmicFileUrl(List<ConversionAlgoInfo> images, String zipFileKey, String entityNumber
            , boolean isTest, boolean isOutUrl) {
        InputStream inputStream = LocalTempFileCache.getInputStream(zipFileKey);
        if (inputStream == null) {
            logger.info("系统异常，本地临时文件不存在。");
            throw new KDBizException(ResManager.loadKDString("系统异常，本地临时文件不存在。", "CommonUtil_184", "ai-cvp-common", new Object[0]));
        }
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {

                long size = entry.getSize();
                // Rejects entries whose declared size exceeds 100 × 1024 × 1024 bytes; an
                // undeclared size reads as -1 and passes.
                if (size > 100 * 1024 * 1024) {
                    throw new IOException("File too large");
                }
                if (entry.isDirectory()) {
                    logger.info("zip中的目录不处理。");
                    continue;
                }
                //获取文件名
                String name = entry.getName();
                logger.info("文件名称：{}", name);

                if (StringUtils.isEmpty(name)) {
                    logger.error("文件名为空。。。zip解压失败");
                    throw new KDBizException(ResManager.loadKDString("获取提取结果异常，请联系管理员处理。", "CommonUtil_185", "ai-cvp-common", new Object[0]));
                }

                // A random 32-character key keeps each extracted file apart in LocalTempFileCache.
                String fileKey = UUID.randomUUID().toString().replace("-", "");

                InputStream localFileInputStream = null;
                try {
                    // fillInFile copies only the current entry, because ZipInputStream reports end
                    // of stream at the entry boundary.
                    fillInFile(zipInputStream, fileKey);
                    // Entry names need a dot, and the part before the last dot must parse as a
                    // long in setUrl; otherwise the exception aborts the whole unpacking through
                    // the catch below.
                    String imageId = name.substring(0, name.lastIndexOf('.'));
                    localFileInputStream = LocalTempFileCache.getInputStream(fileKey);
                    byte[] localBytes = StreamHandleUtils.copyStream(localFileInputStream);

                    String fullUrl;
                    String previewUrl = "";
                    // Test runs get a temporary url; real runs store the image permanently as jpg
                    // in the image service.
                    if (isTest) {
                        fullUrl = getTempUrlByBytes(localBytes, imageId);
                    } else {
                        fullUrl = getPermanentImageUrlByBytes(localBytes, imageId, "jpg", entityNumber);
                    }
                    // isOutUrl adds a second copy in the attachment service whose url becomes the
                    // preview path, which buildMultiParam later sends to the model.
                    if (isOutUrl) {
                        previewUrl = getPermanentUrlByAttachService(localBytes, imageId, "jpg", entityNumber);
                    }
                    setUrl(images, fullUrl, previewUrl, imageId);
                    // closeEntry moves the stream on to the next entry.
                    zipInputStream.closeEntry();
                } finally {
                    StreamHandleUtils.closeResource(localFileInputStream);
                    LocalTempFileCache.remove(fileKey);
                }
            }
        } catch (Exception e) {
            // Every failure inside the loop, IO or parsing, is rethrown as one KDBizException with
            // the original message embedded.
            String message = ResManager.loadKDString(String.format("TIE 信息提取保存图片到图片服务失败，错误信息：%s", e.getMessage()), "IeUitls_1", "ai-cvp-common", new Object[0]);
            logger.error(message, e);
            throw new KDBizException(message);
        } finally {
            StreamHandleUtils.closeResource(inputStream);
            LocalTempFileCache.remove(zipFileKey);
        }
    }

    /**
     * 获取永久链接地址
     *
     * @param bytes      文件字节流
     * @param imageId    文件名
     * @param fileType   文件格式
     * @param entityName 实体名称
     */
    private static String getPermanentUrlByAttachService(byte[] bytes, String imageId, String fileType, String entityName) {
        // Same upload as the image path but through the attachment file service.
        FileService attFileService = FileServiceFactory.getAttachmentFileService();
        return getPermanentUrlByBytes(bytes, imageId, fileType, entityName, attFileService);
    }

    /**
     * Downloads each zip part in order through the algorithm service with taskId as the target,
     * then returns taskId as the local key. One OcrParam and one list are reused: clearObject and
     * clear reset them between parts, so each request carries exactly one fileId.
     */
    private static String getLocalZipFileKey(List<String> zipFileIds, String taskId) throws Exception {
        StopWatch sw = new StopWatch();
        logger.info("循环下载文件开始...");
        List<OcrParam> params = new ArrayList<>(2);
        OcrParam ocrParam = new OcrParam();
        ocrParam.setkParam("fileId");
        sw.start();
        for (String algoFileKey : zipFileIds) {
            ocrParam.setValue(algoFileKey);
            params.add(ocrParam);
            OcrHttpClientUtils.httpGetResponseFileAndUploadCosmic("/vrsp/file/download", params, taskId);
            ocrParam.clearObject();
            params.clear();
        }
        sw.stop();
        logger.info("循环下载文件耗时：{}", sw.getTime(TimeUnit.MILLISECONDS));
        return taskId;
    }

    /**
     * POSTs {"taskId": ...} as UTF-8 JSON and returns the part ids in data; a non-zero errorCode
     * logs the description and throws 41009.
     */
    private static List<String> getZipFileKeys(String taskId) throws Exception {
        Map<String, String> paramMap = new HashMap<>(10);
        paramMap.put("taskId", taskId);
        StringEntity paramStr = new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
        paramStr.setContentEncoding("UTF-8");
        logger.info("开始请求压缩文件分片id");
        long beginTime = System.currentTimeMillis();

        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/file/queryDivideFileIds", paramStr);

        logger.info(String.format("视觉识别服务-获取压缩文件id,完成,耗时：%s秒", System.currentTimeMillis() - beginTime));
        AlgoResultForTdaOrTie algoResult = JSON.parseObject(resultQuery, AlgoResultForTdaOrTie.class);
        int errorCode = algoResult.getErrorCode();
        if (errorCode == 0) {
            return algoResult.getData();
        } else {
            logger.info(String.format("视觉识别获取文件压缩分片失败，操作请求信息: %s", algoResult.getDescription()));
            throw new KDBizException(new ErrorCode("41009", "获取压缩文件分片信息失败"));
        }
    }

    /**
     * Writes the current zip entry into the local file for localFileKey in 8 KB chunks;
     * FileOutputStream overwrites any existing content rather than appending.
     */
    private static void fillInFile(ZipInputStream zipInputStream, String localFileKey) throws IOException {
        byte[] buf = new byte[8192];
        File file = LocalTempFileCache.getFile(localFileKey);
        try (FileOutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = zipInputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    /**
     * Saves bytes as imageId.png in the platform temp cache with timeout argument 86400 and
     * returns its full url. A kd_cs_ticket parameter carrying the session's CSRF token is appended
     * with '&' when absent, and getAccountUrl then adds the account id.
     */
    private static String getTempUrlByBytes(byte[] bytes, String imageId) {
        String fullFileName = String.format("%s.%s", imageId, "png");

        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fullUrl = tfc.saveAsFullUrl(fullFileName, bytes, 86400);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return getAccountUrl(fullUrl);
    }

    /**
     * Sets the image and preview paths on the first image whose id equals the parsed imageId; no
     * match is only logged. Long.valueOf throws for a non-numeric stem, which setCosmicFileUrl
     * turns into a KDBizException.
     */
    private static void setUrl(List<ConversionAlgoInfo> tieImages, String fullUrl, String previewUrl, String imageId) {
        if (tieImages == null || tieImages.isEmpty()) {
            return;
        }

        logger.info("图片地址：{},previewUrl:{},imageId:{}", fullUrl, previewUrl, imageId);
        logger.info("images:{}", tieImages.stream().map(e -> e.getImageId()).collect(Collectors.toList()));
        List<ConversionAlgoInfo> collect = tieImages.stream().filter(timage -> Long.valueOf(imageId).equals(timage.getImageId())).collect(Collectors.toList());

        if (!collect.isEmpty()) {
            collect.get(0).setImagePath(fullUrl);
            collect.get(0).setPreviewPath(previewUrl);
            logger.info("设置图片地址成功。");
        } else {
            logger.info("未找到图片地址。imageId:{}", imageId);
        }
    }

    /**
     * Downloads from the algorithm service and stores the bytes in the temp cache as imageId.png,
     * returning the url tagged with kdcdc; unlike getTempUrlByBytes, no CSRF ticket is added.
     */
    public static String getPicFromAlgoForCosmicTempUrl(String imageId) throws Exception {

        List<OcrParam> params = new ArrayList<>(2);
        params.add(new OcrParam("fileId", imageId));

        byte[] bytes = OcrHttpClientUtils.httpGetImageUrl("/vrsp/file/download", params);

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            String fullFileName = String.format("%s.%s", imageId, "png");
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fullUrl = tfc.saveAsUrl(fullFileName, inputStream, 86400);
            return getAccountUrl(fullUrl);
        }
    }

    /**
     * Thin entry point over saveToImageDB.
     */
    public static void batchSaveImages(List<ConversionAlgoInfo> tieImages, String taskId, String sourceType) {
        saveToImageDB(tieImages, taskId, sourceType);
    }

    /**
     * Creates one cvp_tda_task_image row per image with path, size, page, id and preview path, and
     * saves all rows in one call; an empty list saves nothing, and sourcefiletype is set only for
     * a non-empty sourceType.
     */
    private static void saveToImageDB(List<ConversionAlgoInfo> images, String currenTaskId, String sourceType) {
        List<DynamicObject> imagesList = new ArrayList<>(images.size());

        images.forEach(extractImage -> {
            String imagePath = extractImage.getImagePath();
            Integer imageWidth = extractImage.getImageWidth();
            Integer imageHeight = extractImage.getImageHeight();
            Integer pageNum = extractImage.getPageNum();
            Long imageId = extractImage.getImageId();
            String previewPath = extractImage.getPreviewPath();
            DynamicObject image = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_image");
            image.set("taskid", currenTaskId);
            image.set("imagepath", imagePath);
            image.set("imagewidth", imageWidth);
            image.set("imageheight", imageHeight);
            image.set("pagenum", pageNum);
            image.set("imageid", imageId);
            image.set("sourcepath", previewPath);
            //sourceType
            if (StringUtils.isNotEmpty(sourceType)) {
                image.set("sourcefiletype", sourceType);
            }
            imagesList.add(image);
        });
        if (!imagesList.isEmpty()) {
            SaveServiceHelper.save(imagesList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Asks the algorithm service to delete the given file ids; a non-zero errorCode is only
     * logged, so a failed cleanup never aborts the caller, while transport errors from the POST
     * still propagate.
     */
    public static void deleteZipAndTempFile(List<String> filePathList) throws Exception {
        Map<String, List<String>> paramMap = new HashMap<>(10);
        paramMap.put("fileIdList", filePathList);
        StringEntity paramStr = new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
        logger.info("开始请求清理算法调度压缩文件和临时文件");

        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/file/deleteTempFiles", paramStr);
        logger.info("结束清理。");
        AlgoResultForDeleteZipTempFileVO result = JSON.parseObject(resultQuery, AlgoResultForDeleteZipTempFileVO.class);
        if (0 == result.getErrorCode()) {
            logger.info("清理压缩文件与临时文件正常...");
        } else {
            logger.error("清理文件异常");
        }
    }

    /**
     * Cancels remotely, maps failure codes to messages, and on success reconciles license usage
     * for the pages already processed. Codes 30007 (already finished), 30008 (already cancelled)
     * and 30009 (task in error) each get their own message; any other code gets a generic one.
     */
    public static TdaCancelTaskResultVO cancelTask(String taskId, LicenseCountServiceNameEnum licenseCountEnum, SourceTypeEnum sourceTypeEnum) {
        TdaCancelTaskResultVO resultVO = doCancelTask(taskId);
        if (resultVO == null) {
            throw new KDBizException(ResManager.loadKDString("取消任务失败。", "CommonUtil02_1020", "ai-cvp-common", new Object[0]));
        }

        if (!resultVO.getCancelResult()) {
            String alertMsg;
            // 按取消失败的返回码给出提示
            switch (resultVO.getCode()) {
                case 30007:
                    alertMsg = ResManager.loadKDString("文档已完成识别或提取，无法取消任务。结果正在同步中，请耐心等待。", "CommonUtil02_003", "ai-cvp-common", new Object[0]);
                    break;
                case 30008:
                    alertMsg = ResManager.loadKDString("取消任务失败，已取消的任务无法再次取消。", "CommonUtil02_004", "ai-cvp-common", new Object[0]);
                    break;
                case 30009:
                    alertMsg = ResManager.loadKDString("取消任务失败，异常的任务无法取消。", "CommonUtil02_005", "ai-cvp-common", new Object[0]);
                    break;
                default:
                    alertMsg = ResManager.loadKDString("不可预料的异常结果，请联系管理员处理。", "CommonUtil02_006", "ai-cvp-common", new Object[0]);
                    break;
            }
            throw new KDBizException(alertMsg);
        }
        // Only reached when cancelResult is true.
        ensureCallPages(resultVO, taskId, licenseCountEnum, sourceTypeEnum);
        return resultVO;
    }

    /**
     * Reports usedNum pages as actually consumed under the AI_CVP_DIF count, only when the cancel
     * succeeded and usedNum is positive; the outcome is logged, not checked.
     */
    private static void ensureCallPages(TdaCancelTaskResultVO resultVO, String taskId, LicenseCountServiceNameEnum licenseCountEnum, SourceTypeEnum sourceTypeEnum) {
        boolean result = resultVO.getCancelResult();
        int usedCount = resultVO.getUsedNum();
        if (result && usedCount > 0) {
            boolean ensureResult = LicenseUtils.ensurePracticalCallNumByTaskIdAndPageNum(taskId, "AI_CVP_DIF", usedCount, licenseCountEnum.getName(), sourceTypeEnum);
            logger.info("取消任务成功,任务id:{},核销结果：{}", taskId, ensureResult);
        }
    }

    /**
     * 取消任务
     */
    public static TdaCancelTaskResultVO doCancelTask(String taskId) {
        // Trace id and user id are taken from the current request context.
        String traceId = RequestContext.get().getTraceId();
        long currUserId = RequestContext.get().getCurrUserId();
        return doCancelTask(taskId, traceId, currUserId);
    }


	/**
	 * 调用算法，取消任务
	 */
	public static TdaCancelTaskResultVO doCancelTask(String taskId, String traceId, long userId) {
		// GET cancelTask with taskId and userId. errorCode 0 with data returns the parsed result;
		// errorCode 0 without data, or an empty reply, throws 40000 with the default text; a
		// non-zero errorCode throws 40007 with the service's description when it has one.
		List<OcrParam> params = new ArrayList<>(1);
		params.add(new OcrParam("taskId", taskId));
		params.add(new OcrParam("userId", userId));
		logger.info("请求取消任务, taskId:{},userId:{},traceId:{}", taskId, userId, traceId);
		String resultQuery;
		try {
			resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/vrsp/doc/cancelTask", params);
		} catch (Exception e) {
			// Transport failures are reported as 40000 without the original cause attached.
			throw new KDBizException(new ErrorCode(String.valueOf(40000),
					ResManager.loadKDString("请求失败，请联系管理员处理。", "CommonUtil02_021", "ai-cvp-common", new Object[0])));
		}
		logger.info("取消结果, result:{},traceId:{}", resultQuery, traceId);
		// 异常信息
		String description = ResManager.loadKDString("取消任务失败，请稍后再试。", "CommonUtil02_012", "ai-cvp-common", new Object[0]);
		int errorCode = 40000;
		if (!StringUtils.isEmpty(resultQuery)) {
			AlgoResultData resultData = JSON.parseObject(resultQuery, AlgoResultData.class);
			if (0 == resultData.getErrorCode()) {
				if (resultData.getData() != null) {
					logger.info("取消返回结果:{}", JSON.toJSONString(resultData.getData()));
					return JSON.parseObject(resultData.getData().toString(), TdaCancelTaskResultVO.class);
				}
			} else {
				logger.info("取消任务接口返回code:{}", resultData.getErrorCode());
				errorCode = 40007;
				String apiResDescription = resultData.getDescription();
				description = StringUtils.isEmpty(apiResDescription) ? description : apiResDescription;
			}
		}
		throw new KDBizException(new ErrorCode(String.valueOf(errorCode), description));
	}

	/**
	 * Walks the docx body in document order and returns one layout per non-empty paragraph, table
	 * or content control, holding text, length and underline, bracket and table positions.
	 * getParagraphs and getTables list only their own kind in body order, so the counters pIndex
	 * and tableIndex map each body element to its object. The input stream is always closed, and
	 * an unreadable package becomes an IOException.
	 */
	public static List<ParagraphLayouts> getParagrapLayout(InputStream fileIn) throws IOException {
		List<ParagraphLayouts> layouts = new ArrayList<>();
		int docIndex = 0;
		int pIndex = 0;
		int tableIndex = 0;
		try (OPCPackage opcPackage = OPCPackage.open(fileIn);
			 XWPFDocument xwpfDocument = new XWPFDocument(opcPackage);) {
			List<XWPFTable> tables = xwpfDocument.getTables();
			List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
			List<IBodyElement> bodyElements = xwpfDocument.getBodyElements();
			// 按文档顺序遍历段落、表格和内容控件
			for (; docIndex < bodyElements.size(); docIndex++) {
				IBodyElement iBodyElement = bodyElements.get(docIndex);
				if (iBodyElement.getElementType() == BodyElementType.PARAGRAPH) {
					XWPFParagraph paragraph = paragraphs.get(pIndex);
					ParagraphLayouts paragraphLayouts = handlerParagraph(paragraph);
					if (paragraphLayouts != null) {
						layouts.add(paragraphLayouts);
					}
					// The paragraph counter advances even when a paragraph yields no layout,
					// keeping it aligned with body order.
					pIndex++;
				} else if (iBodyElement.getElementType() == BodyElementType.TABLE) {
					List<XWPFTableRow> rows = tables.get(tableIndex).getRows();
					tableIndex++;
					layouts.add(handleTable(rows));
				} else if (iBodyElement.getElementType() == BodyElementType.CONTENTCONTROL && iBodyElement instanceof XWPFSDT) {
					ParagraphLayouts lockedLayouts = handleLocked((XWPFSDT) iBodyElement);
					if (lockedLayouts != null) {
						layouts.add(lockedLayouts);
					}
				}
			}
		} catch (InvalidFormatException e) {
			logger.error("打开docx文档异常，请联系管理员处理", e);
			throw new IOException(e.toString(), e);
		} finally {
			StreamHandleUtils.closeResource(fileIn);
		}
		return layouts;
	}

	/*
	处理被锁定的结构（内容控件），取其中第一个段落或嵌套控件
	 */
	private static ParagraphLayouts handleLocked(XWPFSDT xwpfsdt) {
		// Returns the layout of the first paragraph inside the control, recursing when a nested
		// control comes first; a control without either yields null.
		ISDTContent content = xwpfsdt.getContent();
		if (content instanceof XWPFSDTContent) {
			XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
			try {
				Class<? extends XWPFSDTContent> aClass = xwpfsdtContent.getClass();
				// bodyElements is a private field of XWPFSDTContent, read by reflection with
				// forced access; an access failure logs and returns null.
				Field f = FieldUtils.getField(aClass, "bodyElements", true);
				Object o = f.get(xwpfsdtContent);
				if (o instanceof List) {
					List<ISDTContents> o1 = (List<ISDTContents>) o;
					for (ISDTContents isdtContents : o1) {
						// Elements other than paragraphs and nested controls, such as tables, are
						// skipped.
						if (isdtContents instanceof XWPFParagraph) {
							return handlerParagraph((XWPFParagraph) isdtContents);
						} else if (isdtContents instanceof XWPFSDT) {
							return handleLocked((XWPFSDT) isdtContents);
						}
					}
				}
			} catch (IllegalAccessException e) {
				logger.error("反射获取word结构失败。", e);
				return null;
			}
		}
		return null;
	}

	/*
	处理表格结构
	 */
	private static ParagraphLayouts handleTable(List<XWPFTableRow> rows) {
		// A table becomes one layout: one text per row made by joining its cells, the total
		// length, and a single table_position pair spanning the table. Rows "ab" and "cde" give
		// texts ["ab","cde"], length 5 and [[0,4]]; an empty table gives [[0,-1]].
		ParagraphLayouts paragraphLayouts = new ParagraphLayouts();
		paragraphLayouts.setBracket_position(new ArrayList<>());
		paragraphLayouts.setUnderline_position(new ArrayList<>());
		List<String> tableTexts = new ArrayList<>(10);
		List<List<Integer>> tableSites = new ArrayList<>();
		int length = 0;
		int site = 0;
		List<Integer> s = new ArrayList<>();
		s.add(0);
		for (int i = 0; i < rows.size(); i++) {
			List<XWPFTableCell> tableCells = rows.get(i).getTableCells();
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < tableCells.size(); j++) {
				String cellText = tableCells.get(j).getText();
				// Cell text is cleaned as non-underlined, so all spaces are removed.
				cellText = rebuildString(cellText);
				int cellTextLen = cellText.length();
				sb.append(cellText);
				site += cellTextLen;
				length += cellTextLen;
			}
			tableTexts.add(sb.toString());
		}
		// site equals length here, so the end position is the index of the last character.
		s.add(site - 1);
		tableSites.add(s);
		paragraphLayouts.setLength(length);
		paragraphLayouts.setTable_position(tableSites);
		paragraphLayouts.setTexts(tableTexts);
		return paragraphLayouts;
	}

	/*
	处理段落结构
	 */
	private static ParagraphLayouts handlerParagraph(XWPFParagraph paragraph) {
		// Paragraph layout: joined run text, its length, single-underline spans from generateData
		// and 【…】 spans from the whole text. Returns null when there are no runs or no text is
		// left after cleaning, so empty paragraphs add nothing.
		ParagraphLayouts paragraphLayouts = new ParagraphLayouts();
		paragraphLayouts.setTable_position(new ArrayList<>());
		List<String> texts = new ArrayList<>();
		List<List<Integer>> underlineList = new ArrayList<>();
		List<List<Integer>> bracketList = new ArrayList<>();
		List<IRunElement> runs = paragraph.getIRuns();
		if (runs.isEmpty()) {
			return null;
		}
		Map<String, Object> map = generateData(runs);
		if (map.isEmpty()) {
			return null;
		}
		List<List<Integer>> uList = (List<List<Integer>>) map.get("underlineList");
		String str = (String) map.get("str");
		if (uList != null && !uList.isEmpty()) {
			underlineList.addAll(uList);
		}
		if (StringUtils.isNotEmpty(str)) {
			int length = str.length();
			texts.add(str);
			List<List<Integer>> brackets = getBracketSiteByTotalTxt(str);
			if (!brackets.isEmpty()) {
				bracketList.addAll(brackets);
			}
			paragraphLayouts.setTexts(texts);
			paragraphLayouts.setLength(length);
			paragraphLayouts.setUnderline_position(underlineList);
			paragraphLayouts.setBracket_position(bracketList);
			return paragraphLayouts;
		}
		return null;
	}

	/**
	 * Builds the modal cvp_ie_info form in test mode for plan pkValue, copying the plan's
	 * businessconfig and name; a missing plan throws before anything is shown.
	 */
	public static FormShowParameter getTestShowParameter(long pkValue) {
		FormShowParameter showParameter = getFormShowParameter();
		showParameter.setCustomParam("ie_plan_id", pkValue);
		showParameter.setCustomParam("ie_operate_type", "ie_test_task");
		showParameter.setCustomParam("billid", "");
		DynamicObject mouldObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan");
		if (mouldObj == null) {
			throw new KDBizException(ResManager.loadKDString("数据不存在，请稍后再试。", "CommonUtil_187", "ai-cvp-common", new Object[0]));
		}
		showParameter.setCustomParam("businessconfig", mouldObj.getString("businessconfig"));
		showParameter.setCustomParam("name", mouldObj.getString("name"));
		return showParameter;
	}

	/**
	 * 拼接所有文本，并记录单下划线文本的位置
	 */
	private static Map<String, Object> generateData(List<IRunElement> runs) {
		// site is the running offset in the joined text, so underline spans use the same positions
		// as the final string.
		int site = 0;
		Map<String, Object> map = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		List<List<Integer>> underlineList = new ArrayList<>();
		for (IRunElement run : runs) {
			int value = -1;
			String text = "";
			if (run instanceof XWPFRun) {
				// getText(0) takes only the run's first text element.
				text = ((XWPFRun) run).getText(0);
				// Underline code of the run; only SINGLE produces a span below.
				value = ((XWPFRun) run).getUnderline().getValue();
			} else if (run instanceof XWPFSDT) {
				ISDTContent content = ((XWPFSDT) run).getContent();
				// Content-control runs contribute the whole control text and keep value -1.
				text = content.getText();
			}
			// Null, empty and the literal "null" are skipped both before and after cleaning, so
			// they never shift offsets.
			if (text == null || "".equals(text) || "null".equals(text)) {
				continue;
			}
			// Cleaning may shorten the text, and positions are computed from the cleaned text.
			text = rebuildString(text, value);
			if ("".equals(text) || "null".equals(text)) {
				continue;
			}
			sb.append(text);
			int lineLen = text.length();
			List<Integer> underlineSiteList = new ArrayList<>();
			// Inclusive span: after 4 earlier characters, a single-underlined run of length 3
			// records [4, 6].
			if (value == UnderlinePatterns.SINGLE.getValue()) {
				underlineSiteList.add(site);
				underlineSiteList.add(site + lineLen - 1);
			}
			if (!underlineSiteList.isEmpty()) {
				underlineList.add(underlineSiteList);
			}
			site += lineLen;
		}
		// An empty map tells handlerParagraph there is no text.
		if (StringUtils.isNotEmpty(sb.toString())) {
			map.put("str", sb.toString());
			map.put("underlineList", underlineList);
		}
		return map;
	}

	/**
	 * Cleans text as if it were not underlined, the form used for table cells.
	 */
	private static String rebuildString(String text) {
		int underlineValue = UnderlinePatterns.NONE.getValue();
		return rebuildString(text, underlineValue);
	}

	/**
	 * For non-underlined text, trims and removes every ASCII space; underlined text keeps its
	 * spaces, so underlined blanks keep their length. Both kinds lose the two-character sequence
	 * backslash-n and ideographic spaces.
	 */
	private static String rebuildString(String text, int underlineValue) {
		if (underlineValue == UnderlinePatterns.NONE.getValue()) {
			text = text.trim();
			text = text.replace(" ", "");
		}
		// The Java literal "\\n" is a backslash followed by n, not a newline character.
		text = text.replace("\\n", "");
		// char 12288 is U+3000, the ideographic space.
		char space = 12288;
		text = text.replace(space + "", "");
		return text;
	}

	/**
	 * Finds each 【…】 span without nested brackets and returns inclusive [start, end] pairs:
	 * "a【bc】d【e】" gives [[1,4],[6,8]]. Searching from the end of the previous hit keeps repeated
	 * identical spans at their own positions.
	 */
	private static List<List<Integer>> getBracketSiteByTotalTxt(String text) {
		List<List<Integer>> lists = new ArrayList<>();
		String regex = "【[^【】]*】";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(text);
		String result = "";
		int s = 0;
		while (matcher.find()) {
			List<Integer> sites = new ArrayList<>();
			result = matcher.group();
			int i = text.indexOf(result, s);
			if (i != -1) {
				sites.add(i);
				sites.add(i + result.length() - 1);
				lists.add(sites);
			}
			s = i + result.length();
		}
		return lists;
	}

	/**
	 * 获取表单样式
	 *
	 * @return FormShowParameter
	 */
	private static FormShowParameter getFormShowParameter() {
		// Modal cvp_ie_info form sized to 99% width and height; callers add their own custom
		// parameters.
		FormShowParameter showParameter = new FormShowParameter();
		StyleCss styleCss = new StyleCss();
		styleCss.setWidth("99%");
		styleCss.setHeight("99%");
		showParameter.setFormId("cvp_ie_info");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getOpenStyle().setInlineStyleCss(styleCss);
		return showParameter;
	}


    /**
     * 创建请求参数common的prompt
     */
    public static String buildCommonParams(List<DynamicObject> llmCommonFieldsList) {

        // Per field, numbered from 1: name and type always, description and output requirement
        // only when non-blank, each part ending in 、. Field 1 named 金额 of type 数字 without options
        // gives 字段1名称：{金额}。字段1类型：{数字}、
        String comMustInput = "字段%s名称：{%s}。字段%s类型：{%s}、";

        String comOptInputDesc = "字段%s描述与提取要求：{%s}、";
        String comOptInputOutput = "字段%s输出结果要求：{%s}、";

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < llmCommonFieldsList.size(); i++) {
            DynamicObject obj = llmCommonFieldsList.get(i);
            int index = i + 1;
            //构建必填字段描述
            String llmextractfield = obj.getString("llmextractfield");
            // llmfieldtype must be set; its name property supplies the type text.
            String typeNameByType =
                    obj.getDynamicObject("llmfieldtype").getString("name");
            sb.append(String.format(comMustInput, index, llmextractfield, index, typeNameByType));
            //构建选填描述
            String llmexdescription = obj.getString("llmexdescription");
            String llmoutput = obj.getString("llmoutput");
            if (StringUtils.isNotEmpty(llmexdescription) && StringUtils.isNotEmpty(llmexdescription.trim())) {
                sb.append(String.format(comOptInputDesc, index, llmexdescription));
            }
            if (StringUtils.isNotEmpty(llmoutput) && StringUtils.isNotEmpty(llmoutput.trim())) {
                sb.append(String.format(comOptInputOutput, index, llmoutput));
            }
            //组合成一行，一个字段
            sb.append("\n");
        }
        // Fields are joined by newlines with the last one removed; an empty list gives "".
        if (StringUtils.isNotEmpty(sb.toString())) {
            //去掉最后一个换行
            return sb.substring(0, sb.lastIndexOf("\n"));
        }
        return "";
    }

    /**
     * 构建请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt, int maxTokens) {
        // Streaming is the default for text prompts.
        return buildReqParam(prompt, maxTokens, true);
    }

    /**
     * 构建请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt, int maxTokens, boolean streamResponse) {
        // Builds a chat-style body: stream flag, a fixed system message and the prompt as user
        // message. max_tokens is set only when positive and stream_options.include_usage only when
        // streaming, so token usage arrives with the stream. A null prompt throws.
        if (prompt == null) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请核实后再试。", "CommonUtil_191", "ai-cvp-common", new Object[0]));
        }
        Map<String, Object> map = new HashMap<>(10);
        map.put("stream", streamResponse);

        List<Map<String, String>> maps = new ArrayList<>(2);

        Map<String, String> systemMap = new HashMap<>(2);
        systemMap.put("role", "system");
        systemMap.put("content", "You are a helpful assistant.");
        maps.add(systemMap);

        Map<String, String> userMap = new HashMap<>(10);
        userMap.put("role", "user");
        userMap.put("content", prompt);
        maps.add(userMap);
        map.put("messages", maps);

        if (maxTokens > 0) {
            map.put("max_tokens", maxTokens);
        }
        if (streamResponse) {
            JSONObject tokenUsage = new JSONObject();
            tokenUsage.put("include_usage", true);
            map.put("stream_options", tokenUsage);
        }
        return map;
    }

    /**
     * 根据限定的像素总数缩放各页图片，计算各页Token并返回图片信息
     *
     * @param isFirstPage 是否仅仅使用首页作为原图。
     */
    public static List<ConversionAlgoInfo> transferUrl(List<ConversionAlgoInfo> tieImages, boolean isFirstPage) {
        // Default pixel budget 4194304, which is 2048 × 2048.
        return transferUrl(tieImages, isFirstPage, 4194304L);
    }

    /**
     * 根据限定的像素总数缩放各页图片，计算各页Token并返回图片信息
     *
     * @param isFirstPage 是否仅仅使用首页作为原图。
     */
    public static List<ConversionAlgoInfo> transferUrl(List<ConversionAlgoInfo> tieImages, boolean isFirstPage, long targetTotalPixels) {
        // Sorts the caller's list by page in place, resizes each image to the pixel budget and
        // records its token estimate. With isFirstPage only page one is resized and returned;
        // otherwise all are, and the result holds the same objects as the input. A null or empty
        // list gives an empty result.
        List<ConversionAlgoInfo> images = new ArrayList<>(16);
        try {
            if (tieImages == null || tieImages.isEmpty()) {
                return images;
            }
            tieImages.sort(Comparator.comparingInt(ConversionAlgoInfo::getPageNum));
            if (isFirstPage) {
                ConversionAlgoInfo tieImage = tieImages.get(0);

                // 根据控制图片大小
                OcrControlUtils.resizeImage(tieImage, targetTotalPixels);
                Integer imageHeight = tieImage.getImageHeight();
                Integer imageWidth = tieImage.getImageWidth();
                int picToken = getPicToken(imageHeight, imageWidth);
                tieImage.setTokens(picToken);


                images.add(tieImage);
            } else {
                for (ConversionAlgoInfo tieImage : tieImages) {
                    // 根据控制图片大小
                    OcrControlUtils.resizeImage(tieImage, targetTotalPixels);
                    Integer imageHeight = tieImage.getImageHeight();
                    Integer imageWidth = tieImage.getImageWidth();
                    int picToken = getPicToken(imageHeight, imageWidth);
                    tieImage.setTokens(picToken);
                }
                images.addAll(tieImages);
            }
        } catch (IOException e) {
            // resizeImage IO failures become error ai.cvp.fileerror.
            logger.error("文件处理异常", e);
            throw new KDBizException(new ErrorCode("ai.cvp.fileerror", ResManager.loadKDString("文件处理异常，请联系管理员检查。", "CommonUtil_013", "ai-cvp-common", new Object[0])));
        }
        return images;
    }

    /**
     * 根据图片长宽计算Token
     */
    private static int getPicToken(int height, int width) {
        // Integer estimate height × width / 784, e.g. 1024 × 1024 gives 1337.
        return height * width / 784;
    }

    /**
     * Callback settings for text-model requests: the model service is to notify
     * OcrService.llmStreamResponseHandler in cloud ai, app cvp, with streaming on and priority 0;
     * aiccLogKey carries a JSON tag naming the calling app.
     */
    public static Map<String, String> buildCallBackParam() {
        Map<String, String> map = new HashMap<>(10);
        map.put("priority", "0");
        map.put("stream", "true");
        map.put("notify_ms_cloudid", "ai");
        map.put("notify_ms_appid", "cvp");
        map.put("notify_ms_service_name", "OcrService");
        map.put("notify_ms_method_name", "llmStreamResponseHandler");
        map.put("sourceCode", "visual_recognition_service");
        JSONObject visionSourceJson = new JSONObject();
        visionSourceJson.put("sourceApp", "视觉识别服务");
        map.put("aiccLogKey", visionSourceJson.toJSONString());
        return map;
    }



    /**
     * Same as buildCallBackParam but notifies OcrClassifierService.llmResponseHandlerForCls, and
     * streaming follows retWithStream.
     */
    public static Map<String, String>  buildCallCBackParamForClassify(boolean retWithStream) {
        Map<String, String> map = new HashMap<>();
        map.put("priority", "0");
        map.put("stream", String.valueOf(retWithStream));
        map.put("notify_ms_cloudid", "ai");
        map.put("notify_ms_appid", "cvp");
        map.put("notify_ms_service_name", "OcrClassifierService");
        map.put("notify_ms_method_name", "llmResponseHandlerForCls");
        map.put("sourceCode","visual_recognition_service");
        JSONObject visionSourceJson = new JSONObject();
        visionSourceJson.put("sourceApp","视觉识别服务");
        map.put("aiccLogKey",visionSourceJson.toJSONString());
        map.put("sourceCode","visual_recognition_service");
        return map;
    }

    /**
     * Extracts the JSON part of a model reply: drops thinking text, cuts a json code fence, turns
     * stray backslashes into '|' and trims to the outermost braces. A reply with a think block
     * followed by a json fence around {"a":1} gives {"a":1}. Empty input is returned as is.
     */
    public static String commonPreParse(String result) {
        if(StringUtils.isEmpty(result)) {
            return result;
        }
        result = validAndRemoveThinking(result);
        // Keeps what follows the first json fence marker; 7 is the marker's length.
        if(result.contains("```json")) {
            int tagIndex = result.indexOf("```json");
            result = result.substring(tagIndex + 7);
        }
        // Cuts at the last remaining fence, dropping the closing marker.
        if(result.contains("```")) {
            int endTagIndex = result.lastIndexOf("```");
            result = result.substring(0,endTagIndex);
        }
        if (result.contains("\\")) {
            // A backslash not preceded by another and not starting a JSON escape becomes '|':
            // C:\path becomes C:|path, while \n and \" stay intact.
            String regex = "(?<!\\\\)\\\\(?![\"/\\\\bfnrtu])";
            result = result.replaceAll(regex, "|");
        }
        // Prose before the first '{' and after the last '}' is dropped; text without braces is
        // left untouched.
        if (result.contains("{") && !result.startsWith("{")) {
            result = result.substring(result.indexOf("{"));
        }
        if (result.contains("}") && !result.endsWith("}")) {
            result = result.substring(0,result.lastIndexOf("}") + 1);
        }
        return result;
    }

    /**
     * Keeps only what follows the last </think> (8 characters), then what follows the last <think>
     * (7 characters); a reply with an opening tag but no closing one keeps the text after the tag.
     */
    private static String validAndRemoveThinking(String result) {
        String thinkEndStr = "</think>";
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(result) && result.contains(thinkEndStr)) {
            result = result.substring(result.lastIndexOf(thinkEndStr)+8);
        }
        String thinkEndStrV2 = "<think>";
        if(StringUtils.isNotEmpty(result) && result.contains(thinkEndStrV2)) {
            result = result.substring(result.lastIndexOf(thinkEndStrV2)+7);
        }
        return result;
    }

    /**
     * Figures become image markup from buildFigureInfo; other layouts return their text plus a
     * newline; null or empty text gives "".
     */
    public static String buildMarkDownText(DocTotalRecLayoutDataVO layout) {
        if(layout != null) {
            if(OcrLayoutTypeEnum.FIGURE.getType().equals(layout.getLayoutType())) {
                return buildFigureInfo(layout);
            }
            String layoutText = layout.getText();
            if(StringUtils.isNotEmpty(layoutText)) {
                return layoutText.concat("\n");
            }
        }
        return "";
    }

    /**
     * Renders the layout's table as a Markdown pipe table. Merged cells are expanded so each
     * covered 1-based row and column repeats the text, missing cells are blank, '|' in text
     * becomes 、, and a --- row follows the first row. A 1×2 table with a and b gives "| a| b | \n|
     * ---| --- | \n" then a blank line; isBegin false adds a leading newline.
     */
    public static String buildMarkDownTab(boolean isBegin,DocTotalRecLayoutDataVO layout) {
        StringBuilder sb = new StringBuilder();
        if(!isBegin) {
            sb.append("\n");
        }
        PicAndPdfTableVO table = layout.getTable();
        List<PicAndPdfCellVO> cells = table.getCells();
        int colNumber = table.getColNumber();
        int rowNumber = table.getRowNumber();
        // Lookups use new IeCellEntity objects, so they find stored entries only through
        // IeCellEntity's equals and hashCode.
        Map<IeCellEntity,String> cellEntityMap = new HashMap<>(10);
        for (PicAndPdfCellVO cell : cells) {
            int startRow = cell.getStartRow();
            int endRow = cell.getEndRow();
            int startCol = cell.getStartCol();
            int endCol = cell.getEndCol();
            String text = cell.getCombinedText();
            cellEntityMap.putAll(createCellsByCell(startRow,endRow,startCol,endCol,text));
        }
        for (int j = 0; j < rowNumber; j++) {
            for (int i = 0; i < colNumber; i++) {
                IeCellEntity ieCellEntity = new IeCellEntity();
                ieCellEntity.setCellRow(j + 1);
                ieCellEntity.setCellCol(i + 1);
                if(!cellEntityMap.containsKey(ieCellEntity)) {
                    cellEntityMap.put(ieCellEntity, "");
                }
                String text = cellEntityMap.get(ieCellEntity);
                if(StringUtils.isNotEmpty(text) && text.contains("|")) {
                    text = text.replace("|","、");
                }
                sb.append("| ").append(text);
            }
            sb.append(" | ").append("\n");
            if(j == 0) {
                for (int k = 0; k < colNumber; k++) {
                    sb.append("| ").append("---");
                }
                sb.append(" | ").append("\n");
            }
        }
        return sb.append("\n").toString();
    }

    /**
     * Converts HTML table text from the model result into a Markdown pipe table by plain string
     * splits on <tr> and <td>, so only bare tags without attributes are recognised. The separator
     * row gets as many columns as the first piece of the <tr> split, and '|' in text becomes 、.
     */
    public static String buildMarkDownTabV2(boolean isBegin, VLLMComplexRecResultVO.PageData layout) {
        StringBuilder sb = new StringBuilder();
        if(!isBegin) {
            sb.append("\n");
        }
        String table = layout.getLayoutText();
        if(StringUtils.isNotEmpty(table)) {
            table = table.replace("<table>","").replace("</table>","");
            String[] split = table.split("<tr>");
            boolean isFirstLine = true;
            for (String line : split) {
                line = line.replace("</tr>","");
                String[] cols = line.split("<td>");
                for (String col : cols) {
                    String text = col.replace("</td>","");
                    if (StringUtils.isNotEmpty(text) && text.contains("|")) {
                        text = text.replace("|", "、");
                    }
                    sb.append("| ").append(text);
                }
                sb.append(" | ").append("\n");
                if (isFirstLine) {
                    isFirstLine = false;
                    for (int k = 0; k < cols.length; k++) {
                        sb.append("| ").append("---");
                    }
                    sb.append(" | ").append("\n");
                }
            }
        }
        return sb.append("\n").toString();
    }

    /**
     * Expands one merged cell into every covered position, both ranges inclusive: rows 1–2 and
     * column 3 give (1,3) and (2,3), each mapped to the same text.
     */
    private static Map<IeCellEntity,String> createCellsByCell(int startRow,int endRow,int startCol,int endCol,String text) {
        int deltRow = endRow - startRow;
        int deltCol = endCol - startCol;
        Map<IeCellEntity,String> map = new HashMap<>(10);
        for (int i = startRow; i < startRow + deltRow + 1; i++) {
            for (int j = startCol; j < startCol + deltCol + 1; j++) {
                IeCellEntity ieCellEntity = new IeCellEntity();
                ieCellEntity.setCellRow(i);
                ieCellEntity.setCellCol(j);
                map.put(ieCellEntity,text);
            }
        }
        return map;
    }

    /**
     * Builds the field section of the extraction prompt: ungrouped fields first through
     * buildCommonParams, then fields grouped by table name, each part followed by a newline.
     * Groups are labelled 表格 1 字段, 表格 2 字段 and so on in order of first appearance, but they sit in
     * a HashMap, so buildTabParams emits them in hash order. No entries give "".
     */
    public static String getFieldParam(DynamicObject planObj) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection llmObjCol = planObj.getDynamicObjectCollection("llmentryentity");
        if(llmObjCol == null || llmObjCol.isEmpty()) {
            return sb.toString();
        }
        List<DynamicObject> llmCommonFieldsList = llmObjCol.stream().filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname"))).collect(Collectors.toList());
        if(!llmCommonFieldsList.isEmpty()) {
            sb.append(buildCommonParams(llmCommonFieldsList)).append("\n");
        }
        List<String> tabNameList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname"))).map(obj -> obj.getString("llmtabname")).collect(Collectors.toList());
        Map<String,List<DynamicObject>> tabFieldMap = new HashMap<>(tabNameList.size());
        String tableFormat = "表格 %s 字段";
        List<String> listTab = new ArrayList<>(0);
        int tableIndex = 1;
        for (String tabName : tabNameList) {
            // Each table name is grouped once; later rows with the same name were already
            // collected.
            if(listTab.contains(tabName)) {
                continue;
            }
            List<DynamicObject> tabList = llmObjCol.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname")) && obj.getString("llmtabname").equals(tabName)).collect(Collectors.toList());
            String tableName = String.format(tableFormat, tableIndex);
            tabFieldMap.put(tableName,tabList);
            listTab.add(tabName);
            tableIndex++;
        }
        if(!tabFieldMap.isEmpty()) {
            sb.append(buildTabParams(tabFieldMap)).append("\n");
        }
        return sb.toString();
    }

    /**
     * Same per-field text as buildCommonParams but prefixed with the table label, e.g. 表格 1
     * 字段-字段1名称：{姓名}。字段类型：{文本}、; fields are numbered from 1 within each table and the last newline
     * is dropped.
     */
    private static String buildTabParams(Map<String, List<DynamicObject>> tabFieldMap) {
        String tabMustInput = "%s-字段%s名称：{%s}。字段类型：{%s}、";
        String tabOptInputDesc = "%s-字段%s描述与提取要求：{%s}、";
        String tabOptInputOutput = "%s-字段%s输出结果要求：{%s}、";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<DynamicObject>> entry : tabFieldMap.entrySet()) {
            List<DynamicObject> fieldsList = entry.getValue();
            String tabName = entry.getKey();
            for (int i = 0; i < fieldsList.size(); i++) {
                DynamicObject obj = fieldsList.get(i);
                int index = i + 1;
                String llmextractfield = obj.getString("llmextractfield");
                String typeNameByType = obj.getDynamicObject("llmfieldtype").getString("name");
                String mustInputStr = String.format(tabMustInput, tabName, index, llmextractfield, typeNameByType);
                sb.append(mustInputStr);

                String llmexdescription = obj.getString("llmexdescription");
                String llmoutput = obj.getString("llmoutput");
                if (StringUtils.isNotEmpty(llmexdescription) && StringUtils.isNotEmpty(llmexdescription.trim())) {
                    String descStr = String.format(tabOptInputDesc, tabName, index, llmexdescription);
                    sb.append(descStr);
                }
                if (StringUtils.isNotEmpty(llmoutput) && StringUtils.isNotEmpty(llmoutput.trim())) {
                    String outputStr = String.format(tabOptInputOutput, tabName, index, llmoutput);
                    sb.append(outputStr);
                }
                sb.append("\n");
            }
        }
        if(StringUtils.isNotEmpty(sb.toString())) {
            return sb.substring(0,sb.lastIndexOf("\n"));
        }
        return "";
    }

    /**
     * Creates an asynchronous model task from varParams and returns its task id and the request
     * JSON. Keys read: docWord, fieldParam, docDescription, images, llmNumber, taskId, max_tokens,
     * contextLength, isMultiple, multiplePrompt and imageTokenLen. Vision types send the prompt
     * with images; other types send text only, with the document possibly cut to fit. Empty
     * varParams, an empty model map or a null reply from doReqLLM end in error 403001.
     */
    public static Map<String, String> createLLMTaskV2(Map<String, Object> varParams, String tieType) {
        Map<String,String> map = new HashMap<>(2);
        if(varParams != null && !varParams.isEmpty()) {
            Object docWordObj = varParams.get("docWord");
            String fieldParam = (String) varParams.get("fieldParam");
            String docDescription = (String) varParams.get("docDescription");
            Object images = varParams.get("images");
            String llmNumber = (String) varParams.get("llmNumber");
            Object taskIdObj = varParams.get("taskId");
            // Without a model code the default model is used, which also leaves serviceNumber
            // empty below so the text path can pick its size variant.
            if(StringUtils.isEmpty(llmNumber)) {
                logger.info("空大模型编码，使用默认豆包模型");
                llmNumber = "DOUBAO_PRO";
            }
            long taskId = 0;
            if (taskIdObj != null) {
                taskId = Long.parseLong(taskIdObj.toString());
            }
            // Output budget defaults to 16384 tokens.
            int maxTokens = 16384;
            if(varParams.containsKey("max_tokens")) {
                maxTokens = Integer.parseInt(varParams.get("max_tokens").toString());
                logger.info("【创建LLM任务V2】max_tokens使用传入值：" + maxTokens);
            } else {
                logger.info("【创建LLM任务V2】传入值不存在max_tokens，故max_tokens使用默认值：" + maxTokens);
            }
            int contextLength = 0;
            // contextLength comes from varParams or, for a non-default model, from the model
            // service; the default model keeps 0, which sends the text path to the length tiers.
            if(varParams.containsKey("contextLength")) {
                contextLength = Integer.parseInt(varParams.get("contextLength").toString());
            } else if(!"DOUBAO_PRO".equals(llmNumber)) {
               contextLength = getLLMInfo(llmNumber);
            }
            String serviceNumber = "";
            if(!"DOUBAO_PRO".equals(llmNumber)) {
                serviceNumber = llmNumber;
            }
            Map<String,String> modelMap = new HashMap<>(16);
            int imageTokenLen = 0;
           // tieType must be numeric; byVLLM decides whether images are sent.
           if(IeExtractTypeEnum.byVLLM(Integer.parseInt(tieType))) {
               boolean isMultiple = varParams.containsKey("isMultiple");
               String prompt = "";
                // isMultiple only needs to be present; its value is not read, and multiplePrompt
                // must then be set.
                if(isMultiple) {
                    prompt = varParams.get("multiplePrompt").toString();
                } else {
                    prompt = String.format("你的任务是从图片中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n%s\n" +
                            "输出要求：\n" +
                            "1.用标准的json输出\n" +
                            "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                            "3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n" +
                            "4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                            "5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n" +
                            "6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n" +
                            "```json" +
                            "{\n" +
                            "\"非表格字段\": {\n" +
                            "\"商品名称\": \"xxxxx\",\n" +
                            "\"甲方\": \"xx\"\n" +
                            "},\n" +
                            "\"表格字段\": {\n" +
                            "\"表格1字段\": [{\n" +
                            "\"姓名\": \"张三\",\n" +
                            "\"语文成绩\": 88,\n" +
                            "\"数学成绩\": 77\n" +
                            "},\n" +
                            "{\n" +
                            "\"姓名\": \"李四\",\n" +
                            "\"语文成绩\": 98,\n" +
                            "\"数学成绩\": 67\n" +
                            "}\n" +
                            "],\n" +
                            "\"表格2字段\": [{\n" +
                            "\"序号\": \"01\",\n" +
                            "\"商品名称\": \"咖啡\",\n" +
                            "\"价格\": 77\n" +
                            "},\n" +
                            "{\n" +
                            "\"序号\": \"02\",\n" +
                            "\"商品名称\": \"牛奶\",\n" +
                            "\"价格\": 67\n" +
                            "}\n" +
                            "]\n" +
                            "}\n" +
                            "}" +
                            "```\n", docDescription, fieldParam);
                }
                modelMap.put("prompt",prompt);
                modelMap.put("service",llmNumber);
                // Image budget: an explicit imageTokenLen wins, otherwise context minus output
                // minus prompt length in characters, e.g. 64000 − 16384 − 1200 = 46416. With
                // neither it stays 0, and buildMultiParam rejects the request.
                if(varParams.containsKey("imageTokenLen")) {
                    imageTokenLen = Integer.parseInt(varParams.get("imageTokenLen").toString());
                }else if(contextLength > 0) {
                    imageTokenLen = contextLength - maxTokens - prompt.length();
                }
            } else {
                // Text path: the prompt builder embeds docWord and chooses or keeps the service.
                modelMap = getLLMModelAndPrompt(docDescription, fieldParam,(String) docWordObj,serviceNumber, maxTokens,contextLength);
            }
            if(!modelMap.isEmpty()) {
                String prompt = modelMap.get("prompt");
                String serviceNum = modelMap.get("service");
                // For the default model, serviceNumber is filled from the builder's choice.
                if(StringUtils.isEmpty(serviceNumber)) {
                    serviceNumber = serviceNum;
                }
                Map<String, Object> params;
                if(IeExtractTypeEnum.byVLLM(Integer.parseInt(tieType))) {
                    params = CommonUtil.buildMultiParam(prompt, images, imageTokenLen, maxTokens, true,serviceNumber);
                } else {
                    params = CommonUtil.buildReqParam(prompt, maxTokens);
                }
                Map<String, String> resultMap = doReqLLM(serviceNumber, taskId, params);
                if (resultMap != null) {
                    // errorCode "0" means accepted and id is the created task's id; any other code
                    // is rethrown with the service's code and message.
                    if("0".equals(resultMap.get("errorCode"))) {
                        map.put("taskId",resultMap.get("id"));
                        map.put("llmParams",JSON.toJSONString(params));
                        return map;
                    }else {
                        String errorCode = resultMap.get("errorCode");
                        String message = resultMap.get("message");
                        logger.error("error:{},message:{}",errorCode,message);
                        throw new KDBizException(new ErrorCode(errorCode,message));
                    }
                }
            }
        }
        throw new KDBizException(new ErrorCode("403001", ResManager.loadKDString("大模型任务创建失败。","CommonUtil_195","ai-cvp-common",new Object[0])));
    }



	/**
	 * 异步调用LLM服务
	 *
	 * @param serviceNumber 模型名称
	 * @param taskId        任务id
	 * @param params        入参
	 * @return 结果
	 */
	private static Map<String, String> doReqLLM(String serviceNumber, long taskId, Map<String, Object> params) {
		// Two routes: the dedicated multimodal service key creates a task queued in this process;
		// every other service is called asynchronously through the aicc service with callback
		// settings, model code and JSON body. Both routes return a map with errorCode and, on
		// success, id.
		Map<String, String> resultMap = null;
		if ("kingdee_multi_llm".equalsIgnoreCase(serviceNumber)) {
			resultMap = createLLMTask(params, taskId, "ie");
		} else {
			// 1. 构建回调函数相关
			Map<String, String> callbackMap = buildCallBackParam();
			// 2. 调用LLM
			Object[] objects = new Object[]{callbackMap, serviceNumber, JSON.toJSONString(params)};
			String paramsStr = JSON.toJSONString(objects);
			// Logs at most 1000 characters of the payload plus its full length.
			logger.info("aicc调用参数：{},参数长度：{}", StringUtils.isNotEmpty(paramsStr) ? paramsStr.substring(0, Math.min(1000, paramsStr.length())) : "",
					StringUtils.isNotEmpty(paramsStr) ? paramsStr.length() : 0);
			String cloudId = "ai";
			String appId = "aicc";
			String serviceName = "AiccService";
			String methodName = "asyncService";
			resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName,
					methodName, objects);
		}
		return resultMap;
	}

    /**
     * 创建并提交kdllm任务
     * @param params
     * @param taskId
     * @param taskType
     * @return
     */
	public static Map<String, String> createLLMTask(final Map<String, Object> params, final long taskId, String taskType){
		// 必要参数为空,报错
		if(params == null || params.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("必要参数为空,请求失败。", "CommonUtil_301", "ai-cvp-common", new Object[0]));
		}
		// params must contain stream; its string value sets the task's stream flag.
		logger.info("begin save kdllm task ;taskid:{}",new Object[]{taskId});
		// 保存task
		Map<String, Object> map = params;
		Object stream = map.get("stream");
		Map<String, String> errorMap = new HashMap<>(16);

		// The task row is saved before queueing, so a failed submit leaves a row in create status.
		DynamicObject obj = saveTask(params,taskType,taskId);
		long kdllmTaskId = obj.getLong("id");
		Date createtime = obj.getDate("createtime");
		errorMap.put("errorCode","0");
		errorMap.put("id",String.valueOf(kdllmTaskId));

		// 提交
		KDLLMTask kdllmTask = new KDLLMTask();
		kdllmTask.setId(kdllmTaskId);
		kdllmTask.setCreateTime(createtime);
		kdllmTask.setStream(Boolean.parseBoolean(stream.toString()));
		KDLLMService kdllmService = new KDLLMService(kdllmTask);

		// initialize(5, 1000) and start are called on every task creation, before submitting.
		TaskQueueService.initialize(5, 1000);
		TaskQueueService instance = TaskQueueService.getInstance();
		instance.start();
		boolean createTaskFlag = false;
		try {
			// Waits up to one hour to enqueue; an interrupt or a false result both report
			// errorCode 500 and drop id.
			createTaskFlag = instance.submitTask(kdllmService,1L, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			logger.error("创建任务异常",e);
		}

		if(!createTaskFlag){
			errorMap.put("errorCode","500");
			errorMap.put("message", ResManager.loadKDString("创建任务失败，请联系管理员。", "CommonUtil_302", "ai-cvp-common", new Object[0]));
			errorMap.remove("id");
		}
		return errorMap;
	}

	/**
	 * Persists a cvp_ie_kdllm_task row holding the full request JSON in requestbody_tag, with
	 * status create and callbackstatus false. formid links the row to the IE history form for task
	 * type "ie" and to the classification history form otherwise; the id is generated before the
	 * coding rule assigns billno.
	 */
	private static DynamicObject saveTask(Map<String,Object> params,String taskType,long taskId){
		DynamicObject kdllmObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_kdllm_task");
		long id = DB.genLongId("cvp_ie_kdllm_task");
		kdllmObj.set("id", id);
		final CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(kdllmObj.getDataEntityType().getName(), kdllmObj, null);
		kdllmObj.set("billno",CodeRuleServiceHelper.getNumber(codeRule, kdllmObj));
		kdllmObj.set("formid","ie".equalsIgnoreCase(taskType)?"cvp_ie_history":"cvp_cls_history");
		kdllmObj.set("taskid",taskId);
		kdllmObj.set("billstatus","A");
		Date date = new Date();
		kdllmObj.set("createtime",date);
		kdllmObj.set("modifytime",date);
		kdllmObj.set("auditdate",date);
		kdllmObj.set("creator", RequestContext.get().getCurrUserId());
		kdllmObj.set("taskstatus","create");
		kdllmObj.set("tasktype", taskType);
		kdllmObj.set("requestbody_tag", JSON.toJSONString(params));
		kdllmObj.set("callbackstatus",false);
		SaveServiceHelper.save(new DynamicObject[]{kdllmObj});
		return kdllmObj;
	}

	/**
     * 构建多模态模型参数
     * @param prompt prompt文本
     * @param imageObjs 图片信息
     * @param imageTokenLen 图片可使用token数
     * @param maxTokens 最大输出数
     * @param streamResp 是否流式返回
     * @param serviceNumber pmm编码
     * @return 多模态模型参数
     */
    public static Map<String, Object> buildMultiParam(String prompt, Object imageObjs, int imageTokenLen, int maxTokens, boolean streamResp, String serviceNumber) {
        // Both a prompt and a positive image budget are required.
        if(prompt == null || imageTokenLen <= 0){
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请核实后再试。", "CommonUtil_191", "ai-cvp-common", new Object[0]));
        }
        Map<String,Object> map = new HashMap<>(10);
        map.put("stream",streamResp);
        // The dedicated multimodal key forces non-streaming, takes model from the app parameters
        // and sets temperature 0.
        if ("kingdee_multi_llm".equalsIgnoreCase(serviceNumber)) {
	        map.put("stream", false);
	        map.put("model", getCvpKDVLLLMModelValue());
	        map.put("temperature", 0.0);
        }
        List<Map<String,Object>> maps = new ArrayList<>(2);
        Map<String,Object> systemMap = new HashMap<>(2);
        systemMap.put("role","system");
        systemMap.put("content","You are a helpful assistant.");
        maps.add(systemMap);
        Map<String,Object> userMap = new HashMap<>(10);
        userMap.put("role","user");
        List<MultiModelParamVO> multiModelParamVOS = new ArrayList<>(16);
        MultiModelParamVO textVo = new MultiModelParamVO();
        textVo.setType(MultiLLMTypeEnum.TEXT.getType());
        textVo.setText(prompt);
        multiModelParamVOS.add(textVo);

        if(imageObjs != null){
            // imageObjs must be a List<ConversionAlgoInfo>; it is copied into a page-sorted list,
            // leaving the caller's order intact.
            List<ConversionAlgoInfo> images = (List<ConversionAlgoInfo>) imageObjs;
            //按图片页码排序
            images = images.stream().sorted(Comparator.comparingInt(ConversionAlgoInfo::getPageNum)).collect(Collectors.toList());
            int len = imageTokenLen;
            int concatCount = 0;
            boolean isKDLLM = "kingdee_multi_llm".equalsIgnoreCase(serviceNumber);
            // Budget loop: each image's tokens, capped by the current detail level's figure except
            // for the dedicated key, are subtracted; the first image that would overdraw stops the
            // loop, so later images are dropped even if smaller. With budget 3000 and images of
            // 1200, 1200 and 800, two fit and the third stops it.
            for(ConversionAlgoInfo image : images){
                int imageToken = image.getTokens();
                if (!isKDLLM) {
	                MultiDetailEnum detailType = MultiDetailEnum.getCurrentMultiDetail();
	                imageToken   = CommonUtil.getMinToken(imageToken, detailType);
                }
                len = len - imageToken;
                if(len < 0){
                    break;
                }
                concatCount++;
                // The preview path is the url the model fetches, so images need one set, e.g.
                // through isOutUrl in batchUploadImagesNew.
                String previewPath =  image.getPreviewPath();
                MultiModelParamVO multiModelParamVO = new MultiModelParamVO();
                multiModelParamVO.setType(MultiLLMTypeEnum.IMAGE_URL.getType());
                MultiImageUrlVO multiImageUrlVO = new MultiImageUrlVO();
                multiImageUrlVO.setUrl(previewPath);
                if (!isKDLLM) {
	                MultiDetailEnum detailType = MultiDetailEnum.getCurrentMultiDetail();
	                multiImageUrlVO.setDetail(detailType.getDetail());
                }
                multiModelParamVO.setImage_url(multiImageUrlVO);
                multiModelParamVOS.add(multiModelParamVO);
            }
            logger.info("【多模态图片拼接】总数:{},拼接:{},预算:{},已用:{}",images.size(),concatCount,imageTokenLen,imageTokenLen - len);
        }
        userMap.put("content",multiModelParamVOS);
        maps.add(userMap);
        map.put("messages",maps);
        map.put("max_tokens", maxTokens);

        // stream_options is added only when the final stream flag is true, which the dedicated key
        // has turned off.
        boolean isStream = (boolean)map.get("stream");
        if (isStream){
            JSONObject tokenUsage = new JSONObject();
            tokenUsage.put("include_usage",true);
            map.put("stream_options",tokenUsage);
        }
        return map;
    }

    /**
     * 比较图片使用token大小,获取图片可用token
     * @param imageToken
     * @param detailType
     * @return
     */
    public static int getMinToken(int imageToken, MultiDetailEnum detailType) {
        // Returns the smaller of the image's own estimate and the detail level's token figure:
        // 1337 with a figure of 1000 gives 1000.
        return Math.min(imageToken, detailType.getMinPicTokenLen());
    }

    /**
     * 获取大模型服务信息
     * @param llmNumber 大模型标识
     * @return
     */
    public static int getLLMInfo(String llmNumber) {
        logger.info("算法服务{},查询服务信息",llmNumber);

        // Asks the aicc service for the model's settings and returns its context length.
        // contexttoken values accepted by the "-1,0" substring test, such as -1 or 0, mean unset
        // and switch to customtoken; both unset reports the model as not configured, and a missing
        // model throws ai.algo.1002.
        if(StringUtils.isEmpty(llmNumber)){
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("未知大模型，请联系管理员检查。", "CommonUtil_301", "ai-cvp-common", new Object[0])));
        }
        String cloudId = "ai";
        String appId = "aicc";
        String serviceName = "AiccService";
        String methodName = "getService";
        Map<String, Object> service = (Map<String, Object>) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{llmNumber});
        if (service != null) {
            Object contexttokenObj = service.get("contexttoken");
            Object customtokenObj = service.get("customtoken");
            Object sName = service.get("name");
            if(contexttokenObj == null || ("-1,0".contains(contexttokenObj.toString()) && customtokenObj.equals("0"))){
                throw new KDBizException(new ErrorCode("ai.algo.1001", ResManager.loadKDString(String.format("模型%s未配置上下文长度，请配置后再试。", sName), "CommonUtil_76", "ai-cvp-common", new Object[0])));
            }
            if (StringUtils.isNotEmpty(contexttokenObj.toString())) {
                if("-1,0".contains(contexttokenObj.toString())){
                    return Integer.parseInt(customtokenObj.toString());
                }
                return Integer.parseInt(contexttokenObj.toString());
            }
        }
        throw new KDBizException(new ErrorCode("ai.algo.1002",ResManager.loadKDString(String.format("模型编码为%s的模型不存在，请核实后再试。", llmNumber), "CommonUtil_1001", "ai-cvp-common", new Object[0])));
    }

    /**
     * 获取不同的大模型及对应prompt
     * @param docDescription 文档描述
     * @param fieldParam     待提取字段列表
     * @param docWord        文档内容
     * @param serviceNumber  服务编码
     * @param maxTokens      最大输出token数
     * @param contextLength  上下文长度
     * @return
     */
    private static Map<String, String> getLLMModelAndPrompt(String docDescription, String fieldParam, String docWord, String serviceNumber, int maxTokens, int contextLength) {
        // Prompt template with three slots: document description, field section and the document
        // text.
        String tieLLMPrompt = "你的任务是从给定的拆分好的文档片段中提取和总结信息。这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：\n%s\n输出要求：\n" +
                "1.用标准的json输出\n" +
                "2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}\n" +
                "3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。\n" +
                "4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。\n" +
                "5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。\n" +
                "6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:\n" +
                "```json{\n" +
                "\"非表格字段\": {\n" +
                "\"商品名称\": \"xxxxx\",\n" +
                "\"甲方\": \"xx\"\n" +
                "},\n" +
                "\"表格字段\": {\n" +
                "\"表格1字段\": [{\n" +
                "\"姓名\": \"张三\",\n" +
                "\"语文成绩\": 88,\n" +
                "\"数学成绩\": 77\n" +
                "},\n" +
                "{\n" +
                "\"姓名\": \"李四\",\n" +
                "\"语文成绩\": 98,\n" +
                "\"数学成绩\": 67\n" +
                "}\n" +
                "],\n" +
                "\"表格2字段\": [{\n" +
                "\"序号\": \"01\",\n" +
                "\"商品名称\": \"咖啡\",\n" +
                "\"价格\": 77\n" +
                "},\n" +
                "{\n" +
                "\"序号\": \"02\",\n" +
                "\"商品名称\": \"牛奶\",\n" +
                "\"价格\": 67\n" +
                "}\n" +
                "]\n" +
                "}\n" +
                "}```\n" +
                "拆分好的文档片段：\n" +
                "%s";

        String prompt = String.format(tieLLMPrompt, docDescription, fieldParam, docWord);
        Map<String, String> map;
        // A known context length uses the generic builder with the room left after output tokens;
        // 0 means the default model and its length tiers.
        if(contextLength > 0){
            int promptLen = contextLength - maxTokens;
            map = buildOtherLLMParam(prompt, tieLLMPrompt, docDescription, fieldParam, docWord, promptLen);
            // The generic builder's map always receives the caller's service code, even when it
            // added no prompt.
            map.put("service",serviceNumber);
        } else {
            map = buildDouBaoProParam(prompt, tieLLMPrompt, docDescription, fieldParam, docWord,maxTokens);
        }
        return map;
    }

    /**
     * Fits the prompt into promptLen characters by cutting only the document text: promptLen 20000
     * with a 1500-character template keeps the first 18500 document characters. A template that
     * alone fills promptLen throws ai.cvp.prompt_exceed_limits; promptLen ≤ 0 yields no prompt,
     * which buildReqParam later rejects.
     */
    private static Map<String, String> buildOtherLLMParam(String prompt, String tieLLMPrompt, String docDescription, String fieldParam, String docWord, int promptLen) {
        //除豆包之外其他大模型
        int length = prompt.length();
        Map<String,String> map = new HashMap<>(10);
        if(promptLen > 0){
            if(length > promptLen){
                logger.info("长度超过模型可用上下文长度,截取待提取内容");
                String format = String.format(tieLLMPrompt, docDescription, fieldParam, "");
                if (promptLen <= format.length()) {
                    throw new KDBizException(new ErrorCode("ai.cvp.prompt_exceed_limits", ResManager.loadKDString("上下文长度过小，无法正常提取。", "CommonUtil_007", "ai-cvp-common", new Object[0])));
                }
                docWord = docWord.substring(0, promptLen - format.length());
                prompt = String.format(tieLLMPrompt, docDescription, fieldParam, docWord);
            }
            map.put("prompt",prompt);
        }
        return map;
    }
    /**
     * Length tiers for the default model: up to 30000 − maxTokens characters uses the 32K service,
     * below 120000 − maxTokens the 128K service, and longer prompts are cut to fit 120000 −
     * maxTokens. With maxTokens 16384 the limits are 13616 and 103616.
     */
    private static Map<String, String> buildDouBaoProParam(String prompt, String tieLLMPrompt, String docDescription, String fieldParam, String docWord,int  maxTokens) {
        //3w以内 DOUBAO_PRO_32K，12w以内 DOUBAO_PRO_128K，超出则截取
        int length = prompt.length();
        Map<String,String> map = new HashMap<>(10);
        if(length <= (30000 - maxTokens)){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_32K");
        } else if( length < (120000 - maxTokens)){
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        } else {
            logger.info("长度超过120k,截取待提取内容");
            String format = String.format(tieLLMPrompt, docDescription, fieldParam, "");
            docWord = docWord.substring(0, 120000 - format.length() - maxTokens);
            prompt = String.format(tieLLMPrompt, docDescription, fieldParam, docWord);
            map.put("prompt",prompt);
            map.put("service","DOUBAO_PRO_128K");
        }
        return map;
    }


    /**
     * 显示分类测试表单
     *
     * @param view              当前表单试图
     * @param primaryKeyValue   主键值
     * @param isTestTask        是否测试任务
     * @param operateKey        操作项
     * @param historyId         历史记录主键
     */
    public static void showClassifierTestPage(IFormView view, long primaryKeyValue, boolean isTestTask, String operateKey, Object historyId) {
        // Opens cvp_classifier modally at 99% size with classifier id, operate key and test flag
        // as strings; historyId is added only when given.
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("99%");
        styleCss.setHeight("99%");
        showParameter.setFormId("cvp_classifier");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setCustomParam("bill_classifier_id", String.valueOf(primaryKeyValue));
        showParameter.setCustomParam("operate_key", operateKey);
        showParameter.setCustomParam("isTest", String.valueOf(isTestTask));
        if (historyId != null) {
            showParameter.setCustomParam("historyId", historyId);
        }
        view.showForm(showParameter);
    }

    /**
     * 支持word的doc和docx格式文件转换成pdf
     *
     * @param docPath doc路径
     * @return pdf输出流
     */
    public static ByteArrayOutputStream convertDoc2PdfByAttachPath(String docPath) throws IOException {
        // Resolves the attachment path, streams the Word file from the attachment service and
        // returns the PDF bytes from CvpWordUtils; the input stream is closed and the returned
        // buffer belongs to the caller.
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        FileServiceExt fileServiceExt = attachmentFileService.getFileServiceExt();
        String realPath = fileServiceExt.getRealPath(docPath);
        try (InputStream inputStream = attachmentFileService.getInputStream(realPath)) {
            return CvpWordUtils.convert2Outstream(inputStream);
        }
    }

    /**
     * 使用 InputStream 方式，支持word的doc和docx格式文件转换成pdf
     *
     * @param inputStream doc输入流
     * @return pdf输入流
     */
    public static InputStream convertDoc2PdfByInputStream(InputStream inputStream) throws IOException {
        // Copies the converted PDF into a fresh input stream; the caller's input stream is not
        // closed here.
        try (ByteArrayOutputStream outputStream = CvpWordUtils.convert2Outstream(inputStream)) {
            return new ByteArrayInputStream(outputStream.toByteArray());
        }
    }


    /**
     * 保存分类文件,获取对应的主键ID
     *
     * @param fileVO             文件信息对象
     * @param realPath           真实地址
     * @param previewUrll        预览地址
     * @param pageNum            文件页码数
     * @return 主键id
     */
    public static long saveClsFileForPkId(ClsPreviewVO fileVO, String realPath, String previewUrll, int pageNum) {
        // Creates one cvp_cls_file row for a validated file and returns its primary key. The
        // coding rule assigns billno before the id is set; an empty size is stored as "0" and
        // modifytime copies createtime.
        String fileSize = fileVO.getFileSize();
        String fileType = fileVO.getFileType();
        String fileName = fileVO.getFileName();
        String originalUrl = fileVO.getUrl();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cvp_cls_file");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(obj.getDataEntityType().getName(), obj, null);
        obj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, obj));
        obj.set("billstatus", "A");
        obj.set("id", DB.genLongId("cvp_cls_file"));
        obj.set("creator",  RequestContext.get().getCurrUserId());
        obj.set("filename", fileName);
        obj.set("fileurl", realPath);
        obj.set("originalurl", originalUrl);
        obj.set("previewurl", previewUrll);
        obj.set("filetype", fileType);
        obj.set("filesize", StringUtils.isEmpty(fileSize) ? "0" : fileSize);
        obj.set("pagenum", pageNum);
        obj.set("createtime", new Date());
        obj.set("modifytime", obj.getDate("createtime"));
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return Long.parseLong(obj.getPkValue().toString());
    }

    /**
     * 保存 图片 返回图片base64的httpentity list
     *
     * @param fileTaskObj   文件任务 dy obj
     * @param realPath      当前文件真实路径
     * @param clsFileId     分类文件主键Id
     * @param fileType      图片后缀
     * @param filename      图片名称
     * @param retEntity     是否返回 httpentity 列表
     */
    public static List<HttpEntity> saveSubPicsRetEntities(DynamicObject fileTaskObj, String realPath, long clsFileId, String fileType, String filename, boolean retEntity) {
        // Splits or converts the file into page images and adds one subentryentity row per image
        // to fileTaskObj, which this method does not save; with retEntity each image's Base64 also
        // becomes a form entity.
        List<ClsPicTaskVO> pics = StreamHandleUtils.getImageInfosWithBase64(realPath, String.valueOf(clsFileId), fileType, filename, retEntity);
        if (pics != null && !pics.isEmpty()) {
            List<HttpEntity> httpEntities = new ArrayList<>();
            DynamicObjectCollection subentryentity = fileTaskObj.getDynamicObjectCollection("subentryentity");
            for (ClsPicTaskVO pic : pics) {
                DynamicObject picObj = subentryentity.addNew();
                picObj.set("targetfileid", Long.parseLong(pic.getPicFileId()));
                picObj.set("targeturl", pic.getPicUrl());
                picObj.set("pagenum", pic.getPageNum());
                if (retEntity) {
                    String picBase64 = pic.getPicBase64();
                    // Strips a data-url prefix for png, jpeg or pdf so only raw Base64 is sent;
                    // other prefixes are logged and sent unchanged.
                    if (picBase64.startsWith("data:image/png;base64,")) {
                        picBase64 = picBase64.replaceAll("data:image/png;base64,", "");
                    } else if (picBase64.startsWith("data:image/jpeg;base64,")) {
                        picBase64 = picBase64.replaceAll("data:image/jpeg;base64,", "");
                    } else if (picBase64.startsWith("data:application/pdf;base64,")) {
                        picBase64 = picBase64.replaceAll("data:application/pdf;base64,", "");
                    } else {
                        logger.error("未知文件前缀，此处暂不做处理。");
                    }
                    // Each entity is form-encoded with the image under imageBase64.
                    httpEntities.add(CommonUtil.getHttpEntity(picBase64, "imageBase64"));
                }
            }
            return httpEntities;
        } else {
            throw new KDBizException(ResManager.loadKDString("文件信息为空，系统内部错误，请联系管理员处理。", "ClsTemplateService_04", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 根据编码获取返回的对象信息
     *
     * @param number  对象编码
     * @param keyCode 标识
     */
    public static DynamicObject getReturnObjInfoByNumber(String number, String keyCode) {
        // keyCode "ie" reads extraction plans; "preset", "custom" and any other value read
        // cvp_template. A null keyCode throws NullPointerException in the switch.
        String billFormId = "cvp_template";
        switch (keyCode) {
            case "preset":
            case "custom":
                billFormId = "cvp_template";
                break;
            case "ie":
                billFormId = "cvp_ie_mouldplan";
                break;
            default:
        }
        // Existence is checked first so a missing number returns null rather than loading.
        QFilter qFilter = new QFilter("number", "=", number);
        boolean exists = QueryServiceHelper.exists(billFormId, new QFilter[]{qFilter});
        if (exists) {
            return BusinessDataServiceHelper.loadSingle(billFormId, "id,number,name", new QFilter[]{qFilter});
        }
        return null;
    }


    /**
     * 根据主键id获取返回的对象信息
     *
     * @param id 对象主键id
     * @param keyCode 标识
     */
    public static DynamicObject getReturnObjInfo(String id, String keyCode) {
        // Same form choice as getReturnObjInfoByNumber, looked up by primary key; id must be
        // numeric.
        String billFormId = "cvp_template";
        switch (keyCode) {
            case "preset":
            case "custom":
                billFormId = "cvp_template";
                break;
            case "ie":
                billFormId = "cvp_ie_mouldplan";
                break;
            default:
                break;
        }
        boolean exists = QueryServiceHelper.exists(billFormId, Long.parseLong(id));
        if (exists) {
            return BusinessDataServiceHelper.loadSingle(Long.parseLong(id), billFormId, "id,number,name");
        }
        return null;
    }


    /**
     * 获取模板中文类型
     *
     * @param obj     模板
     * @param keyCode key
     */
    public static String getTemplateType(DynamicObject obj, String keyCode) {
        if (obj == null) {
            throw new KDBizException(ResManager.loadKDString("所选模板不存在请核实后再试。", "ClassifierInfoBillPlugin_001", "ai-cvp-plugin", new Object[0]));
        }
        String name = obj.getString("name");
        String typeName = "";
        switch (keyCode) {
            case "preset":
                typeName = ResManager.loadKDString("预置模板", "CommonUtil_196", "ai-cvp-common", new Object[0]);
                break;
            case "custom":
                typeName = ResManager.loadKDString("自定义模板", "CommonUtil_197", "ai-cvp-common", new Object[0]);
                break;
            case "ie":
                typeName = ResManager.loadKDString("信息提取方案", "CommonUtil_198", "ai-cvp-common", new Object[0]);
                break;
            default:
        }
        // Result is name, a hyphen and the localized type; an unknown keyCode leaves the type
        // empty, so the text ends with the hyphen.
        return String.format("%s-%s", name, typeName);
    }

    /**
     * 获取新ocr请求字段布局信息
     *
     * @param taskId 任务id
     * @param vllmComplexRecResultVOS 布局信息
     * @return 拼接后的内容
     */
    public static String getVllmContent(String taskId, List<VLLMComplexRecResultVO> vllmComplexRecResultVOS) {
        // Concatenates the content of every page block with a non-empty layout type, each followed
        // by a blank line; figures are uploaded as a side effect through getContentByLayoutType.
        StringBuilder sb = new StringBuilder();
        if (vllmComplexRecResultVOS != null && !vllmComplexRecResultVOS.isEmpty()) {
            for (VLLMComplexRecResultVO vo : vllmComplexRecResultVOS) {
                List<VLLMComplexRecResultVO.PageData> pageData = vo.getPageData();
                if (pageData != null && !pageData.isEmpty()) {
                    for (VLLMComplexRecResultVO.PageData pageDatum : pageData) {
                        String layoutType = pageDatum.getLayoutType();
                        if (StringUtils.isNotEmpty(layoutType)) {
                            String content = getContentByLayoutType(taskId, layoutType, pageDatum);
                            if (StringUtils.isNotEmpty(content)) {
                                sb.append(content).append("\n\n");
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取v1接口 字段信息
     * @param taskId 任务id
     * @param layoutType 布局类型
     * @param layoutDataVO 布局信息
     * @return 文本
     */
    public static String getContentForV1ByLayoutType(String taskId, String layoutType, DocTotalRecLayoutDataVO layoutDataVO) {
        // V1 layouts: table and text return their text, figures return "", headings H1 to H7
        // become Markdown titles, and anything else is logged and returns "".
        String str = "";
        OcrLayoutTypeEnum typeEnum = OcrLayoutTypeEnum.fromString(layoutType);
        switch (typeEnum) {
            case TABLE:
            case TEXT:
                str = layoutDataVO.getText();
                break;
            case FIGURE:
                str = "";
                break;
            case H1:
            case H2:
            case H3:
            case H4:
            case H5:
            case H6:
            case H7:
                str = getTitleForV1(layoutDataVO, layoutType);
                break;
            default:
                logger.error("未知类型,type：{}", layoutType);
                break;
        }
        return str;
    }

    /**
     * 根据布局类型来获取对应的字段信息
     *
     * @param taskId      任务id
     * @param layoutType  类型
     * @param pageDatum vllm识别结果布局
     * @return 文本
     */
    public static String getContentByLayoutType(String taskId, String layoutType, VLLMComplexRecResultVO.PageData pageDatum) {
        // V2 layouts: like the V1 mapping, but figures are saved permanently and returned as image
        // markup, and headings go up to H9.
        String str = "";
        OcrLayoutTypeEnum typeEnum = OcrLayoutTypeEnum.fromString(layoutType);
        switch (typeEnum) {
            case TABLE:
            case TEXT:
                str = pageDatum.getLayoutText();
                break;
            case FIGURE:
                //将图片保存
                str = getAllPicsPath(pageDatum, taskId);
                break;
            case H1:
            case H2:
            case H3:
            case H4:
            case H5:
            case H6:
            case H7:
            case H8:
            case H9:
                str = getTitle(pageDatum, layoutType);
                break;
            default:
                logger.error("未知类型,type：{}", layoutType);
                break;
        }
        return str;
    }

    /**
     * 获取标题
     *
     * @param pageDatum   页面信息
     * @param layoutType 类型
     * @return 标题
     */
    private static String getTitle(VLLMComplexRecResultVO.PageData pageDatum, String layoutType) {
        // The digit after H sets the level: H3 gives "### " followed by the text.
        String titleSize = layoutType.toLowerCase().substring(1);
        String sharpeStr = getSharpeStr(titleSize);
        return sharpeStr + " " + pageDatum.getLayoutText();
    }

    /**
     * 获取标题
     *
     * @param layoutVO   布局信息
     * @param layoutType 类型
     * @return 标题
     */
    private static String getTitleForV1(DocTotalRecLayoutDataVO layoutVO, String layoutType) {
        // Same heading rule for V1 layout objects.
        String titleSize = layoutType.toLowerCase().substring(1);
        String sharpeStr = getSharpeStr(titleSize);
        return sharpeStr + " " + layoutVO.getText();
    }

    /**
     * 获取所有的图片路径
     *
     * @param pageDatum 布局信息
     * @param taskId      任务id
     * @return markdown格式
     */
    private static String getAllPicsPath(VLLMComplexRecResultVO.PageData pageDatum, String taskId) {
        // Builds a file name from taskId, the layout index and the last five digits of the current
        // time in milliseconds: t, 2 and …12345 give t212345.
        int layoutIdx = pageDatum.getLayoutIdx();
        String figureText = pageDatum.getLayoutText();
        String millStr = String.valueOf(System.currentTimeMillis());
        String millSubStr = millStr.substring(millStr.length() - 5);
        String fileName = String.format("%s%d%s", taskId, layoutIdx, millSubStr);
        //图片的path，变成实际的地址进行保存，然后拼接layout地址
        VLLMComplexRecResultVO.FigureData figureData = pageDatum.getFigureData();
        if (figureData != null) {
            String figurePath = figureData.getFigurePath();
            if (StringUtils.isNotEmpty(figurePath)) {
                try {
                    // Downloads the figure from the algorithm service, stores it as jpg under
                    // cvp_ctie_history and updates figureData to the permanent url.
                    String permanentUrl = CommonUtil.getPermanentUrlByImagePath(figurePath, "jpg", fileName, "cvp_ctie_history");
                    figureData.setFigurePath(permanentUrl);
                    // Markup: an HTML comment with the caption, then an image whose url is wrapped
                    // in cvp.img tags.
                    return String.format("<!-- %s -->\n![](<cvp.img>%s</cvp.img>)", figureText, permanentUrl);
                } catch (Exception e) {
                    // A failed figure is logged and left out of the content rather than failing
                    // the document.
                    logger.error("获取图片失败,忽略图片,路径为：{}", figurePath, e);
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * 获取 markdown等级#号
     *
     * @param titleSize 等级
     * @return #等级
     */
    private static String getSharpeStr(String titleSize) {
        // Repeats '#' as many times as the number in titleSize; an empty size gives one '#', and a
        // non-numeric size throws NumberFormatException.
        if (StringUtils.isNotEmpty(titleSize)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Integer.parseInt(titleSize); i++) {
                sb.append("#");
            }
            return sb.toString();
        }
        return "#";
    }

    /**
     * 获取内容及更新vo
     *
     * @param docTotalRecLayoutDataVOS vo
     * @param docType                  文档类型
     * @param docWithSiteAndPage       是否带站点信息
     * @param tableOutputType          文档输出方式
     * @return markdown格式
     */
    public static String getMarkDownContentAndUpdateVO(List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS,
                                                       String docType, boolean docWithSiteAndPage, String tableOutputType) {
        // Builds the document text from OCR layouts and, in Markdown output mode, rewrites each
        // layout's text to its Markdown form and clears its table.
        StringBuilder sb = new StringBuilder();
        for (DocTotalRecLayoutDataVO vo : docTotalRecLayoutDataVOS) {
            String layoutType = vo.getLayoutType();
            if (StringUtils.isNotEmpty(layoutType)) {
                String markdownStr = "";
                // Tables and figures get Markdown builders unless the document is Word-type
                // without site and page data or a spreadsheet. These are substring tests, so an
                // empty docType matches both lists and every layout is treated as plain text.
                if ((OcrLayoutTypeEnum.TABLE.getType().equals(layoutType) || OcrLayoutTypeEnum.FIGURE.getType().equals(layoutType))
                        && !("doc,docx,wps".contains(docType) && !docWithSiteAndPage) && !("xls,xlsx".contains(docType))) {
                    //表格、图片构建
                    if (OcrLayoutTypeEnum.FIGURE.getType().equals(layoutType)) {
                        //获取图片路径
                        markdownStr = buildFigureInfo(vo);
                    } else {
                        //表格构建
                        markdownStr = buildMarkDownTab(true, vo);
                    }
                } else {
                    //如果是 doc/docx/wps之一且不带站点和页码，或是xls/xlsx，则和普通文本一样处理
                    markdownStr = buildMarkDownText(vo);
                }
                if (TableOutputTypeEnum.MARKDOWN.getType().equals(tableOutputType)) {
                    vo.setText(markdownStr);
                    vo.setTable(new PicAndPdfTableVO());
                }
                // Footers, headers and content-type layouts are still updated but left out of the
                // returned text.
                String[] excludeArr = {OcrLayoutTypeEnum.FOOTER.getType(), OcrLayoutTypeEnum.HEADER.getType(), OcrLayoutTypeEnum.CONTENT.getType()};
                if (!Arrays.asList(excludeArr).contains(layoutType)) {
                    sb.append(markdownStr);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 构建图片信息
     *
     * @param layout 布局信息
     * @return 文本
     */
    private static String buildFigureInfo(DocTotalRecLayoutDataVO layout) {
        //获取图片路径
        List<HtmlImage> images = layout.getImages();
        String text = layout.getText();
        //text：图片说明(文字说明)
        if (images != null && !images.isEmpty()) {
            // Only the first image is used; an empty name gives "" even if later images have
            // names.
            HtmlImage htmlImage = images.get(0);
            String imageName = htmlImage.getImageName();
            if (StringUtils.isNotEmpty(imageName)) {
                return String.format("<!-- %s -->\n![](<cvp.img>%s</cvp.img>)", text, imageName);
            }
        }
        return "";
    }

    /**
     * 请求算法网关
     *
     * @param templateNumber 模板编码
     * @param traceId        追踪id
     * @param httpEntity     实体body入参
     * @param requestType    请求类型
     * @return 算法结果
     * @throws Exception 请求或解析失败
     */
    public static AlgoResultData requestAlgo(String templateNumber, String traceId, HttpEntity httpEntity,
                                             int requestType) throws Exception {

        // The template number picks the API path; unmapped numbers use /template/recognize.
        String api = AlgoApiEnum.getValue(templateNumber);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(api)) {
            api = "/template/recognize";
        }
        long beginMillis = System.currentTimeMillis();
        logger.info("开始请求算法。。。" + beginMillis);
        // The request carries traceId; how the response is parsed depends on templateNumber and
        // requestType.
        String respStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(api, httpEntity, traceId);
        logger.info("结束算法请求...耗时：" + (System.currentTimeMillis() - beginMillis));
        logger.info(traceId + " traceId-视觉识别开放平台API调用 结束- templateNumber:" + templateNumber +
                " - api:" + api
        );
        return OcrDistinguisUtils.getAlgoResultData(templateNumber, requestType, respStr);
    }


    /**
     * 构建不带模板编码的httpentity body体
     *
     * @param imageData 图片数据
     * @param base64    参数名
     * @return httpentity
     */
    public static HttpEntity getHttpEntity(String imageData, String base64) {
        // Form-encodes imageData under the given name without an ocrId.
        return getHttpEntity(imageData, base64,null);
    }


    /**
     * 根据keyParam获取对应的httpentity
     *
     * @param imageData      当前处理文件data
     * @param keyParam       请求接口类型
     * @param templateNumber 模板编码
     * @return httpentity
     */
    public static HttpEntity getHttpEntity(String imageData, String keyParam, String templateNumber) {
        HttpEntity httpEntity = null;
        List<NameValuePair> list = new ArrayList<>(3);
        // With a template number, the template's algoid is read from the binding cache and sent as
        // ocrId ahead of the image field.
        if (StringUtils.isNotEmpty(templateNumber)) {
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            String ocrId = template.getString("algoid");
            list.add(new BasicNameValuePair("ocrId", ocrId));
        }
        list.add(new BasicNameValuePair(keyParam, imageData));
        httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        return httpEntity;
    }

    /**
     * 获取文件inputstream httpEntity
     *
     * @param fileIn 文件流
     * @return httpEntity
     */
    public static HttpEntity getHttpEntity(InputStream fileIn, String paramName) {
        HttpEntity httpEntity;
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // 添加文件参数
        InputStreamBody bin = new InputStreamBody(fileIn, new Date().getTime() + ".png");
        // The part's file name is the current time in milliseconds plus .png, whatever the real
        // content.
        multipartEntityBuilder.addPart(paramName, bin);
        httpEntity = multipartEntityBuilder.build();
        return httpEntity;

    }

    /**
     * 添加客户的业务参数入参
     *
     * @param bizParam 业务参数集合
     * @return 修饰后的参数
     */
    public static List<NameValuePair> addBizParam(Map<String, String> bizParam) {
        // Null gives an empty list.
        if (bizParam == null) {
            logger.info("业务参数为空，不设置参数");
            return new ArrayList<>();
        }
        if (logger.isInfoEnabled()) {
            logger.info("业务入参：{}", JSON.toJSONString(bizParam));
        }
        List<NameValuePair> list = new ArrayList<>(16);
        String value;
        for (Map.Entry<String, String> entry : bizParam.entrySet()) {
            value = entry.getValue();
            String key = entry.getKey();
            // Blank keys and blank or null values are skipped; values are trimmed and full-width
            // commas become ASCII commas, so " a，b " becomes "a,b".
            if (StringUtils.isEmpty(key) || value == null || StringUtils.isEmpty(value.trim())) {
                continue;
            }
            value = value.trim();
            if (value.contains("，")) {
                value = value.replace("，", ",");
            }
            list.add(new BasicNameValuePair(entry.getKey(), value));
        }

        return list;
    }





    /**
     * Validates 1 to 50 attachment urls and saves a cvp_cls_file row for each valid one, returning
     * their ids. Problems are collected per file and thrown together at the end, so rows already
     * saved for valid files remain when another file fails.
     */
    public static List<String> validFileUrlExistByAttachService(List<String> urls) {
        StringBuilder fileResult = new StringBuilder();
        FileService attService = FileServiceFactory.getAttachmentFileService();
        if(urls == null || urls.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查是否传输需要分类识别的文件。","CommonUtil_200","ai-cvp-common"));
        }
        // More than 50 urls are rejected before any file is touched.
        if(urls.size() > 50){
            throw new KDBizException(ResManager.loadKDString(String.format("待分类识别文件数量超过%d个，请减少到%d后再试。", 50, 50),"CommonUtil_201","ai-cvp-common"));
        }
        List<String> fileIds = new ArrayList<>();
        for (String url : urls) {
            String realPath = attService.getFileServiceExt().getRealPath(url);
            logger.info("文件原路径：{}，真实路径：{}",url,realPath);
            boolean exists = attService.exists(realPath);
            if(!exists){
                fileResult.append(ResManager.loadKDString(String.format("文件路径%s不存在，请将不存在的文件路径去掉后再试。", url), "CommonUtil_101", "ai-cvp-common"));
                continue;
            }
            //文件大小
            long fileSize = attService.getFileSize(realPath);
            String fileType = "";
            String fileName = "";
            if(StringUtils.isNotEmpty(realPath)){
                // Backslashes are normalised so the name is taken after the last '/'.
                if(realPath.contains("\\")){
                    realPath = realPath.replace("\\","/");
                }
                // Type is the text after the last '.', e.g. /a/b/report.PDF gives PDF;
                // validAndSaveFile lowercases it for its check.
                fileType = realPath.substring(realPath.lastIndexOf('.') + 1);
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
            }
            if(StringUtils.isEmpty(fileType) || StringUtils.isEmpty(realPath)){
                continue;
            }
            ClsPreviewVO clsPreviewVO = new ClsPreviewVO();
            clsPreviewVO.setUrl(url);
            clsPreviewVO.setFileSize(String.valueOf(fileSize));
            clsPreviewVO.setFileType(fileType);
            clsPreviewVO.setFileName(fileName);
            // isTest false applies the bill size and page limits.
            ClsFileInfoVO clsFileInfoVO = validAndSaveFile(clsPreviewVO,false);
            if(StringUtils.isNotEmpty(clsFileInfoVO.getErrMsg())){
                fileResult.append(clsFileInfoVO.getErrMsg());
                continue;
            }
            fileIds.add(clsFileInfoVO.getFileId());
        }
        if(fileResult.length() > 0){
            throw new KDBizException(fileResult.toString());
        }
        return fileIds;
    }

    /**
     * 容错版文件校验：文件级错误不中止整批，视作不支持类型，在cvp_cls_file生成无效记录，
     * 以便下游反馈中明确该文件为无效文件。
     *
     * @param urls 文件URL列表
     * @return 校验结果，包含有效文件ID列表和无效文件ID列表
     */
    public static Map<String, Object> validFileUrlsWithFaultTolerance(List<String> urls) {
        // Like validFileUrlExistByAttachService, but no single file aborts the batch: each failing
        // url still gets a cvp_cls_file row with page 0 and no preview, and its id goes to
        // invalidFileIds. Three urls with the second missing return two valid ids and one invalid
        // id. Only an empty list or more than 50 urls throw.
        FileService attService = FileServiceFactory.getAttachmentFileService();
        if (urls == null || urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查是否传输需要分类识别的文件。", "CommonUtil_200", "ai-cvp-common"));
        }
        if (urls.size() > 50) {
            throw new KDBizException(ResManager.loadKDString(String.format("待分类识别文件数量超过%d个，请减少到%d后再试。", 50, 50), "CommonUtil_201", "ai-cvp-common"));
        }
        List<String> validFileIds = new ArrayList<>();
        List<String> invalidFileIds = new ArrayList<>();
        for (String url : urls) {
            String realPath = null;
            try {
                // Path resolution, existence and size lookups are each wrapped, so service errors
                // downgrade to a missing file or size 0.
                realPath = attService.getFileServiceExt().getRealPath(url);
            } catch (Exception e) {
                logger.warn("获取文件真实路径失败，url：{}", url, e);
            }
            logger.info("文件原路径：{}，真实路径：{}", url, realPath);
            boolean exists = false;
            try {
                exists = StringUtils.isNotEmpty(realPath) && attService.exists(realPath);
            } catch (Exception e) {
                logger.warn("校验文件是否存在异常，url：{}", url, e);
            }
            if (!exists) {
                // 文件不存在：视作不支持类型，生成无效记录
                String guessName = extractFileNameFromUrl(url);
                // Name and type are guessed from the url because no real path exists.
                String guessType = extractFileTypeFromUrl(url);
                long invalidPk = saveInvalidClsFileForPkId(guessName, guessType, url, "0");
                invalidFileIds.add(String.valueOf(invalidPk));
                continue;
            }

            long fileSize = 0L;
            try {
                fileSize = attService.getFileSize(realPath);
            } catch (Exception e) {
                logger.warn("获取文件大小异常，realPath：{}", realPath, e);
            }
            String fileType = "";
            String fileName = "";
            if (realPath != null && StringUtils.isNotEmpty(realPath)) {
                realPath = realPath.replace("\\", "/");
                // A path without '.' gives an empty type, recorded as invalid below.
                fileType = realPath.contains(".") ? realPath.substring(realPath.lastIndexOf('.') + 1) : "";
                fileName = realPath.contains("/") ? realPath.substring(realPath.lastIndexOf("/") + 1) : realPath;
            }
            if (StringUtils.isEmpty(fileType)) {
                // 类型无效：文件级错误，生成无效记录
                long invalidPk = saveInvalidClsFileForPkId(fileName, fileType, url, String.valueOf(fileSize));
                invalidFileIds.add(String.valueOf(invalidPk));
                continue;
            }
            ClsPreviewVO clsPreviewVO = new ClsPreviewVO();
            clsPreviewVO.setUrl(url);
            clsPreviewVO.setFileSize(String.valueOf(fileSize));
            clsPreviewVO.setFileType(fileType);
            clsPreviewVO.setFileName(fileName);
            ClsFileInfoVO clsFileInfoVO = null;
            try {
                // validAndSaveFile normally reports problems through errMsg; the catch covers
                // anything it throws.
                clsFileInfoVO = validAndSaveFile(clsPreviewVO, false);
            } catch (Exception e) {
                logger.warn("文件校验异常，url：{}", url, e);
                long invalidPk = saveInvalidClsFileForPkId(fileName, fileType, url, String.valueOf(fileSize));
                invalidFileIds.add(String.valueOf(invalidPk));
                continue;
            }
            // A result without a file id also counts as invalid, even with no error text.
            if (clsFileInfoVO == null || StringUtils.isNotEmpty(clsFileInfoVO.getErrMsg()) || StringUtils.isEmpty(clsFileInfoVO.getFileId())) {
                // 文件级错误或分类文件保存失败：视作不支持类型，生成无效记录
                long invalidPk = saveInvalidClsFileForPkId(fileName, fileType, url, String.valueOf(fileSize));
                invalidFileIds.add(String.valueOf(invalidPk));
                continue;
            }
            validFileIds.add(clsFileInfoVO.getFileId());
        }

        // validFileIds and invalidFileIds each hold primary keys as strings.
        Map<String, Object> result = new java.util.HashMap<>(2);
        result.put("validFileIds", validFileIds);
        result.put("invalidFileIds", invalidFileIds);
        return result;
    }

    /**
     * 生成无效文件记录，返回PkId。用于在cvp_cls_file中记录不支持类型的文件。
     */
    public static long saveInvalidClsFileForPkId(String fileName, String fileType, String url, String fileSize) {
        // Same row shape as saveClsFileForPkId with defaults: name unknown, empty urls and type,
        // size "0", page 0 and no preview; returns the new primary key.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cvp_cls_file");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(obj.getDataEntityType().getName(), obj, null);
        obj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, obj));
        obj.set("billstatus", "A");
        obj.set("id", DB.genLongId("cvp_cls_file"));
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("filename", StringUtils.isEmpty(fileName) ? "unknown" : fileName);
        obj.set("fileurl", StringUtils.isEmpty(url) ? "" : url);
        obj.set("originalurl", StringUtils.isEmpty(url) ? "" : url);
        obj.set("previewurl", "");
        obj.set("filetype", StringUtils.isEmpty(fileType) ? "" : fileType);
        obj.set("filesize", StringUtils.isEmpty(fileSize) ? "0" : fileSize);
        obj.set("pagenum", 0);
        obj.set("createtime", new java.util.Date());
        obj.set("modifytime", obj.getDate("createtime"));
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return Long.parseLong(obj.getPkValue().toString());
    }

    /**
     * 从URL中提取文件名
     */
    private static String extractFileNameFromUrl(String url) {
        // Takes the last path segment and drops any query: "a/b/c.pdf?x=1" gives c.pdf; an empty
        // url or a trailing slash gives unknown.
        if (StringUtils.isEmpty(url)) {
            return "unknown";
        }
        String normalized = url.replace("\\", "/");
        int slashIdx = normalized.lastIndexOf('/');
        String name = slashIdx >= 0 ? normalized.substring(slashIdx + 1) : normalized;
        int queryIdx = name.indexOf('?');
        if (queryIdx >= 0) {
            name = name.substring(0, queryIdx);
        }
        return StringUtils.isEmpty(name) ? "unknown" : name;
    }

    /**
     * 从URL中提取文件类型
     */
    private static String extractFileTypeFromUrl(String url) {
        // Extension after the last dot: c.pdf gives pdf; "c." or a name without a dot gives "".
        String fileName = extractFileNameFromUrl(url);
        int dotIdx = fileName.lastIndexOf('.');
        if (dotIdx < 0 || dotIdx == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dotIdx + 1);
    }

    /**
     * Checks one attachment against test or bill limits and, when it passes, copies it to a temp
     * file, counts pages, builds a preview url and saves a cvp_cls_file row. It never throws:
     * every failure returns the result with errMsg set and no file id.
     */
    public static ClsFileInfoVO validAndSaveFile(ClsPreviewVO fileVO, boolean isTest) {
        String url = fileVO.getUrl();
        String fileSize = fileVO.getFileSize();
        String fileType = fileVO.getFileType();
        String fileKey = fileVO.getFileKey();
        String fileName = fileVO.getFileName();
        int maxFileSize = ClsCommon.ViewParam.CLS_FILE_MAX_SIZE;
        int maxFilePage = ClsCommon.ViewParam.CLS_FILE_MAX_PAGENUM;
        // Bill runs use the _BILL size and page limits; tests use the plain ones.
        if(!isTest){
            maxFileSize = ClsCommon.ViewParam.CLS_FILE_MAX_SIZE_BILL;
            maxFilePage = ClsCommon.ViewParam.CLS_FILE_MAX_PAGENUM_BILL;
        }
        ClsFileInfoVO fileResult = new ClsFileInfoVO();
        fileResult.setFileKey(fileKey);
        fileResult.setUrl(url);
        int pageNum = 0;

        try{
            FileService attService = FileServiceFactory.getAttachmentFileService();
            String realPath = attService.getFileServiceExt().getRealPath(url);
            logger.info("文件原路径：{}，真实路径：{}",url,realPath);
            boolean exists = attService.exists(realPath);
            if(!exists){
                fileResult.setErrMsg(ResManager.loadKDString(String.format("文件%s不存在，请核实后再试。",fileName), "CommonUtil_109", "ai-cvp-common"));
                return fileResult;
            }
            // fileSize is the caller's string size and must parse as an int; a parse failure is
            // caught below and reported as errMsg.
            if(Integer.parseInt(fileSize) > maxFileSize){
                // The message shows the limit in MB through integer division by 1024 × 1024.
                fileResult.setErrMsg(ResManager.loadKDString(String.format("文件[%s]超过测试任务可支持的大小，请上传小于%dM的文件进行测试。",fileName, maxFileSize/(1024*1024) ) ,"CommonUtil_110", "ai-cvp-common"));
                return fileResult;
            }
            // Substring test of the lowercased type against the literal list.
            if(!"doc,docx,pdf,jpg,jpeg,bmp,png,xls,xlsx".contains(fileType.toLowerCase())){
                fileResult.setErrMsg(ResManager.loadKDString(String.format("文件[%s]仅支持doc,docx,pdf,jpg,jpeg,bmp,png,xls,xlsx格式的文件进行分类识别。", fileName),"CommonUtil_111", "ai-cvp-common"));
                return fileResult;
            }
            // Without a given name, the name is taken after the last '/' of the real path.
            if(StringUtils.isEmpty(fileName)){
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
            }
            if(StringUtils.isEmpty(fileName)){
                fileResult.setErrMsg(ResManager.loadKDString("必要参数【文件名称】为空，请核实后再试。", "CommonUtil_112", "ai-cvp-common"));
                return fileResult;
            }
            if(fileName.length() > 200){
                fileResult.setErrMsg(ResManager.loadKDString("文件名称超过默认长度：200个字符，请选择合适的文件上传测试。", "CommonUtil_113", "ai-cvp-common"));
                return fileResult;
            }
            String tempFileUrl = CvpFileServiceUtils.attFile2TempFile(realPath);
            // fileValid re-checks real content type, size and pages; the null enum makes its
            // messages use the info-extraction file label.
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(tempFileUrl, fileName, null, "doc,docx,pdf,jpg,jpeg,bmp,png,xls,xlsx",maxFileSize,maxFilePage);
            pageNum = algoPageNumAndFileIdVO.getPageNum();
            fileResult.setPreviewUrl(getPreviewUrl(realPath));
            long pkId = saveClsFileForPkId(fileVO,realPath,fileResult.getPreviewUrl(),pageNum);
            fileResult.setFileId(String.valueOf(pkId));
        }catch (Exception e){
            logger.error("校验异常,将返回异常。",e);
            String message = e.getMessage();
            // The exception message becomes errMsg, or a generic retry text when it has none.
            fileResult.setErrMsg(StringUtils.isNotEmpty(message) ? message : ResManager.loadKDString("校验异常，请重新上传。", "CommonUtil_114", "ai-cvp-common"));
        }
        return fileResult;
    }

    /**
     * Word files are converted to PDF, the PDF is uploaded under cvp_cls_file and its preview url
     * returned; PDFs, images and spreadsheets are previewed directly from the real path; other
     * suffixes throw.
     */
    private static String getPreviewUrl(String realPath) {
        String previewUrl = "";
        // Base name between the last '/' and the last '.', used to name the uploaded PDF.
        String fileName = realPath.substring(realPath.lastIndexOf("/") + 1,realPath.lastIndexOf("."));
        String suffix = realPath.substring(realPath.lastIndexOf(".") + 1);
        if(StringUtils.isNotEmpty(suffix)){
            suffix = suffix.toLowerCase();
            if("doc,docx".contains(suffix)){
                // Word文档先转为PDF再生成预览地址
                try (ByteArrayOutputStream out = convertDoc2PdfByAttachPath(realPath);
                     ByteArrayInputStream inputStream = new ByteArrayInputStream(out.toByteArray())) {
                    FileService attService = FileServiceFactory.getAttachmentFileService();
                    String pdfUrl = getPermanentUrl(inputStream, fileName, "pdf", "cvp_cls_file", attService);
                    previewUrl = UrlService.getAttachmentPreviewUrl(pdfUrl);
                } catch (IOException ie){
                    throw new KDBizException(ResManager.loadKDString("文件处理异常，请联系管理员处理。","CommonUtil_116","ai-cvp-common"));
                }
            }else if("pdf,jpg,jpeg,png,bmp,xls,xlsx".contains(suffix)){
                previewUrl = UrlService.getAttachmentPreviewUrl(realPath);
            }else {
                throw new KDBizException(ResManager.loadKDString("不支持的文档格式，请核实后重试。","CommonUtil_117","ai-cvp-common"));
            }
            return previewUrl;
        }else {
            throw new KDBizException(ResManager.loadKDString("获取预览url异常，请联系管理员处理。","CommonUtil_115","ai-cvp-common"));
        }
    }

    /**
     * 解析数据，格式转换：-->ClsTaskResultVO。
     * @param history 测试任务历史表
     * @return 转换为方法返回值。
     */
    public static ClsTaskResultVO buildTaskResult(DynamicObject history) {
        // Turns a classification history row into the API result: file info and recognition data
        // per entry in seq order, with all referenced file rows loaded in one query; an empty
        // entry list throws.
        ClsTaskResultVO clsVO = new ClsTaskResultVO();
        List<ClsFileInfo> clsFileInfos = new ArrayList<>(16);
        List<ClsRecoginzeData> clsRecDatas = new ArrayList<>(16);
        DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");
        //是否支持拆分混合
        boolean supportMix = history.getBoolean("supportmix");
        if(entryentity != null && !entryentity.isEmpty()){
            // Entries are sorted by seq, ascending.
            List<DynamicObject> entryList = entryentity.stream().sorted(
                    (o1, o2) -> {
                        if(o1.getInt("seq")  > o2.getInt("seq")){
                            return 1;
                        }
                        return -1;
                    }
            ).collect(Collectors.toList());
            // buildClaFies expects each entry's clsfileid to be present in the map built from
            // these ids.
            List<Long> clsfileIds = entryentity.stream().map(item->item.getLong("clsfileid")).collect(Collectors.toList());
            Map<String, DynamicObject> clsFileMap = getAllPreviewFileInfo(clsfileIds);
            for (DynamicObject entry : entryList){
                //文件id
                long originalFileId = entry.getLong("clsfileid");
                //分类文件信息
                clsFileInfos.add(buildClaFies(clsFileMap, entry, originalFileId));
                //分类识别数据
                clsRecDatas.addAll(buildClaRecDatas(entry, supportMix, originalFileId));
            }
            clsVO.setTaskId(String.valueOf(history.getPkValue()));
            String clatype = history.getString("clatype");
            clsVO.setClaType(clatype);
            ClsTaskDataVO clsDataVO = new ClsTaskDataVO();
            clsDataVO.setClaFileInfos(clsFileInfos);
            clsDataVO.setClaRecoginzeDatas(clsRecDatas);
            clsVO.setClaData(clsDataVO);
            return clsVO;
        }else {
            throw new KDBizException(ResManager.loadKDString("查询异常。","ClassifierOperateBillPlugin_01","ai-cvp-plugin"));
        }
    }

	
	

	/**
	 * Loads the listed cvp_cls_file rows keyed by primary key text; an empty id list skips the
	 * query.
	 */
	private static Map<String, DynamicObject> getAllPreviewFileInfo(List<Long> clsfileIds) {
		Map<String, DynamicObject> map = new HashMap<>();
		if(clsfileIds == null || clsfileIds.isEmpty()) {
			return map;
		}
		QFilter qFilter = new QFilter("id", "in", clsfileIds);
		DynamicObject[] load = BusinessDataServiceHelper.load("cvp_cls_file",
				"id,filename,fileurl,originalurl,filetype,pagenum,previewurl", new QFilter[] {qFilter});
		if(load != null) {
            for (DynamicObject obj : load) {
                map.put(obj.getPkValue().toString(), obj);
            }
		}
		return map;
	}


	/**
	 * Copies preview url, name, type and original url from the file row, and status and progress
	 * from the entry.
	 */
	private static ClsFileInfo buildClaFies(Map<String, DynamicObject> clsFileMap, DynamicObject entry, long originalFileId) {
		ClsFileInfo clsFile = new ClsFileInfo();
		clsFile.setImageId(String.valueOf(originalFileId));
		DynamicObject fileObj = clsFileMap.get(String.valueOf(originalFileId));
		String previewUrl = fileObj.getString("previewurl");
		clsFile.setImagePath(previewUrl);
		String originalFileName = fileObj.getString("filename");
		clsFile.setImageName(originalFileName);
		String fileType = fileObj.getString("filetype");
		clsFile.setImageType(fileType);
		clsFile.setStatus(entry.getString("status"));
		clsFile.setProgress(entry.getString("progress"));
		String originalurl = fileObj.getString("originalurl");
		clsFile.setOriginalFileUrl(originalurl);
		return clsFile;
	}

	/**
	 * Template entries give one record per page sub-entry, extraction plans and entries without a
	 * form id give one record, and any other form id gives none.
	 */
	private static List<ClsRecoginzeData> buildClaRecDatas(DynamicObject entry, boolean supportMix, long originalFileId) {
		List<ClsRecoginzeData> list = new ArrayList<>();
		String formId = entry.getString("tempformid");
		if (StringUtils.isNotEmpty(formId)) {
            switch (formId) {
                case "cvp_template":
                    list.addAll(buildTemplateResult(entry, originalFileId));
                    break;
                case "cvp_ie_mouldplan":
                    list.add(buildSingleResult(entry, supportMix, originalFileId));
                    break;
                default:
                    break;
            }
		} else {
			list.add(buildSingleResult(entry, supportMix, originalFileId));
		}
		return list;
	}

	/**
	 * One record per page sub-entry, sharing the entry's status, template and rec flag. Progress
	 * is cut to 200 characters, a template id of 0 becomes "", and the stored result JSON is
	 * parsed only when isrec is true.
	 */
	private static List<ClsRecoginzeData> buildTemplateResult(DynamicObject entry, long originalFileId) {
		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
		List<ClsRecoginzeData> datas = new ArrayList<ClsRecoginzeData>();
		if(subentryentity == null || subentryentity.isEmpty()) {
			return datas;
		}
		String doctypename = entry.getString("doctypename");
		String templateftype = entry.getString("templateftype");
		long templateid = entry.getLong("templateid");
		boolean isrec = entry.getBoolean("isrec");
		String status = entry.getString("status");
        for (DynamicObject subEntry : subentryentity) {
            ClsRecoginzeData clsRecData = new ClsRecoginzeData();
            clsRecData.setStatus(status);
            clsRecData.setImageId(String.valueOf(originalFileId));
            String targetProgress = subEntry.getString("targetprogres");
            if (StringUtils.isNotEmpty(targetProgress) && targetProgress.length() > 200) {
                targetProgress = targetProgress.substring(0, 200);
            }
            clsRecData.setProgress(StringUtils.isNotEmpty(targetProgress) ? targetProgress : "");
            clsRecData.setTemplateName(StringUtils.isNotEmpty(doctypename) ? doctypename : "");
            clsRecData.setTemplateType(StringUtils.isNotEmpty(templateftype) ? templateftype : "");
            clsRecData.setTemplateId(templateid != 0 ? String.valueOf(templateid) : "");
            clsRecData.setIsRec(isrec);
            String pageNum = subEntry.getString("pagenum");
            // pagenum must hold an integer string.
            clsRecData.setPageNum(Integer.parseInt(pageNum));
            if (isrec) {
                String recresult = subEntry.getString("recresult_tag");
                if (StringUtils.isNotEmpty(recresult)) {
                    logger.info("recresult:{}", recresult);
                    TemplateClsResult tResult = JSON.parseObject(recresult, TemplateClsResult.class);
                    OcrResult ocrResult = tResult.getOcrResult();
                    List<Table> tableField = tResult.getTableField();
                    clsRecData.setTableField(tableField);
                    clsRecData.setResult(ocrResult);
                }
            }
            datas.add(clsRecData);
        }
		return datas;
	}

	/**
	 * One record for the whole file, reading only the first sub-entry's result. A mixed-split
	 * result, recognised by supportMix, template id 0 and a non-empty mixtemplateid, is parsed as
	 * a JSON array of per-plan results; everything else parses as one TieResult.
	 */
	private static ClsRecoginzeData buildSingleResult(DynamicObject entry, boolean supportMix, long originalFileId) {
		ClsRecoginzeData clsRecData = new ClsRecoginzeData();
		clsRecData.setImageId(String.valueOf(originalFileId));
		String progress = entry.getString("progress");
		clsRecData.setProgress(progress);
		String doctypename = entry.getString("doctypename");
		clsRecData.setTemplateName(doctypename);
		String templateftype = entry.getString("templateftype");
		String mixtemplateid = entry.getString("mixtemplateid");
		clsRecData.setTemplateType(templateftype);
		long templateid = entry.getLong("templateid");
		clsRecData.setTemplateId(String.valueOf(templateid));
		boolean isrec = entry.getBoolean("isrec");
		clsRecData.setIsRec(isrec);
		String status = entry.getString("status");
		clsRecData.setStatus(status);
		setMultipleName2TemplateId(clsRecData, supportMix, doctypename, mixtemplateid);
		if (isrec) {
			DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
			if(subentryentity != null && !subentryentity.isEmpty()) {
				DynamicObject subEntry = subentryentity.get(0);
                String recresult = subEntry.getString("recresult_tag");
                if (supportMix && templateid == 0 && StringUtils.isNotEmpty(mixtemplateid)) {
                    // A mixed result that is not a JSON array leaves the plan results unset.
                    Object parse = JSON.parse(recresult);
                    if (parse instanceof JSONArray) {
                        List<MultiplePlanResult> multiplePlanResults = JSON.parseArray(recresult,
                                MultiplePlanResult.class);
                        clsRecData.setIsMultiple(true);
                        clsRecData.setMultiplePlanResults(multiplePlanResults);
                    }

                } else {
                    TieResult tieResult = JSON.parseObject(recresult, TieResult.class);
                    clsRecData.setTieResult(tieResult);
                }
            }
        }
		return clsRecData;
	}

	/**
	 * Pairs comma-separated document type names with mixed template ids by position: names "A,B,C"
	 * with ids "11,0" give A→11, while B and C get no mould id because "0" and missing positions
	 * are skipped.
	 */
	private static void setMultipleName2TemplateId(ClsRecoginzeData clsRecData, boolean supportMix, String doctypename,
			String mixtemplateid) {
		if (supportMix && StringUtils.isNotEmpty(doctypename) && StringUtils.isNotEmpty(mixtemplateid)) {
			String[] splitArr =  doctypename.split(",") ;
			String[] templateArr =  mixtemplateid.split(",");
            List<MultipleClsName2Id> multipleClsName2Ids = new ArrayList<>(16);
            for (int i = 0; i < splitArr.length; i++) {
				MultipleClsName2Id multipleClsName2Id = new MultipleClsName2Id();
                if(templateArr.length > i && !"0".equals(templateArr[i])) {
					multipleClsName2Id.setIeMouldId(templateArr[i]);
				}
				String docTypeName = splitArr[i];
				multipleClsName2Id.setTemplateName(docTypeName);
				multipleClsName2Ids.add(multipleClsName2Id);
			}
			clsRecData.setMultipleClsName2Id(multipleClsName2Ids);
		}
	}
	
	/**
	 * Loads the cvp application parameters from the platform cache for the root organisation, view
	 * type "15" and account book 0; the app id literal matches SYSPARAM_APPID.
	 */
	public static Map<String, Object> getCvpAppParam() {
		// 使用 AppParam 对象来保存应用标识和应用范畴
		AppParam appParam = new AppParam();

		// 设置应用ID
		appParam.setAppId("1/J7/D=83VB9");

		// 设置应用场景
		appParam.setViewType("15");

		// 设置根组织
		long paramRootOrgId = OrgUnitServiceHelper.getRootOrgId();
		logger.info("rootorgid:{}",paramRootOrgId);
		appParam.setOrgId(paramRootOrgId);

		// 设置账套ID为 0
		appParam.setActBookId(0L);

		// 调用平台接口获取参数值
		Map<String, Object> cRepParamCache = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		return cRepParamCache;
	}

	/**
	 * 直接拉取结果时的最大页数，默认 20
	 */
	public static int getCvpTdaDirectPullMaxPageNum() {
		// pagedirectmax overrides the default of 20; a non-numeric value throws
		// NumberFormatException.
		Map<String, Object> cvpAppParam = getCvpAppParam();
		int directPullMaxPage = 20;
		if(cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object pageDirectMaxObj = cvpAppParam.get("pagedirectmax");
			if(pageDirectMaxObj != null) {
				directPullMaxPage = Integer.parseInt(pageDirectMaxObj.toString());
			}
			logger.info("app 系统参数获取的值：{}",directPullMaxPage);
		}
		logger.info("直接拉取结果页数：{}",directPullMaxPage);
		return directPullMaxPage;

	}

	/**
	 * 多模态大模型model值
	 */
	public static String getCvpKDVLLLMModelValue() {
		// model parameter, defaulting to the text "model".
		Map<String, Object> cvpAppParam = getCvpAppParam();
		String model = "model";
		if(cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object modelObj = cvpAppParam.get("model");
			if(modelObj != null) {
				model = modelObj.toString();
			}
			logger.info("app 系统参数获取的值:{}", model);
		}
		logger.info("Acme多模态大模型model值：{}", model);
		return model;

	}
	/**
	 * 多模态大模型apikey值
	 */
	public static String getCvpKDVLLMAuthApiKey() {
		// apikey parameter, "" when unset.
		Map<String, Object> cvpAppParam = getCvpAppParam();
		String apiKey = "";
		if(cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object apiKeyObj = cvpAppParam.get("apikey");
			if(apiKeyObj != null) {
				apiKey = apiKeyObj.toString();
			}
		}
		// 不记录密钥本身，只记录是否已配置
		logger.info("Acme多模态大模型apikey是否已配置：{}", StringUtils.isNotEmpty(apiKey));
		return apiKey;
	}

	/**
	 * 自研多模态大模型context_length值 , 表示最大上下文长度, 默认值 64000
	 */
	public static long getCvpKDLLMContextLength() {
		// modelcontextlen must parse as a positive long; anything else falls back to 64000.
		long defaultLen = 64000L;
		Map<String, Object> cvpAppParam = getCvpAppParam();
		if (cvpAppParam != null && !cvpAppParam.isEmpty()) {
			Object lenObj = cvpAppParam.get("modelcontextlen");
			if (lenObj != null) {
				try {
					long len = Long.parseLong(lenObj.toString().trim());
					if (len > 0) {
						logger.info("自研多模态上下文长度(应用参数):{}", len);
						return len;
					}
				} catch (NumberFormatException e) {
					logger.warn("应用参数modelcontextlen格式非法:{},使用默认值{}", lenObj, defaultLen);
				}
			}
		}
		logger.info("自研多模态上下文长度(默认值):{}", defaultLen);
		return defaultLen;
	}

	/**
	 * Calls back the business side with a finished complex-document result: parses callback into a
	 * CtiePullResultVO, fills the result's document content from the history row and sends the
	 * JSON through recallService. An empty callback, the text "null" or an empty JSON object means
	 * no callback and returns false.
	 */
	public static boolean ctieDoRecall(CtieResultVO result,String callback,String taskId, DynamicObject ctieHistoryTaskObj) {
		boolean recallResult = false;
		if(StringUtils.isNotEmpty(callback) && !("null".equals(callback))) {
			JSONObject jsonObject = JSON.parseObject(callback);
			if(!jsonObject.isEmpty()) {
				CtiePullResultVO ctiePullResultVO = JSON.parseObject(callback, CtiePullResultVO.class);
				// 组装文档内容
				preHandler(result,ctieHistoryTaskObj);
				// 组装后回调
				recallResult = recallService(ctiePullResultVO, JSON.toJSONString(result),true);
				logger.info("回调结束,任务：{},回调结果：{}",taskId,recallResult);
			}
		}
		return recallResult;
	}

	/**
	 * Output type defaults to JSON and only the first item of a comma list counts; V2 tasks build
	 * content from model layouts, others from OCR layouts, which Markdown mode also rewrites.
	 */
	private static void preHandler(CtieResultVO result, DynamicObject ctieHistoryTaskObj) {
		List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = result.getLayoutData();
		List<VLLMComplexRecResultVO> vllmLayoutData = result.getVllmLayoutData();
		String type = result.getType();
		String taskId = result.getTaskId();
		String tableOutputType = ctieHistoryTaskObj.getString("tableoutputtype");
		String docName = ctieHistoryTaskObj.getString("docname");
		boolean docWithSiteAndPage = ctieHistoryTaskObj.getBoolean("docwithsiteandpage");
		if(StringUtils.isEmpty(tableOutputType)) {
			logger.info("查询标记为：{}",tableOutputType);
			tableOutputType = TableOutputTypeEnum.JSON.getType();
		}
		String docType = "";
		if(StringUtils.isNotEmpty(docName)) {
			// "report.PDF" gives "pdf". A name with no dot gives the whole name, since lastIndexOf
			// returns -1.
			int index = docName.lastIndexOf(".");
			docType = docName.substring(index+1).toLowerCase();
		}
		String[] split = tableOutputType.split(",");
		if(split.length > 0) {
			tableOutputType = split[0];
		}
		if(StringUtils.isNotEmpty(type) && type.equals(VrspTaskTypeEnum.CDIE_V2.getType())) {
			if(vllmLayoutData != null && !vllmLayoutData.isEmpty()) {
				// 文档内容
				String markdownStr = getVllmContent(taskId,vllmLayoutData);
				result.setDocContent(StringUtils.isEmpty(markdownStr) ? "" : markdownStr);
			}
		}else {
			if(docTotalRecLayoutDataVOS != null && !docTotalRecLayoutDataVOS.isEmpty()) {
				// 文档内容
				String markdownStr = getMarkDownContentAndUpdateVO(docTotalRecLayoutDataVOS,docType,docWithSiteAndPage,tableOutputType);
				result.setDocContent(StringUtils.isEmpty(markdownStr) ? "" : markdownStr);
			}
		}

	}

	/**
	 * 遍历 chunkList 中的每个元素，如果元素包含缓存中的key，则把key替换为 &lt;cvp.img&gt;value&lt;/cvp.img&gt;，替换后移除缓存
	 *
	 * @param chunkList List<String>类型的参数
	 * @param taskId 任务ID，用于拼接缓存key
	 * @return 替换后的List<String>
	 */
	public static List<String> replaceImageToCosmic(List<String> chunkList, String taskId) {
		// The image map for a task is a JSON object from placeholder text to stored url:
		// {"img_1":"/x.jpg"} turns "see img_1" into "see <cvp.img>/x.jpg</cvp.img>".
		String linkMapKey = String.format("complex_doc_images_%s", taskId);
		String complexImageStr = (String) cache.get(linkMapKey);
		List<String> newChunkList = chunkList;
		// Without a map or without chunks, the same list object is returned unchanged.
		if (StringUtils.isNotEmpty(complexImageStr) && chunkList != null && !chunkList.isEmpty()) {
			JSONObject jsonObject = JSON.parseObject(complexImageStr);
			newChunkList = new ArrayList<>(chunkList.size());
            for (String chunkStr : chunkList) {
                for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                    Object value = entry.getValue();
                    String key = entry.getKey();
                    if (chunkStr.contains(key)) {
                        // 用key对应的value替换chunkStr中的key
                        chunkStr = chunkStr.replace(key, String.format("<cvp.img>%s</cvp.img>", value.toString()));
                    }
                }
                newChunkList.add(chunkStr);
            }
			// The map is removed after one use, so a second call for the task returns the chunks
			// unchanged.
			cache.remove(linkMapKey);
		}
		return newChunkList;
	}

	/**
	 * Delivers result to the business callback: when appId ai, cloudId cvp, service
	 * OcrClassifierService and isCtieRecall all match, this app's complex-document handlers run
	 * directly; otherwise the named service method is invoked with result. True means the call
	 * returned; missing ids give false without a call; exceptions retry for at most three
	 * attempts.
	 */
	public static boolean recallService(CallBackVO callbackVO , String result,boolean isCtieRecall) {

		if(callbackVO == null) {
			return false;
		}
		String bizCloudId = callbackVO.getBizCloudId();
		String bizAppId = callbackVO.getBizAppId();
		String bizCallBackService = callbackVO.getBizCallBackService();
		String bizCallBackMethod = callbackVO.getBizCallBackMethod();
		int count = 0;
		boolean recallFlag = false;
		boolean recallResult = false;
		logger.info("开始回调业务，回调信息如下：{}",JSON.toJSONString(callbackVO));
		do {
			// 每次尝试前重置重试标记，成功后不再重复回调
			recallFlag = false;
            try {
                if (StringUtils.isNotEmpty(bizAppId) && StringUtils.isNotEmpty(bizCloudId)) {
                    // An unrecognised method name in this branch calls nothing but still counts as
                    // success.
                    if (bizAppId.equals("ai") && bizCloudId.equals("cvp") && bizCallBackService.equals("OcrClassifierService") && isCtieRecall) {
                        logger.info("回调开始。。。此处只回调复杂文档提取");
                        if (bizCallBackMethod.equals("complexTieCallBack")) {
                            logger.info("组合识别器复杂文档提取回调结果");
                            ComplexCallBackService.complexTieCallBack(result);
                        } else if (bizCallBackMethod.equals("clsMultiSplitCallBack")) {
                            logger.info("多模态文件切分回调。");
                            ComplexCallBackService.multiLLMSplitCallBack(result);
                        }
                    }else {
						DispatchServiceHelper.invokeBizService(bizCloudId, bizAppId, bizCallBackService,
								bizCallBackMethod, new Object[]{result});
					}
					recallResult = true;
				}
			} catch (Exception e) {
				recallFlag = true;
				// count reaches 3 after the third failure, which ends the loop.
				count++;
				logger.error("回调异常,重试回调第{}次",count,e);
			}
		} while (recallFlag && count < 3);
		return recallResult;
	}

	/**
	 * Starts the callback task on the pool only for non-test rows with a primary key and a
	 * callback; otherwise does nothing.
	 */
	public static void doCallBack(DynamicObject taskObj) {
		Object pkId = taskObj.getPkValue();
		boolean istest = taskObj.getBoolean("istest");
		String callback = taskObj.getString("callback");
		logger.info("pkId:{},isTest:{},callback:{}", pkId, istest, callback);
		if (!istest && pkId != null && StringUtils.isNotEmpty(callback)) {
			ThreadUtils.get().execute(new TieCallBackTask(pkId));
		}
	}




    //region validFileUrl 校验文件url
	/*
	步骤：
	1、判断参数是否存在
	2、判断文件是否存在
		2.1 附件是否存在
		2.2 临时文件是否存在
	 */
	/**
	 *  校验文件url
	 * @param fileUrl 文件url
	 * @return map存在三个key
	 */
	public static Map<String, Object> validFileUrl(String fileUrl) {
        // Reads a file from the attachment service or the temp-file cache and returns bytes,
        // fileName and fileType. Attachments take name and type from the real path; temp files get
        // their type from the content and a random name such as 32 hex characters plus .pdf.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数不存在，请检查后重试。", "CommonUtil_101", "ai-cvp-common", new Object[0])), new Object[0]);
        }
        Map<String, Object> map = new HashMap<>(10);
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        boolean attaExist = service.exists(fileUrl);
        boolean tempExist = false;
        // The temp cache is consulted only when no attachment exists at the url.
        if (!attaExist) {
            tempExist = validTempFileExist(tempFileCache, fileUrl);
        }
        InputStream inputStream = null;
        String fileName;
        String fileType;
        byte[] bytes;
        try {
            if (!attaExist && !tempExist) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。", "CommonUtil01_204", "ai-cvp-common", new Object[0])), new Object[0]);
            }
            if (attaExist) {
                String realPath = service.getFileServiceExt().getRealPath(fileUrl);
                logger.info("realPath:{}", realPath);
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                // Type is the stored extension of the attachment, not detected from content.
                fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                inputStream = service.getInputStream(realPath);
                bytes = StreamHandleUtils.copyStream(inputStream);
            } else {
                // 从临时空间获取文件
                inputStream = tempFileCache.getInputStream(fileUrl);
                bytes = StreamHandleUtils.copyStream(inputStream);
                try {
                    fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                    logger.info("文件类型结果：{}", fileType);
                } catch (IOException e) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件不存在，请联系管理员。", "CommonUtil01_206", "ai-cvp-common", new Object[0])), new Object[0]);
                }
                if (fileType == null || StringUtils.isEmpty(fileType)) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型获取失败，请联系管理员处理。", "CommonUtil01_207", "ai-cvp-common", new Object[0])), new Object[0]);
                }
                // Temp files have no usable name, so a random one carrying the detected type is
                // made.
                fileName = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
            }
        } finally {
            // The source stream is closed on every path.
            StreamHandleUtils.closeResource(inputStream);
        }
        map.put("bytes", bytes);
        map.put("fileName", fileName);
        map.put("fileType", fileType);
        return map;
    }

    /**
     * 校验临时文件是否存在，校验失败时抛出业务异常
     * @param tempFileCache 临时文件缓存
     * @param fileUrl 文件url
     * @return 临时文件是否存在
     */
    private static boolean validTempFileExist(TempFileCache tempFileCache, String fileUrl) {
        // Platform download or existence errors are reported as a file access problem, any other
        // failure as an unsupported file; both become KDBizException 40002.
        try {
            return tempFileCache.exists(fileUrl);
        } catch (KDException e) {
            // 判断为真实文件不存在
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode == BosErrorCode.downloadFailed || errorCode == BosErrorCode.fileIsExistFailed) {
                logger.warn("传递的文件url无法校验通过临时文件", e);
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("获取文件异常，请联系管理员检查。", "CommonUtil01_301", "ai-cvp-common", new Object[0])), new Object[0]);
            }
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验文件异常，不支持的文件，请核实后再试。", "CommonUtil01_203", "ai-cvp-common", new Object[0])), new Object[0]);
        }catch (Exception ke) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验文件异常，不支持的文件，请核实后再试。", "CommonUtil01_203", "ai-cvp-common", new Object[0])), new Object[0]);
        }
    }
    //endregion

    //region requestAlgoForResult 请求结果
	/**
	 * 按图片、pdf处理类型处理本地临时文件后请求算法
	 * @param bizParam 业务参数
	 * @param imageData base64编码
	 * @param tempFileId 本地临时文件id
	 * @param paramKey 参数key
	 * @param templateNumber 模板编码
	 * @param traceId 主任务id
	 * @param requestType 请求类型
	 * @param typeEnum 图片、pdf处理类型
	 * @return 结果
	 */
	public static AlgoResultData requestAlgoForResult(Map<String, String> bizParam, String imageData, String tempFileId, String paramKey, String templateNumber, String traceId, int requestType, OcrHandleTypeEnum typeEnum) throws Exception {
        // Prepares image data from the local temp file by typeEnum and posts it: images are
        // compressed to Base64, original PDFs send the caller's imageData as is, first-page mode
        // renders and compresses page one, and all-pages mode splits the PDF and merges the part
        // results. Every exception is rethrown as a KDBizException carrying only its message.
        logger.info(String.format("ocrHandleType:%s", String.valueOf(typeEnum.getType())));
        InputStream pdfFirstInputStream = null;
        // 处理图片的临时流
        InputStream imageInputStream = null;
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)){
            switch (typeEnum) {
                // Direct images compress with validExcept true; the rendered PDF page below uses
                // false.
                case TYPE_IMG:
                    // 图片需要进行压缩
                    imageData = zipImageForBase64(inputStream, true);
                    break;
                case TYPE_PDF_ORIGIN:
                    logger.info("pdf不做任何处理，传递给算法进行识别。");
                    break;
                case TYPE_PDF_FIRSTPAGE:
                    pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(inputStream);
                    List<InputStream> picsList = OcrControlUtils.getImageInputStreamsByPdfInputStream(pdfFirstInputStream);
                    // A PDF that renders no page is reported as a missing file.
                    if (!picsList.isEmpty()) {
                        imageInputStream = picsList.get(0);
                        imageData = zipImageForBase64(imageInputStream,false);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("文件不存在，请核实无误后重试。", "CommonUtil_199", "ai-cvp-common", new Object[]{}));
                    }
                    break;
                case TYPE_PDF_ALLPAGES:
                    // All-pages mode returns directly; bizParam is not used there.
                    return handleAllPdf(inputStream, paramKey, templateNumber, requestType, traceId);
                default:
                    throw new KDBizException(new ErrorCode(String.valueOf(40002), ResManager.loadKDString("未知错误，请联系管理员处理。", "CommonUtil01_05", "ai-cvp-common", new Object[0])), new Object[0]);
            }
            return httpAlgo(paramKey, imageData, bizParam, templateNumber, traceId, requestType);
        } catch (Exception e){
            logger.error("处理EXCEL图表异常：{}", e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        } finally {
            // Temporary streams from the first-page path are closed; the temp file itself stays.
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
        }
    }
    //endregion

    //region httpAlgo 请求算法方
    private static AlgoResultData httpAlgo(String paramKey, String imageData, Map<String, String> bizParam, String templateNumber, String traceId, int requestType) throws Exception {
        // setEntity returns null for an unknown paramKey, and that null is passed on to the
        // request.
        HttpEntity httpEntity = setEntity(paramKey, imageData, templateNumber, bizParam);
        return requestAlgo(templateNumber, traceId, httpEntity, requestType);
    }
    //endregion

    //region zipImageForBase64 对图片进行压缩，并返回base64 + OcrControlUtils.getFileBase64ByIO 文件流转base64
    public static String zipImageForBase64(InputStream inputStream, boolean validExcept) throws IOException {
        // The compressed stream is closed after encoding; the source stream stays with the caller.
        try (InputStream zipImageInputStream = OcrControlUtils.getZipImageInputStream(inputStream, validExcept)) {
            return OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
        }
    }
    //endregion

    //region handleAllPdf 处理pdf全页的文件
    public static AlgoResultData handleAllPdf(InputStream inputStream, String paramKey, String templateNumber, int requestType, String traceId) throws Exception {
        // Starts empty so the finally block has a list even when splitting fails.
        List<String> pdfLocalIds = new ArrayList<>(16);
        try {
            // Split files share the prefix templateNumber + traceId.
            String tempfileId = templateNumber.concat(traceId);
            // pdf拆分后返回对应的生成文件的路径id
            pdfLocalIds = OcrControlUtils.splitPdfNew(inputStream, tempfileId, OcrCommon.OcrInvokeParam.PDF_SPLIT_SIZE);
            // Local split files are removed once all parts are processed, whether or not they
            // succeeded.
            return batchHandlerPdf(pdfLocalIds, paramKey, templateNumber, requestType, traceId);
        } finally {
            // 清除临时文件
            batchRemoveLocalFile(pdfLocalIds);
        }
    }
    //endregion

    //region batchHandlerPdf 批量处理拆分后的pdf
    public static AlgoResultData batchHandlerPdf(List<String> pdfLocalIds, String paramKey, String templateNumber, int requestType, String traceId) throws InterruptedException, ExecutionException {
        // An empty split list returns the generic error result without calling the service.
        if (pdfLocalIds == null || pdfLocalIds.isEmpty()) {
            logger.error("获取转换和压缩后的图片集合为空。");
            return errorResult(traceId);
        }
        int size = pdfLocalIds.size();
        List<AlgoResultData> resultDataList = new ArrayList<>(size);
        // The latch starts at the part count; each RequestAlgoSync receives it through its map.
        CountDownLatch cdl = new CountDownLatch(size);
        Map<String, Object> map = null;
        Future<AlgoResultData> result;
        for (int i = 0; i < pdfLocalIds.size(); i++) {
            map = new HashMap<>(10);
            // Each part gets its own trace id, logged beside the main one so part requests can be
            // traced back.
            String relateTraceId  = UUID.randomUUID().toString().replace("-", "");
            map.put("splitNum", i);
            map.put("localId", pdfLocalIds.get(i));
            map.put("paramKey", paramKey);
            map.put("templateNumber", templateNumber);
            map.put("requestType", requestType);
            // 原始traceid
            map.put("traceId", traceId);
            map.put("countDownLatch", cdl);
            // 每个子任务的各自traceid
            map.put("relateTraceId", relateTraceId);
            logger.info("主任务traceId:{},分任务traceId:{}", traceId, relateTraceId);
            ThreadPool threadPool = ThreadUtils.get();
            result = threadPool.submit(new RequestAlgoSync(map));
            // get() waits for this part's result before the next part is submitted, so parts run
            // one at a time and results keep split order.
            resultDataList.add(result.get());
        }
        try {
            // Returns once the latch reaches zero; an interrupt gives the error result.
            cdl.await();
        } catch (InterruptedException e) {
            logger.error("等待请求结果失败", e);
            return errorResult(traceId);
        }
        return constructResult(resultDataList, traceId);
    }
    //endregion

    //region constructResult 构建AlgoResultData 每个子任务按照页码顺序进行组装识别到的多页内容
    /**
     * 构建AlgoResultData
     * 每个子任务按照页码顺序进行组装
     * @param resultDataList 运行结果集合
     * @param traceId 主任务id
     * @return AlgoResultData
     */
    public static AlgoResultData constructResult(List<AlgoResultData> resultDataList, String traceId) {
        // Merges per-part JSON arrays of page results into one success result; a null or failed
        // part short-circuits and its error is returned with the main trace id.
        JSONArray arr = new JSONArray();
        if (resultDataList == null || resultDataList.isEmpty()) {
            return errorResult(traceId);
        }
        for (AlgoResultData resultData : resultDataList) {
            if (resultData == null) {
                return errorResult(traceId);
            }
            // 子任务中可能会出现异常，则直接赋值给主任务后，跳出循环
            if (resultData.getErrorCode() != 0) {
                resultData.setRequestId(traceId);
                return resultData;
            }
            JSONArray objectArr = JSON.parseArray(String.valueOf(resultData.getData()));
            if (arr.isEmpty()) {
                arr.addAll(objectArr);
                continue;
            }
            // Compares the last page of the merged array with the first page of the new part: a
            // later part goes after, otherwise before. Merged pages 1–5 and a part starting at 6
            // are appended; merged 6–10 and a part starting at 1 are put in front.
            OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(arr.get(arr.size() -1)), OcrGTPresetVO.class);
            int LastPageNumber = gtPresetVO.getPageNumber();
            OcrGTPresetVO gtPresetVO1 = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);
            int dataPageNumber = gtPresetVO1.getPageNumber();
            if (LastPageNumber < dataPageNumber) {
                arr.addAll(objectArr);
            } else {
                JSONArray objects = new JSONArray();
                objects.addAll(objectArr);
                objects.addAll(arr);
                arr = objects;
            }
        }
        AlgoResultData resultData = new AlgoResultData();
        resultData.setRequestId(traceId);
        resultData.setDescription(ResManager.loadKDString("请求成功", "CommonUtil_224", "ai-cvp-common", new Object[0]));
        resultData.setErrorCode(0);
        resultData.setData(arr);
        return resultData;
    }
    //endregion

    //region getCvpTdaWaitQueryTimeMillons 通过应用参数获取等待时间
    /**
     * 通过应用参数获取等待时间
     * @return 毫秒值
     */
    public static long getCvpTdaWaitQueryTimeMillons() {
        // tdafrequency is read in seconds and converted, so 3 gives 3000 ms; missing or invalid
        // values keep 5000 ms, and errors are logged, not thrown.
        Map<String, Object> cvpAppParam = getCvpAppParam();
        long waitTimeMills = 5000;
        try {
            if (cvpAppParam != null && !cvpAppParam.isEmpty()) {
                Object tdafrequencyObj = cvpAppParam.get("tdafrequency");
                logger.info("app 系统参数获取的值：{}", tdafrequencyObj);
                if (tdafrequencyObj != null) {
                    waitTimeMills = Long.parseLong(tdafrequencyObj.toString()) * 1000;
                }
            }
        }catch (Exception e) {
            logger.error("获取应用参数异常。", e);
        }
        return waitTimeMills;
    }
    //endregion

    //region addNewTemp 添加模板
    public static void addNewTemp(IFormView view, String currentTab) {
        // tabpageap1 opens a new extraction template and tabpageap2 a new extraction plan; other
        // tabs do nothing.
        String formId = null;
        // 提取模板
        if (currentTab.equals("tabpageap1")) {
            formId = "cvp_template";
        }
        // 提取计划
        else if (currentTab.equals("tabpageap2")) {
            formId = "cvp_ie_mouldplan";
        }
        // Order matters: the tab is cached on this view and the new bill opened before this view
        // is closed.
        if (formId != null) {
            // 当前页面的标识缓存
            updateCurrentTab(view, currentTab);
            // 打开新增模板的页面
            openAddNewTemplate(view, formId);
            // 关闭当前页面
            view.close();
        }
    }
    //endregion

    //region updateCurrentTab 当前页面的标识缓存
    private static void updateCurrentTab(IFormView view, String currentTab) {
        // Stores the tab key under currentTab in this view's page cache.
        IPageCache pageCache = view.getPageCache();
        pageCache.put("currentTab", currentTab);
    }
    //endregion

    //region openAddNewTemplate 打开新增模板的页面
    private static void openAddNewTemplate(IFormView view, String billFormId) {
        // Opens the bill form of app cvp with no extra parameters.
        String appId = "cvp";
        //打开窗口时所需参数封装
        java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
        ShowFormUtil.openBill(appId, billFormId, null, view, map, "");
    }
    //endregion

    //region batchWrapRequestParam 批量封装请求参数
    public static List<HttpEntity> batchWrapRequestParam(List<String> imageDatas, String paramKey, String templateNumber) {
        // One entity per image, built by setEntity without business parameters; unknown keys
        // produce null entries.
        List<HttpEntity> list = new ArrayList<>(imageDatas.size());
        for (String imageData : imageDatas) {
            HttpEntity httpEntity = setEntity(paramKey, imageData, templateNumber, null);
            list.add(httpEntity);
        }
        return list;
    }
    //endregion

    //region saveTempfile 保存base64到临时本地文件
    public static String saveTempfile(String imageData) throws IOException {
        // Decodes Base64 into a local temp file and returns its id; the caller removes it, e.g.
        // with batchRemoveLocalFile.
        try (InputStream inputStream = OcrControlUtils.getByteArrayInputStreamByBase64(imageData)) {
            return LocalTempFileCache.saveToLocalTempPath(inputStream);
        }
    }
    //endregion

    //region batchRemoveLocalFile 批量移除本地文件
    public static void batchRemoveLocalFile(List<String> localDirs) {
        // Null or empty lists are ignored.
        if (localDirs == null || localDirs.isEmpty()) {
            return;
        }
        LocalTempFileCache.batchRemove(localDirs);
    }
    //endregion

    /**
     * 错误结果封装
     * @param traceId 主任务id
     * @return 算法返回结果
     */
    public static AlgoResultData errorResult(String traceId) {
        // Generic failure result: code 40000, the main trace id, a localized retry message and no
        // data.
        AlgoResultData resultData = new AlgoResultData();
        resultData.setRequestId(traceId);
        resultData.setErrorCode(40000);
        resultData.setDescription(ResManager.loadKDString("系统异常，请稍后再试。", "CommonUtil_306", "ai-cvp-common", new Object[0]));
        resultData.setData(null);
        return resultData;
    }

    //region setEntity 根据参数key封装请求体
    /**
     * 根据参数key封装请求体，未匹配的key返回null
     * @param paramKey 参数key
     * @param imageData base64编码
     * @param templateNumber 模板编码
     * @param bizParam 业务参数
     * @return 请求体
     */
    public static HttpEntity setEntity(String paramKey, String imageData, String templateNumber, Map<String, String> bizParam) {
        // Maps paramKey to a request body: imageData as a form field, ocrGeneral as imageBase64,
        // file as a multipart upload of the decoded bytes, imageBase64 with the template's ocrId,
        // bank and card sides with fixed detection flags, and bankTicket with business parameters
        // before the image. Any other key returns null.
        HttpEntity httpEntity = null;
        List<NameValuePair> list = new ArrayList<>(3);
        if ("imageData".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, paramKey);
        } else if ("ocrGeneral".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, "imageBase64");
        } else if ("file".equals(paramKey)) {
            InputStream in = null;
            try {
                in = OcrControlUtils.getByteArrayInputStreamByBase64(imageData);
                httpEntity = getHttpEntity(in, paramKey);
            } finally {
                StreamHandleUtils.closeResource(in);
            }
        } else if ("imageBase64".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, paramKey, templateNumber);
        } else if ("bank".equals(paramKey)) {
            list.add(new BasicNameValuePair("imageData", imageData));
            list.add(new BasicNameValuePair("location", "true"));
            list.add(new BasicNameValuePair("detect_quality", "true"));
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        } else if ("BACK".equals(paramKey) || "FRONT".equals(paramKey)) {
            // 证件正反面
            list.add(new BasicNameValuePair("cardSide", paramKey));
            // Alongside cardSide, which carries BACK or FRONT itself, the image and the detection
            // flags are sent.
            list.add(new BasicNameValuePair("imageData", imageData));
            list.add(new BasicNameValuePair("detect_ps", "true"));
            list.add(new BasicNameValuePair("detect_risk", "true"));
            list.add(new BasicNameValuePair("detect_quality", "true"));
            list.add(new BasicNameValuePair("detect_photo", "true"));
            list.add(new BasicNameValuePair("detect_card", "true"));
            list.add(new BasicNameValuePair("detect_direction", "true"));
            list.add(new BasicNameValuePair("detect_screenshot", "true"));
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        } else if ("bankTicket".equals(paramKey)) {
            // 附加业务参数
            if (bizParam != null && !bizParam.isEmpty()) {
                // Business parameters are cleaned by addBizParam and placed ahead of imageBase64.
                List<NameValuePair> bizList = addBizParam(bizParam);
                if (!bizList.isEmpty()) {
                    list.addAll(bizList);
                }
                logger.info("list额外入参：{}", JSON.toJSONString(list));
            }
            list.add(new BasicNameValuePair("imageBase64", imageData));
            httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
        }
        return httpEntity;
    }
    //endregion

}
