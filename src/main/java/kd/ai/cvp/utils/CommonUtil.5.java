package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultForDeleteZipTempFileVO;
import kd.ai.cvp.entity.AlgoResultForTdaOrTie;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class CommonUtil {
    private final static Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * 给资源路径追加账套参数 kdcdc
     */
    private static String getUrlByParams(String path, String accountId) {
        // Returns the path unchanged when it already has kdcdc, so repeated calls never add the
        // parameter twice.
        if (path.contains("kdcdc=")) {
            return path;
        }
        // Uses '&' when a query string already exists and '?' otherwise.
        if (path.contains("?")) {
            return path + "&kdcdc=" + accountId;
        }

        return path + "?kdcdc=" + accountId;
    }

    private static void doDownloadAllFiles(List<ConversionAlgoInfo> images, List<String> zipFileKeys
            , boolean isTest, boolean isOutUrl, String taskId) throws Exception {
        // A null or empty key list is rejected before any download starts.
        if (zipFileKeys == null || zipFileKeys.isEmpty()) {
            logger.error("处理文件异常，稍后重试。");
            throw new KDBizException(ResManager.loadKDString("处理文件异常，稍后重试。", "CommonUtil_183", "ai-cvp-common", new Object[0]));
        }
        String localZipFileKey = getLocalZipFileKey(zipFileKeys, taskId);

        if (StringUtils.isEmpty(localZipFileKey)) {
            throw new KDBizException(ResManager.loadKDString("本地缓存文件异常。", "CommonUtil_182", "ai-cvp-common", new Object[0]));
        }

        setCosmicFileUrl(images, localZipFileKey, "cvp_tda_task_image", isTest, isOutUrl);
    }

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
                // The limit is 100 * 1024 * 1024 = 104857600 bytes per entry. It uses the size
                // declared in the entry header.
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

                // Each entry gets its own 32-character random key, so entries extracted one after
                // another never overwrite each other's local file.
                String fileKey = UUID.randomUUID().toString().replace("-", "");

                InputStream localFileInputStream = null;
                try {
                    fillInFile(zipInputStream, fileKey);
                    // The image id is the entry name up to its last dot, for example "1024.jpg"
                    // gives "1024". A name with no dot makes substring throw. setUrl later parses
                    // the id with Long.valueOf, so a non-numeric name also throws. Both end in the
                    // catch below as a KDBizException.
                    String imageId = name.substring(0, name.lastIndexOf('.'));
                    localFileInputStream = LocalTempFileCache.getInputStream(fileKey);
                    byte[] localBytes = StreamHandleUtils.copyStream(localFileInputStream);

                    String fullUrl;
                    String previewUrl = "";
                    // Test mode stores a 24-hour temp URL. Otherwise the image goes to permanent
                    // storage.
                    if (isTest) {
                        fullUrl = getTempUrlByBytes(localBytes, imageId);
                    } else {
                        fullUrl = getPermanentImageUrlByBytes(localBytes, imageId, "jpg", entityNumber);
                    }
                    // The preview URL stays empty unless an outside URL is requested.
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
        FileService attFileService = FileServiceFactory.getAttachmentFileService();
        return getPermanentUrlByBytes(bytes, imageId, fileType, entityName, attFileService);
    }

    private static String getLocalZipFileKey(List<String> zipFileIds, String taskId) throws Exception {
        StopWatch sw = new StopWatch();
        logger.info("循环下载文件开始...");
        List<OcrParam> params = new ArrayList<>(2);
        OcrParam ocrParam = new OcrParam();
        ocrParam.setkParam("fileId");
        sw.start();
        // One OcrParam and one list are reused across the loop. The list is cleared after each
        // call, so every download request carries exactly one fileId. Without the clear, the same
        // object would pile up in the list.
        for (String algoFileKey : zipFileIds) {
            ocrParam.setValue(algoFileKey);
            params.add(ocrParam);
            OcrHttpClientUtils.httpGetResponseFileAndUploadCosmic("/vrsp/file/download", params, taskId);
            ocrParam.clearObject();
            params.clear();
        }
        sw.stop();
        logger.info("循环下载文件耗时：{}", sw.getTime(TimeUnit.MILLISECONDS));
        // The key handed back is always the taskId itself, so the caller reads the downloaded zip
        // from the local cache under the task id.
        return taskId;
    }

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
        // Only error code 0 counts as success. Any other code is raised as business error 41009.
        if (errorCode == 0) {
            return algoResult.getData();
        } else {
            logger.info(String.format("视觉识别获取文件压缩分片失败，操作请求信息: %s", algoResult.getDescription()));
            throw new KDBizException(new ErrorCode("41009", "获取压缩文件分片信息失败"));
        }
    }

    private static void fillInFile(ZipInputStream zipInputStream, String localFileKey) throws IOException {
        byte[] buf = new byte[8192];
        File file = LocalTempFileCache.getFile(localFileKey);
        try (FileOutputStream out = new FileOutputStream(file)) {
            int len;
            // read returns -1 at the end of the current entry, not of the whole zip, so this
            // copies exactly one file.
            while ((len = zipInputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    private static String getTempUrlByBytes(byte[] bytes, String imageId) {
        String fullFileName = String.format("%s.%s", imageId, "png");

        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 86400 seconds keeps the temp file for 24 hours.
        String fullUrl = tfc.saveAsFullUrl(fullFileName, bytes, 86400);
        // The ticket is appended only once, and only to a non-blank URL. It is joined with '&', so
        // the saved URL is expected to already hold a query string.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return getAccountUrl(fullUrl);
    }

    private static void setUrl(List<ConversionAlgoInfo> tieImages, String fullUrl, String previewUrl, String imageId) {
        // With no target images nothing is linked, but the files have still been uploaded by then.
        if (tieImages == null || tieImages.isEmpty()) {
            return;
        }

        logger.info("图片地址：{},previewUrl:{},imageId:{}", fullUrl, previewUrl, imageId);
        logger.info("images:{}", tieImages.stream().map(e -> e.getImageId()).collect(Collectors.toList()));
        // Matches by numeric value, since getImageId returns a Long. If several images share the
        // id, only the first one gets the paths.
        List<ConversionAlgoInfo> collect = tieImages.stream().filter(timage -> Long.valueOf(imageId).equals(timage.getImageId())).collect(Collectors.toList());

        if (!collect.isEmpty()) {
            collect.get(0).setImagePath(fullUrl);
            collect.get(0).setPreviewPath(previewUrl);
            logger.info("设置图片地址成功。");
        } else {
            logger.info("未找到图片地址。imageId:{}", imageId);
        }
    }

    public static String getPicFromAlgoForCosmicTempUrl(String imageId) throws Exception {

        List<OcrParam> params = new ArrayList<>(2);
        params.add(new OcrParam("fileId", imageId));

        byte[] bytes = OcrHttpClientUtils.httpGetImageUrl("/vrsp/file/download", params);

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            String fullFileName = String.format("%s.%s", imageId, "png");
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The picture cached here also expires after 86400 seconds, which is 24 hours.
            String fullUrl = tfc.saveAsUrl(fullFileName, inputStream, 86400);
            return getAccountUrl(fullUrl);
        }
    }

    public static void batchSaveImages(List<ConversionAlgoInfo> tieImages, String taskId, String sourceType) {
        saveToImageDB(tieImages, taskId, sourceType);
    }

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
        // Nothing is saved for an empty image list.
        if (!imagesList.isEmpty()) {
            SaveServiceHelper.save(imagesList.toArray(new DynamicObject[0]));
        }
    }

    public static void deleteZipAndTempFile(List<String> filePathList) throws Exception {
        Map<String, List<String>> paramMap = new HashMap<>(10);
        paramMap.put("fileIdList", filePathList);
        StringEntity paramStr = new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
        logger.info("开始请求清理算法调度压缩文件和临时文件");

        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/file/deleteTempFiles", paramStr);
        logger.info("结束清理。");
        AlgoResultForDeleteZipTempFileVO result = JSON.parseObject(resultQuery, AlgoResultForDeleteZipTempFileVO.class);
        // A cleanup failure is only logged, so callers continue even if the remote files remain.
        if (0 == result.getErrorCode()) {
            logger.info("清理压缩文件与临时文件正常...");
        } else {
            logger.error("清理文件异常");
        }
    }

    public static TdaCancelTaskResultVO cancelTask(String taskId, LicenseCountServiceNameEnum licenseCountEnum, SourceTypeEnum sourceTypeEnum) {
        TdaCancelTaskResultVO resultVO = doCancelTask(taskId);
        // A null result counts as a failed cancel.
        if (resultVO == null) {
            throw new KDBizException(ResManager.loadKDString("取消任务失败。", "CommonUtil02_1020", "ai-cvp-common", new Object[0]));
        }

        // Known failure codes 30007 to 30009 get specific messages. Any other code falls to the
        // generic message, and every failed cancel throws.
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
        ensureCallPages(resultVO, taskId, licenseCountEnum, sourceTypeEnum);
        return resultVO;
    }

    private static void ensureCallPages(TdaCancelTaskResultVO resultVO, String taskId, LicenseCountServiceNameEnum licenseCountEnum, SourceTypeEnum sourceTypeEnum) {
        boolean result = resultVO.getCancelResult();
        int usedCount = resultVO.getUsedNum();
        // License usage is settled only for a successful cancel with a positive used count. The
        // settle result is only logged, and a false result does not fail the cancel.
        if (result && usedCount > 0) {
            boolean ensureResult = LicenseUtils.ensurePracticalCallNumByTaskIdAndPageNum(taskId, "AI_CVP_DIF", usedCount, licenseCountEnum.getName(), sourceTypeEnum);
            logger.info("取消任务成功,任务id:{},核销结果：{}", taskId, ensureResult);
        }
    }

    /**
     * 取消任务
     */
    public static TdaCancelTaskResultVO doCancelTask(String taskId) {
        // The trace id and current user come from the current RequestContext, so this must run
        // where one is set.
        String traceId = RequestContext.get().getTraceId();
        long currUserId = RequestContext.get().getCurrUserId();
        return doCancelTask(taskId, traceId, currUserId);
    }
}
