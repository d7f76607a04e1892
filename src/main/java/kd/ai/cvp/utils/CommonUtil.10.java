package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsFileInfoVO;
import kd.ai.cvp.entity.classifier.ClsPreviewVO;
import kd.ai.cvp.entity.classifier.ClsRecoginzeData;
import kd.ai.cvp.entity.classifier.ClsTaskDataVO;
import kd.ai.cvp.entity.classifier.ClsTaskResultVO;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

public class CommonUtil {

    private final static Log logger = LogFactory.getLog(CommonUtil.class);



    /**
     * Strict variant: per-file problems are collected and thrown together as one exception after
     * the loop. Ids are returned only when every file passes. Records saved for earlier files stay
     * saved when a later file fails.
     */
    public static List<String> validFileUrlExistByAttachService(List<String> urls) {
        StringBuilder fileResult = new StringBuilder();
        FileService attService = FileServiceFactory.getAttachmentFileService();
        if(urls == null || urls.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查是否传输需要分类识别的文件。","CommonUtil_200","ai-cvp-common"));
        }
        // The count limit is checked before any file is touched, so 51 URLs are rejected outright.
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
                // Backslashes become '/' so the name after the last separator is found on
                // Windows-style paths.
                if(realPath.contains("\\")){
                    realPath = realPath.replace("\\","/");
                }
                fileType = realPath.substring(realPath.lastIndexOf('.') + 1);
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
            }
            // A path with an empty type is skipped with no message, so it is neither reported nor
            // returned.
            if(StringUtils.isEmpty(fileType) || StringUtils.isEmpty(realPath)){
                continue;
            }
            ClsPreviewVO clsPreviewVO = new ClsPreviewVO();
            clsPreviewVO.setUrl(url);
            clsPreviewVO.setFileSize(String.valueOf(fileSize));
            clsPreviewVO.setFileType(fileType);
            clsPreviewVO.setFileName(fileName);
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
        FileService attService = FileServiceFactory.getAttachmentFileService();
        if (urls == null || urls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("必要参数为空，请检查是否传输需要分类识别的文件。", "CommonUtil_200", "ai-cvp-common"));
        }
        if (urls.size() > 50) {
            throw new KDBizException(ResManager.loadKDString(String.format("待分类识别文件数量超过%d个，请减少到%d后再试。", 50, 50), "CommonUtil_201", "ai-cvp-common"));
        }
        // Every URL ends up as exactly one id in one of these two lists. Only an empty or
        // oversized list throws.
        List<String> validFileIds = new ArrayList<>();
        List<String> invalidFileIds = new ArrayList<>();
        for (String url : urls) {
            String realPath = null;
            try {
                realPath = attService.getFileServiceExt().getRealPath(url);
            } catch (Exception e) {
                logger.warn("获取文件真实路径失败，url：{}", url, e);
            }
            logger.info("文件原路径：{}，真实路径：{}", url, realPath);
            boolean exists = false;
            try {
                // An empty real path counts as missing without asking the file service.
                exists = StringUtils.isNotEmpty(realPath) && attService.exists(realPath);
            } catch (Exception e) {
                logger.warn("校验文件是否存在异常，url：{}", url, e);
            }
            if (!exists) {
                // 文件不存在：视作不支持类型，生成无效记录
                String guessName = extractFileNameFromUrl(url);
                String guessType = extractFileTypeFromUrl(url);
                // Saving the invalid record is outside any try, so a failure here ends the whole
                // batch.
                long invalidPk = saveInvalidClsFileForPkId(guessName, guessType, url, "0");
                invalidFileIds.add(String.valueOf(invalidPk));
                continue;
            }

            // If the size cannot be read it stays 0 and the file is still processed.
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
                // A path without a dot yields an empty type and so an invalid record. "/x/readme"
                // gives type "" and name "readme".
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
                clsFileInfoVO = validAndSaveFile(clsPreviewVO, false);
            } catch (Exception e) {
                logger.warn("文件校验异常，url：{}", url, e);
                long invalidPk = saveInvalidClsFileForPkId(fileName, fileType, url, String.valueOf(fileSize));
                invalidFileIds.add(String.valueOf(invalidPk));
                continue;
            }
            // A null result, an error message or a missing id all count as failure, so
            // validFileIds holds only ids of saved records.
            if (clsFileInfoVO == null || StringUtils.isNotEmpty(clsFileInfoVO.getErrMsg()) || StringUtils.isEmpty(clsFileInfoVO.getFileId())) {
                // 文件级错误或分类文件保存失败：视作不支持类型，生成无效记录
                long invalidPk = saveInvalidClsFileForPkId(fileName, fileType, url, String.valueOf(fileSize));
                invalidFileIds.add(String.valueOf(invalidPk));
                continue;
            }
            validFileIds.add(clsFileInfoVO.getFileId());
        }

        // Callers read the two lists under exactly these keys.
        Map<String, Object> result = new java.util.HashMap<>(2);
        result.put("validFileIds", validFileIds);
        result.put("invalidFileIds", invalidFileIds);
        return result;
    }

    /**
     * 生成无效文件记录，返回PkId。用于在cvp_cls_file中记录不支持类型的文件。
     */
    public static long saveInvalidClsFileForPkId(String fileName, String fileType, String url, String fileSize) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cvp_cls_file");
        // The bill number comes from the entity's code rule, worked out on the new object before
        // it is saved.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(obj.getDataEntityType().getName(), obj, null);
        obj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, obj));
        obj.set("billstatus", "A");
        // The primary key is assigned here, before the save.
        obj.set("id", DB.genLongId("cvp_cls_file"));
        obj.set("creator", RequestContext.get().getCurrUserId());
        // Empty inputs fall back to "unknown", "" and "0", so these fields always get a value.
        obj.set("filename", StringUtils.isEmpty(fileName) ? "unknown" : fileName);
        obj.set("fileurl", StringUtils.isEmpty(url) ? "" : url);
        obj.set("originalurl", StringUtils.isEmpty(url) ? "" : url);
        obj.set("previewurl", "");
        obj.set("filetype", StringUtils.isEmpty(fileType) ? "" : fileType);
        obj.set("filesize", StringUtils.isEmpty(fileSize) ? "0" : fileSize);
        // An invalid record has no pages and no preview.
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
        String fileName = extractFileNameFromUrl(url);
        int dotIdx = fileName.lastIndexOf('.');
        // A missing or trailing dot gives an empty type, so "unknown" yields "".
        if (dotIdx < 0 || dotIdx == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dotIdx + 1);
    }

    /**
     * Problems inside the try never escape. The result comes back with errMsg set, or with fileId
     * set once the record is saved. isTest selects the test limits; false switches to the _BILL
     * limits.
     */
    public static ClsFileInfoVO validAndSaveFile(ClsPreviewVO fileVO, boolean isTest) {
        String url = fileVO.getUrl();
        String fileSize = fileVO.getFileSize();
        String fileType = fileVO.getFileType();
        String fileKey = fileVO.getFileKey();
        String fileName = fileVO.getFileName();
        int maxFileSize = ClsCommon.ViewParam.CLS_FILE_MAX_SIZE;
        int maxFilePage = ClsCommon.ViewParam.CLS_FILE_MAX_PAGENUM;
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
            // fileSize must parse as an int. A non-numeric value, or one above Integer.MAX_VALUE,
            // throws here and ends in the catch below, which reports the exception text as the
            // error.
            if(Integer.parseInt(fileSize) > maxFileSize){
                // The limit is shown in whole megabytes, so a limit of 10485760 bytes reads as 10.
                fileResult.setErrMsg(ResManager.loadKDString(String.format("文件[%s]超过测试任务可支持的大小，请上传小于%dM的文件进行测试。",fileName, maxFileSize/(1024*1024) ) ,"CommonUtil_110", "ai-cvp-common"));
                return fileResult;
            }
            if(!"doc,docx,pdf,jpg,jpeg,bmp,png,xls,xlsx".contains(fileType.toLowerCase())){
                fileResult.setErrMsg(ResManager.loadKDString(String.format("文件[%s]仅支持doc,docx,pdf,jpg,jpeg,bmp,png,xls,xlsx格式的文件进行分类识别。", fileName),"CommonUtil_111", "ai-cvp-common"));
                return fileResult;
            }
            // When no name was given, it falls back to the last path segment of realPath.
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
            // The file is copied to a temporary file only after the checks above pass. The page
            // limit is enforced nowhere in this method and is only passed on to fileValid.
            String tempFileUrl = CvpFileServiceUtils.attFile2TempFile(realPath);
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(tempFileUrl, fileName, null, "doc,docx,pdf,jpg,jpeg,bmp,png,xls,xlsx",maxFileSize,maxFilePage);
            pageNum = algoPageNumAndFileIdVO.getPageNum();
            // The preview URL is built before saving so the stored record carries it.
            fileResult.setPreviewUrl(getPreviewUrl(realPath));
            long pkId = saveClsFileForPkId(fileVO,realPath,fileResult.getPreviewUrl(),pageNum);
            fileResult.setFileId(String.valueOf(pkId));
        }catch (Exception e){
            logger.error("校验异常,将返回异常。",e);
            String message = e.getMessage();
            // The exception text becomes the error shown to the caller. The generic message is
            // used only when the exception has none.
            fileResult.setErrMsg(StringUtils.isNotEmpty(message) ? message : ResManager.loadKDString("校验异常，请重新上传。", "CommonUtil_114", "ai-cvp-common"));
        }
        return fileResult;
    }

    private static String getPreviewUrl(String realPath) {
        String previewUrl = "";
        // Expects a '.' after the last '/', or substring throws. For "/a/b/report.docx" the name
        // is "report" and the suffix is "docx".
        String fileName = realPath.substring(realPath.lastIndexOf("/") + 1,realPath.lastIndexOf("."));
        String suffix = realPath.substring(realPath.lastIndexOf(".") + 1);
        if(StringUtils.isNotEmpty(suffix)){
            suffix = suffix.toLowerCase();
            if("doc,docx".contains(suffix)){
                // Word文档先转为PDF再生成预览地址
                try (ByteArrayOutputStream out = convertDoc2PdfByAttachPath(realPath);
                     ByteArrayInputStream inputStream = new ByteArrayInputStream(out.toByteArray())) {
                    FileService attService = FileServiceFactory.getAttachmentFileService();
                    // The converted PDF is stored as a new attachment, named after the original
                    // without its extension. The preview points at that copy, not at realPath.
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
        ClsTaskResultVO clsVO = new ClsTaskResultVO();
        List<ClsFileInfo> clsFileInfos = new ArrayList<>(16);
        List<ClsRecoginzeData> clsRecDatas = new ArrayList<>(16);
        DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");
        //是否支持拆分混合
        boolean supportMix = history.getBoolean("supportmix");
        if(entryentity != null && !entryentity.isEmpty()){
            // Entries are ordered by ascending seq, so file infos and recognition data follow seq
            // rather than collection order.
            List<DynamicObject> entryList = entryentity.stream().sorted(
                    (o1, o2) -> {
                        if(o1.getInt("seq")  > o2.getInt("seq")){
                            return 1;
                        }
                        return -1;
                    }
            ).collect(Collectors.toList());
            // Ids come from the unsorted collection. They only feed the lookup map, so their order
            // does not matter.
            List<Long> clsfileIds = entryentity.stream().map(item->item.getLong("clsfileid")).collect(Collectors.toList());
            // One batch lookup for all files instead of one query per entry.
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
            // A history with no entries is reported as a query failure rather than returned as
            // empty data.
            throw new KDBizException(ResManager.loadKDString("查询异常。","ClassifierOperateBillPlugin_01","ai-cvp-plugin"));
        }
    }

}
