/*
 * Reads, checks for and writes files in one of three stores chosen by StorageTypeEnum: the
 * temporary file cache, the attachment file service and the image file service. getFileIn and
 * fileExist resolve an existing path in the chosen store, and saveFile sends bytes to a private
 * saver for that store, which returns the path or URL of the stored file. Temporary saves become
 * URLs that carry the session's CSRF ticket. attFile2Temp and attFile2TempFile chain getFileIn
 * into saveFile to copy an attachment into the temporary cache under a random name. Saving reads
 * tenant, account and session from RequestContext, so it needs an active request.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.IOUtils;

public abstract class CvpFileServiceUtils {

    private static Log logger = LogFactory.getLog(CvpFileServiceUtils.class);

    /**
     * Passed as the timeout argument to saveAsUrl for every temporary save.
     */
    private static final int timeout = 86400;

    /**
     * The raw stream from getFileIn goes straight to OcrControlUtils.getZipImageInputStream with
     * true, and the caller receives whatever that returns.
     */
    public static InputStream getImageFileZipIn(StorageTypeEnum storageType, String path) throws IOException {
        InputStream in = getFileIn(storageType, path);
        return OcrControlUtils.getZipImageInputStream(in, true);
    }

    /**
     * A null storage type is rejected before a blank path. The caller owns the returned stream and
     * must close it, as attFile2Temp does with try-with-resources.
     */
    public static InputStream getFileIn(StorageTypeEnum storageType, String path){
        InputStream in;
        logger.info("开始获取文件流，path:{}", path);
        if(Objects.isNull(storageType)){
            throw new KDBizException(ResManager.loadKDString("存储方式为空", "CvpFileServiceUtils_5","ai-cvp-common",new Object[0]));
        }
        if(StringUtils.isBlank(path)){
            throw new KDBizException(ResManager.loadKDString("文件路径为空", "CvpFileServiceUtils_6", "ai-cvp-common", new Object[0]));
        }
        // The same path string is looked up in a different store for each case, and the default
        // case covers any enum value other than these three.
        switch (storageType){
            case TMP:
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
                break;
            case ATTACHMENT:
                in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
                break;
            case IMAGE:
                in = FileServiceFactory.getImageFileService().getInputStream(path);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("被识别文件非苍穹文件服务存储，无法获取到文件资源", "CvpFileServiceUtils_7", "ai-cvp-common", new Object[0]));
        }
        return in;
    }

    /**
     * Unlike getFileIn, a blank path returns false instead of throwing, though a null storage type
     * still throws.
     */
    public static boolean fileExist(StorageTypeEnum storageType, String path){
        if(Objects.isNull(storageType)){
            throw new KDBizException(ResManager.loadKDString("存储方式为空", "CvpFileServiceUtils_5","ai-cvp-common",new Object[0]));
        }
        if (StringUtils.isBlank(path)) {
            return false;
        }
        boolean existFlag = false;
        switch (storageType) {
            case TMP:
                existFlag = CacheFactory.getCommonCacheFactory().getTempFileCache().exists(path);
                break;
            case ATTACHMENT:
                existFlag = FileServiceFactory.getAttachmentFileService().exists(path);
                break;
            case IMAGE:
                existFlag = FileServiceFactory.getImageFileService().exists(path);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("被识别文件非苍穹文件服务存储，无法获取到文件资源", "CvpFileServiceUtils_7", "ai-cvp-common", new Object[0]));
        }
        return existFlag;
    }

    /**
     * storageType must not be null. The result is a URL for TMP and the upload result for the
     * other two stores, and the elapsed milliseconds are logged.
     */
    public static String saveFile(StorageTypeEnum storageType, String fileName, byte[] fileBytes){
        long startTime = System.currentTimeMillis();
        logger.info("saveFile begin");
        String path;
        switch (storageType){
            case TMP:
                path = saveTmpFile(fileName, fileBytes);
                break;
            case ATTACHMENT:
                path = saveAttachmentFile(fileName, fileBytes);
                break;
            case IMAGE:
                path = saveImageFile(fileName, fileBytes);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("被识别文件非苍穹文件服务存储，无法获取到文件资源", "CvpFileServiceUtils_7", "ai-cvp-common", new Object[0]));
        }
        logger.info("耗时：{}",System.currentTimeMillis()-startTime);
        return path;
    }

    /**
     * The URL from saveAsUrl gains a kd_cs_ticket parameter holding the current session's CSRF
     * token, joined with '&', and is then passed through CommonUtil.getAccountUrl.
     */
    private static String saveTmpFile(String fileName, byte[] fileByte){
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fullUrl = tempFileCache.saveAsUrl(fileName, fileByte, timeout);
        // A blank URL, or one that already contains the ticket, skips the append but still goes
        // through getAccountUrl.
        if (StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return CommonUtil.getAccountUrl(fullUrl);
    }

    private static String saveAttachmentFile(String fileName, byte[] fileByte){
        // A fresh id is generated on every call and passed to the path builder along with tenant,
        // account, app "cvp", entity "cvp_classifier" and the file name.
        long attpk = DB.genLongId("cvp_classifier");
        String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(),
                RequestContext.get().getAccountId(), "cvp", "cvp_classifier", attpk, fileName);
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // Callers get the value returned by upload, not the path built above.
        FileItem item = new FileItem(fileName, path, new ByteArrayInputStream(fileByte));
        return attachmentFileService.upload(item);
    }

    /**
     * No generated id is used here, so the path depends only on tenant, account, "cvp_cls_info"
     * and the file name.
     */
    private static String saveImageFile(String fileName, byte[] fileByte){
        String path = FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId(),
                RequestContext.get().getAccountId(), "cvp_cls_info", fileName);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        FileItem item = new FileItem(fileName, path, new ByteArrayInputStream(fileByte));
        return imageFileService.upload(item);
    }

    /**
     * 从附件服务获取的文件存储到临时表中
     * @param path 附件地址
     * @return 文件路径
     */
    public static String attFile2Temp(String path) {
        // The whole attachment is read into memory, and any IOException while reading or closing
        // is rethrown as a KDBizException carrying its message.
        try (InputStream fileIn = getFileIn(StorageTypeEnum.ATTACHMENT, path)) {
            byte[] fileBytes = IOUtils.toByteArray(fileIn);
            //2.临时存储获取文件索引地址
            String fileName = String.format("%s.png", UUID.randomUUID().toString().replaceAll("-", ""));
            return saveFile(StorageTypeEnum.TMP, fileName, fileBytes);
        } catch (IOException e) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("测试服务-转临时存储异常：%s", "CvpFileServiceUtils_8", "ai-cvp-common", new Object[0]), e.getMessage()));
        }
    }



    /**
     * 从附件服务获取的文件存储到临时表中
     *
     * @param path 附件地址
     * @return 文件路径
     */
    public static String attFile2TempFile(String path) {
        // Uses isEmpty, so a whitespace-only path passes here and is then rejected as blank by
        // getFileIn.
        if (StringUtils.isEmpty(path)) {
            throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("文件不存在，请联系管理员处理。", "CvpFileServiceUtils_4", "ai-cvp-common", new Object[0])), new Object[0]);
        }
        // Takes the text after the last dot: "a/b/report.pdf" gives "pdf", while "a/b/report" has
        // no dot, so lastIndexOf returns -1 and the whole path "a/b/report" becomes the extension.
        String filetype = path.substring(path.lastIndexOf('.') + 1);
        try (InputStream fileIn = getFileIn(StorageTypeEnum.ATTACHMENT, path)) {
            byte[] fileBytes = IOUtils.toByteArray(fileIn);
            //2.临时存储获取文件索引地址
            String fileName = String.format("%s.%s", UUID.randomUUID().toString().replaceAll("-", ""), filetype);
            String tempFileUrl = saveFile(StorageTypeEnum.TMP, fileName, fileBytes);
            // The URL returned by saveFile for TMP goes through getAccountUrl once more here.
            return CommonUtil.getAccountUrl(tempFileUrl);
        } catch (IOException e) {
            // Read failures are reported with error code 40000, unlike the 31001 used for an empty
            // path.
            throw new KDBizException(new ErrorCode("40000",
                    String.format(ResManager.loadKDString("测试服务-转临时存储异常：%s", "CvpFileServiceUtils_8", "ai-cvp-common", new Object[0]), e.getMessage())), new Object[0]);
        }
    }

}
