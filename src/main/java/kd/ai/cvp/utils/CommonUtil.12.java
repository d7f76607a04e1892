package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.core.ocr.RequestAlgoSync;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrGTPresetVO;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class CommonUtil {


    private static final Log logger = LogFactory.getLog(CommonUtil.class);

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
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数不存在，请检查后重试。", "CommonUtil_101", "ai-cvp-common", new Object[0])), new Object[0]);
        }
        Map<String, Object> map = new HashMap<>(10);
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The attachment store is checked first. The temp file cache is queried only when no
        // attachment matches.
        boolean attaExist = service.exists(fileUrl);
        boolean tempExist = false;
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
                // Name is the text after the last "/", and type is the text after the last ".".
                // For example, ".../report.pdf" gives "report.pdf" and "pdf". A name without a dot
                // becomes its own type, because lastIndexOf returns -1.
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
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
                // Both a null and an empty detected type are rejected before the name is built.
                if (fileType == null || StringUtils.isEmpty(fileType)) {
                    throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型获取失败，请联系管理员处理。", "CommonUtil01_207", "ai-cvp-common", new Object[0])), new Object[0]);
                }
                // A temp file has no usable name, so it gets 32 hex characters from a UUID plus
                // the type detected from its bytes, e.g. "<32 hex>.pdf".
                fileName = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
            }
        } finally {
            // Closes whichever stream was opened, including when copying or type detection throws.
            StreamHandleUtils.closeResource(inputStream);
        }
        // The result always holds exactly these three keys.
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
        try {
            return tempFileCache.exists(fileUrl);
        } catch (KDException e) {
            // 判断为真实文件不存在
            ErrorCode errorCode = e.getErrorCode();
            // Download and existence-check failures from the cache report a fetch problem. Any
            // other KDException is reported as an unsupported file.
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
        logger.info(String.format("ocrHandleType:%s", String.valueOf(typeEnum.getType())));
        InputStream pdfFirstInputStream = null;
        // 处理图片的临时流
        InputStream imageInputStream = null;
        // The try-with-resources closes only the temp file stream. The PDF streams opened inside
        // the switch are closed in the finally block below.
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempFileId)){
            switch (typeEnum) {
                case TYPE_IMG:
                    // 图片需要进行压缩
                    imageData = zipImageForBase64(inputStream, true);
                    break;
                // imageData stays as the caller passed it, so the untouched PDF base64 goes to the
                // algorithm.
                case TYPE_PDF_ORIGIN:
                    logger.info("pdf不做任何处理，传递给算法进行识别。");
                    break;
                case TYPE_PDF_FIRSTPAGE:
                    pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(inputStream);
                    List<InputStream> picsList = OcrControlUtils.getImageInputStreamsByPdfInputStream(pdfFirstInputStream);
                    if (!picsList.isEmpty()) {
                        imageInputStream = picsList.get(0);
                        imageData = zipImageForBase64(imageInputStream,false);
                    } else {
                        throw new KDBizException(ResManager.loadKDString("文件不存在，请核实无误后重试。", "CommonUtil_199", "ai-cvp-common", new Object[]{}));
                    }
                    break;
                case TYPE_PDF_ALLPAGES:
                    // All-pages mode returns here with the merged chunk result and never reaches
                    // httpAlgo.
                    return handleAllPdf(inputStream, paramKey, templateNumber, requestType, traceId);
                default:
                    throw new KDBizException(new ErrorCode(String.valueOf(40002), ResManager.loadKDString("未知错误，请联系管理员处理。", "CommonUtil01_05", "ai-cvp-common", new Object[0])), new Object[0]);
            }
            return httpAlgo(paramKey, imageData, bizParam, templateNumber, traceId, requestType);
        } catch (Exception e){
            logger.error("处理EXCEL图表异常：{}", e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        } finally {
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
        }
    }
    //endregion

    //region httpAlgo 请求算法方
    private static AlgoResultData httpAlgo(String paramKey, String imageData, Map<String, String> bizParam, String templateNumber, String traceId, int requestType) throws Exception {
        HttpEntity httpEntity = setEntity(paramKey, imageData, templateNumber, bizParam);
        return requestAlgo(templateNumber, traceId, httpEntity, requestType);
    }
    //endregion

    //region zipImageForBase64 对图片进行压缩，并返回base64 + OcrControlUtils.getFileBase64ByIO 文件流转base64
    public static String zipImageForBase64(InputStream inputStream, boolean validExcept) throws IOException {
        try (InputStream zipImageInputStream = OcrControlUtils.getZipImageInputStream(inputStream, validExcept)) {
            return OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
        }
    }
    //endregion

    //region handleAllPdf 处理pdf全页的文件
    public static AlgoResultData handleAllPdf(InputStream inputStream, String paramKey, String templateNumber, int requestType, String traceId) throws Exception {
        // Starts as an empty list so the finally block can run safely when splitting throws before
        // any file exists.
        List<String> pdfLocalIds = new ArrayList<>(16);
        try {
            // The split file id prefix is templateNumber followed by traceId, e.g. "T01" + "abc"
            // gives "T01abc".
            String tempfileId = templateNumber.concat(traceId);
            // pdf拆分后返回对应的生成文件的路径id
            pdfLocalIds = OcrControlUtils.splitPdfNew(inputStream, tempfileId, OcrCommon.OcrInvokeParam.PDF_SPLIT_SIZE);
            return batchHandlerPdf(pdfLocalIds, paramKey, templateNumber, requestType, traceId);
        } finally {
            // 清除临时文件
            batchRemoveLocalFile(pdfLocalIds);
        }
    }
    //endregion

    //region batchHandlerPdf 批量处理拆分后的pdf
    public static AlgoResultData batchHandlerPdf(List<String> pdfLocalIds, String paramKey, String templateNumber, int requestType, String traceId) throws InterruptedException, ExecutionException {
        // A null or empty split list yields the 40000 error result, not an exception.
        if (pdfLocalIds == null || pdfLocalIds.isEmpty()) {
            logger.error("获取转换和压缩后的图片集合为空。");
            return errorResult(traceId);
        }
        int size = pdfLocalIds.size();
        List<AlgoResultData> resultDataList = new ArrayList<>(size);
        // The latch is sized to the number of chunks. Each task receives it in its map under
        // "countDownLatch", and await below returns only after size count-downs.
        CountDownLatch cdl = new CountDownLatch(size);
        Map<String, Object> map = null;
        Future<AlgoResultData> result;
        for (int i = 0; i < pdfLocalIds.size(); i++) {
            map = new HashMap<>(10);
            // Each chunk gets its own 32-character id for logging. The original traceId travels
            // alongside it and is used on the merged result.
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
            // get() blocks until this task finishes, so resultDataList is in the same order as
            // splitNum.
            resultDataList.add(result.get());
        }
        try {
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
        JSONArray arr = new JSONArray();
        if (resultDataList == null || resultDataList.isEmpty()) {
            return errorResult(traceId);
        }
        for (AlgoResultData resultData : resultDataList) {
            // A single null chunk turns the whole result into the generic 40000 error.
            if (resultData == null) {
                return errorResult(traceId);
            }
            // 子任务中可能会出现异常，则直接赋值给主任务后，跳出循环
            if (resultData.getErrorCode() != 0) {
                resultData.setRequestId(traceId);
                return resultData;
            }
            JSONArray objectArr = JSON.parseArray(String.valueOf(resultData.getData()));
            // The first chunk seeds the merged array without any page comparison.
            if (arr.isEmpty()) {
                arr.addAll(objectArr);
                continue;
            }
            // Merge rule: compare the last page of what has been merged so far with the first page
            // of this chunk. If the chunk starts later, it is appended; otherwise the whole chunk
            // goes in front. For example, merged pages 3,4 plus a chunk with pages 1,2 gives
            // 1,2,3,4. Only the boundary pages are compared, so each chunk must already be in page
            // order.
            OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(arr.get(arr.size() -1)), OcrGTPresetVO.class);
            int LastPageNumber = gtPresetVO.getPageNumber();
            // A successful chunk must hold at least one element with a pageNumber, because get(0)
            // needs one.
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
        Map<String, Object> cvpAppParam = getCvpAppParam();
        // Default is 5000 ms when the parameter is missing, null, or cannot be parsed.
        long waitTimeMills = 5000;
        try {
            if (cvpAppParam != null && !cvpAppParam.isEmpty()) {
                Object tdafrequencyObj = cvpAppParam.get("tdafrequency");
                logger.info("app 系统参数获取的值：{}", tdafrequencyObj);
                if (tdafrequencyObj != null) {
                    // tdafrequency is in seconds, e.g. "3" gives 3000 ms. A non-integer value such
                    // as "2.5" fails to parse and keeps the default.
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
        String formId = null;
        // 提取模板
        if (currentTab.equals("tabpageap1")) {
            formId = "cvp_template";
        }
        // 提取计划
        else if (currentTab.equals("tabpageap2")) {
            formId = "cvp_ie_mouldplan";
        }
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
        IPageCache pageCache = view.getPageCache();
        pageCache.put("currentTab", currentTab);
    }
    //endregion

    //region openAddNewTemplate 打开新增模板的页面
    private static void openAddNewTemplate(IFormView view, String billFormId) {
        String appId = "cvp";
        //打开窗口时所需参数封装
        java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
        ShowFormUtil.openBill(appId, billFormId, null, view, map, "");
    }
    //endregion

    //region batchWrapRequestParam 批量封装请求参数
    public static List<HttpEntity> batchWrapRequestParam(List<String> imageDatas, String paramKey, String templateNumber) {
        List<HttpEntity> list = new ArrayList<>(imageDatas.size());
        for (String imageData : imageDatas) {
            // bizParam is null here, so the bankTicket key gets no extra fields. imageDatas must
            // not be null.
            HttpEntity httpEntity = setEntity(paramKey, imageData, templateNumber, null);
            list.add(httpEntity);
        }
        return list;
    }
    //endregion

    //region saveTempfile 保存base64到临时本地文件
    public static String saveTempfile(String imageData) throws IOException {
        try (InputStream inputStream = OcrControlUtils.getByteArrayInputStreamByBase64(imageData)) {
            return LocalTempFileCache.saveToLocalTempPath(inputStream);
        }
    }
    //endregion

    //region batchRemoveLocalFile 批量移除本地文件
    public static void batchRemoveLocalFile(List<String> localDirs) {
        // A null or empty list is a no-op.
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
        AlgoResultData resultData = new AlgoResultData();
        resultData.setRequestId(traceId);
        // Error results always carry code 40000 and null data.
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
        // Keys that match no branch return null. The list is used only by the form-encoded
        // branches.
        HttpEntity httpEntity = null;
        List<NameValuePair> list = new ArrayList<>(3);
        if ("imageData".equals(paramKey)) {
            httpEntity = getHttpEntity(imageData, paramKey);
        } else if ("ocrGeneral".equals(paramKey)) {
            // ocrGeneral sends the base64 under the field name imageBase64.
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
