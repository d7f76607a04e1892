/*
 * Runs the trial-version complex document extraction for a batch of documents, one at a time. For
 * each location key it resolves the file's suffix, name and path through getFileInfo, then picks a
 * Word, PDF or Excel extractor by suffix and calls init, parseText and updateTask in that order,
 * closing the extractor afterwards. A failure on one entry is caught and written to that entry's
 * history record by updateFailTask, and the loop moves on to the next entry. urls and taskIds are
 * expected to share the same keys.
 */
package kd.ai.cvp.core.ie;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.cvp.common.Enum.CosmicFileTypeEnum;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 体验版复杂文档提取
 */
public class SimpleComplexExtractRunner implements Runnable {

    private static final Log logger = LogFactory.getLog(SimpleComplexExtractRunner.class);

    /**
     * Document locations keyed by site; each value is the url handed to getFileInfo and to the
     * extractor.
     */
    private Map<String, String> urls;

    /**
     * Task ids keyed by the same sites as urls; a site missing here makes unboxing throw, which is
     * caught as a failure while taskId is still 0.
     */
    private Map<String, Long> taskIds;

    /**
     * Decides how getFileInfo reads a url: as an attachment path or as a temp-file cache key.
     */
    private CosmicFileTypeEnum fileType;

    public SimpleComplexExtractRunner(Map<String, String> urls, Map<String, Long> taskIds, CosmicFileTypeEnum fileType) {
        this.urls = urls;
        this.taskIds = taskIds;
        this.fileType = fileType;
    }



    @Override
    public void run() {
        logger.info("开始进行体验版复杂文档提取");
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            // 循环不同位置的文档开始处理
            String site = entry.getKey();
            String fileName = "";
            String url = "";
            long taskId = 0L;
            String suffix = "";
            String realPath = "";
            try {
                // Same value as entry.getValue(); it is assigned inside try so the catch block can
                // log the url.
                url = urls.get(site);
                taskId = taskIds.get(site);
                Map<String, String> fileInfoMap = getFileInfo(url);
                // For any fileType other than attachment or temp the map comes back empty, so
                // suffix stays "" and the next check throws.
                if(!fileInfoMap.isEmpty()){
                    suffix = fileInfoMap.get("suffix");
                    fileName = fileInfoMap.get("fileName");
                    realPath = fileInfoMap.get("realPath");
                }
                if(StringUtils.isEmpty(suffix)){
                    throw new KDBizException(ResManager.loadKDString("未知文件类型,不进行提取","SimpleComplexExtractRunner_0","ai-cvp-common",new Object[0]));
                }

                if(StringUtils.isEmpty(fileName)){
                    logger.warn("文件名称为空：{},realPath:{}",url,realPath);
                }

                // Declared outside the inner try so the finally block can close it even when init
                // or parsing fails; it stays null if the switch rejects the suffix.
                SimpleAbstractExtract extract = null;
                try{
                    switch (suffix){
                        case "doc":
                        case "docx":
                            extract = new WordSimpleExtract();
                            break;
                        case "pdf":
                            extract = new PdfSimpleExtract();
                            break;
                        case "xls":
                        case "xlsx":
                            extract = new ExcelSimpleExtract();
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("未知文件格式，不进行提取。","SimpleComplexExtractRunner_1","ai-cvp-common",new Object[0]));
                    }
                    // init must run before parseText, and updateTask stores the parsed text on the
                    // task identified by taskId.
                    extract.init(taskId,url,fileName,suffix,fileType);
                    String extractResult = extract.parseText();
                    extract.updateTask(extractResult);
                }finally {
                    if(extract != null){
                        extract.close();
                    }
                }

            } catch (Throwable e) {
                logger.error("执行失败,taskId:{},url:{},realPath:{}",taskId,url,realPath,e);
                // The message can be null; updateFailTask then substitutes a localized default
                // text.
                String message = e.getMessage();
                updateFailTask(taskId,fileName,message);
            }

        }
    }

    /**
     * 获取文件的名称、后缀和地址
     */
    private Map<String, String> getFileInfo(String url) {
        Map<String, String> map = new HashMap<>(16);
        // 附件类型
        if (fileType == CosmicFileTypeEnum.TYPE_ATTACHEMENT) {
            FileService attService = FileServiceFactory.getAttachmentFileService();
            String realPath = attService.getFileServiceExt().getRealPath(url);
            // 文件名称
            String fileName = "";
            // 文件类型
            String suffix = "";
            if (StringUtils.isNotEmpty(realPath)) {
                // The suffix is the text after the last '.', for example "a/b/report.PDF" gives
                // "pdf". With no '.', the whole path becomes the suffix and later hits the
                // unknown-format branch.
                suffix = realPath.substring(realPath.lastIndexOf('.') + 1).toLowerCase();
                // A path without '/' leaves fileName empty, which run only logs as a warning.
                if (realPath.contains("/")) {
                    fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                }
            }
            map.put("fileName", fileName);
            map.put("suffix", suffix);
            map.put("realPath",realPath);
        } else if (fileType == CosmicFileTypeEnum.TYPE_TEMP) {
            // 临时文件类型，按文件内容识别类型
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

            String type = null;
            // The whole stream is copied into memory so its bytes can be inspected for the file
            // type.
            try(InputStream inputStream = tempFileCache.getInputStream(url)){
                byte[] bytes = StreamHandleUtils.copyStream(inputStream);
                type = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                logger.info("文件类型结果：{}",type);
            } catch (IOException e) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件不存在，请联系管理员。","SimpleComplexExtractRunner_2","ai-cvp-common",new Object[0])), new Object[0]);
            }

            // StringUtils.isEmpty already covers null here, so the first test only short-circuits.
            if(type==null||StringUtils.isEmpty(type)){
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件类型获取失败，请联系管理员处理。","SimpleComplexExtractRunner_3","ai-cvp-common",new Object[0])), new Object[0]);
            }
            String fileName=UUID.randomUUID().toString().replace("-","").concat(".").concat(type);

            map.put("fileName",fileName);
            map.put("suffix",type);
            map.put("realPath",url);
        }
        return map;
    }

    private void updateFailTask(long taskId,String fileName,String errorMsg){
        // A taskId of 0 means the failure happened before a task id was read, so there is no
        // record to mark.
        if(taskId == 0L){
            logger.error("任务为空，不更新。");
            return;
        }
        QFilter idFilter = new QFilter("id","=",taskId);

        // Only the fields that are written below are loaded; if no record matches the id, nothing
        // is saved.
        DynamicObject simpleCtieObj = BusinessDataServiceHelper.loadSingle("cvp_simple_ctie_history","id,docname,extractstatus,doccontent,progress",new QFilter[]{idFilter});
        if(simpleCtieObj != null){
            simpleCtieObj.set("docname",fileName);
            simpleCtieObj.set("extractstatus","error");
            simpleCtieObj.set("doccontent","");
            // An empty message falls back to the localized default; a longer one keeps its first
            // 500 characters, so an 800-character message is stored as its first 500.
            simpleCtieObj.set("progress",StringUtils.isEmpty(errorMsg) ? ResManager.loadKDString("提取异常,请联系管理员检查文件。","SimpleComplexExtractRunner_4","ai-cvp-common",new Object[0]) : errorMsg.length() > 500 ? errorMsg.substring(0,500) : errorMsg);
            SaveServiceHelper.update(new DynamicObject[]{simpleCtieObj});
        }

    }
}
