/*
 * Creates a document classification task for a combined recognizer and starts its work in the
 * background. createClsTask parses the comma-separated file ids, loads and validates the
 * recognizer, files, page counts and templates, and picks an extraction type for LLM recognizers.
 * save2ClsHistory then persists a history record with one entry per file. Only after that does
 * startTask build the target list and route it to the keyword service or to
 * asyncStartExtractByTemplate, which reloads the history by task id, submits one pool job per file
 * and saves entry progress in its finally block.
 */
package kd.ai.cvp.core.cls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.ClsType;
import kd.ai.cvp.entity.classifier.ClsExtractTypeEnum;
import kd.ai.cvp.entity.classifier.ClsFileTaskStatusEnum;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.entity.classifier.ClsTaskSourceEnum;
import kd.ai.cvp.entity.classifier.ClsTypeEnum;
import kd.ai.cvp.task.cls.ClsComplexExtractService;
import kd.ai.cvp.task.cls.ClsKeyWordsStartService;
import kd.ai.cvp.task.cls.ClsTemplateService;
import kd.ai.cvp.task.cls.ExtractService;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;

public class ClassifierTaskService {
    private static Log logger = LogFactory.getLog(ClassifierTaskService.class);
    /**
     * Prefix for the resource keys passed to ResManager.loadKDString together with SYSTEM_TYPE.
     */
    private static final String RESOURCE_PREFIX = "ClassifierService_";
    private static final String SYSTEM_TYPE = "ai-cvp-plugin";

    /**
     * 文件分类识别任务
     *
     */
    public static String createClsTask(String clsId, String fileIds, String callFrom, boolean isTest) {
        // Passes null for the unsupported ids, so every listed file goes through validation and
        // classification.
        return createClsTask(clsId, fileIds, null, callFrom, isTest);
    }

    /**
     * 文件分类识别任务（支持透传不支持文件）
     *
     * @param clsId 组合识别器id
     * @param fileIds 支持的文件id列表
     * @param invalidFileIds 不支持的文件id列表（原样透传，不参与分类）
     */
    public static String createClsTask(String clsId, String fileIds, String invalidFileIds, String callFrom, boolean isTest) {
        // Test runs use the stricter page limit, and calls made from a bill use the larger one.
        int maxFilePage = ClsCommon.ViewParam.CLS_FILE_MAX_PAGENUM;
        if (!isTest) {//单据中进行分类识别页数放开
            maxFilePage = ClsCommon.ViewParam.CLS_FILE_MAX_PAGENUM_BILL;
        }
        // 前置条件校验
        // 获取识别器信息
        long classifierId = Long.parseLong(clsId);
        DynamicObject clsInfo = BusinessDataServiceHelper.loadSingle(classifierId, "cvp_cls_info");
        if (clsInfo == null) {
            logger.error("组合识别器不存在。");
            throw new KDBizException(ResManager.loadKDString("组合识别器不存在，请核实后再试。", RESOURCE_PREFIX + "ClassifierTaskService_0", SYSTEM_TYPE));
        }

        // 获取待分类的文件信息
        if (fileIds != null && fileIds.contains("，")) {
            fileIds = fileIds.replace("，", ",");
        }
        List<Long> fileIdLongs = new ArrayList<>();
        if (StringUtils.isNotEmpty(fileIds)) {
            // Empty segments are dropped, so "1,,2," yields [1, 2], but any non-numeric segment
            // makes parseLong throw.
            fileIdLongs = Arrays.stream(fileIds.split(",")).filter(s -> !s.isEmpty()).map(Long::parseLong)
                    .collect(Collectors.toList());
        }

        if (invalidFileIds != null && invalidFileIds.contains("，")) {
            invalidFileIds = invalidFileIds.replace("，", ",");
        }
        List<Long> invalidFileIdLongs = new ArrayList<>();
        if (StringUtils.isNotEmpty(invalidFileIds)) {
            invalidFileIdLongs = Arrays.stream(invalidFileIds.split(",")).filter(s -> !s.isEmpty()).map(Long::parseLong)
                    .collect(Collectors.toList());
        }

        // At least one of the two lists must be non-empty. A call with only unsupported files is
        // accepted and produces a task with no background work.
        if (fileIdLongs.isEmpty() && invalidFileIdLongs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("待分类识别的文件不存在，请核实后再试。", RESOURCE_PREFIX + "ClassifierTaskService_1", SYSTEM_TYPE));
        }

        DynamicObject[] fileInfos = new DynamicObject[0];
        if (!fileIdLongs.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", fileIdLongs);
            fileInfos = BusinessDataServiceHelper.load("cvp_cls_file",
                    "id,filename,fileurl,fpreviewurl,filetype,filesize,pagenum", new QFilter[]{qFilter});
            if (fileInfos == null) {
                fileInfos = new DynamicObject[0];
            }
            // Any requested id without a stored record makes the counts differ, and the whole call
            // is rejected before anything is saved.
            if (fileInfos.length != fileIdLongs.size()) {
                throw new KDBizException(ResManager.loadKDString("待分类识别文件有部分未记录到系统中，请核实后再试。", RESOURCE_PREFIX + "ClassifierTaskService_2", SYSTEM_TYPE));
            }
        }

        DynamicObject[] invalidFileInfos = new DynamicObject[0];
        if (!invalidFileIdLongs.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", invalidFileIdLongs);
            // Unlike supported files, no count check is made here, so unsupported ids without a
            // record simply get no history entry.
            invalidFileInfos = BusinessDataServiceHelper.load("cvp_cls_file",
                    "id,filename,fileurl,fpreviewurl,filetype,filesize,pagenum", new QFilter[]{qFilter});
            if (invalidFileInfos == null) {
                invalidFileInfos = new DynamicObject[0];
            }
        }


        // 校验文件页数和类型
        for (DynamicObject f : fileInfos) {
            String fileType = f.getString("filetype");
            // Excel files skip the page checks. The same xls/xlsx test appears in save2ClsHistory
            // and startTask, and all three must agree on which files bypass classification.
            if (fileType != null && ("xls".equalsIgnoreCase(fileType) || "xlsx".equalsIgnoreCase(fileType))) {
                // Excel文件跳过页数校验
                continue;
            }
            int pageNum = f.getInt("pagenum");
            // A missing or non-positive page count is treated as a failed page count rather than
            // as a one-page file.
            if (pageNum < 1) {
                throw new KDBizException(ResManager.loadKDString("文件页码数获取异常，请联系管理员处理。", RESOURCE_PREFIX + "ClassifierTaskService_3", SYSTEM_TYPE));
            }
            // With a limit of N, a file of N pages passes and a file of N+1 pages is rejected,
            // which aborts the whole task.
            if (pageNum > maxFilePage) {
                throw new KDBizException(ResManager.loadKDString(String.format("文件[%s]超过%d页，暂不支持测试，请核实后再试。", f.getString("filename"), maxFilePage), RESOURCE_PREFIX + "22", SYSTEM_TYPE));
            }
        }


        // 校验模板信息
        String classifierMethod = clsInfo.getString("classifier_method");
        // Templates are required for every classifier method, not only for LLM recognizers.
        DynamicObjectCollection templateCol = clsInfo.getDynamicObjectCollection("template_infos");
        if (templateCol == null || templateCol.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("模板为空请核实后再试。", RESOURCE_PREFIX + "ClassifierTaskService_5", SYSTEM_TYPE));
        }

        // The extraction type stays empty for non-LLM methods such as keywords, and also for an
        // LLM recognizer whose LLM type matches neither branch.
        String extractType = "";
        if (ClsTypeEnum.LLM.getType().equals(classifierMethod)) {
            // 大模型类型，需要识别模板的类型
            String clsLlmType = clsInfo.getString("classifier_llmtype");
            if (Objects.equals(clsLlmType, "text_model")) {
                // 文本大模型：默认取识别器中配置的提取控件
                extractType = ClsExtractTypeEnum.COMMON_EXTRACT.getExtractType();
                String textExtractModel = clsInfo.getString("text_extract_model");
                // Only the two file-extract models switch to whole-file pre-extraction. Any other
                // value, including an empty one, keeps the common extract.
                if (Objects.equals(textExtractModel, "kingdee_fileextract_v1")
                        || Objects.equals(textExtractModel, "kingdee_fileextract_v2")) {
                    // 选择文件解析模型时为文件整体提取
                    extractType = ClsExtractTypeEnum.TEXT_LLM_PRE_EXTRACT.getExtractType();
                }
            } else if (Objects.equals(clsLlmType, "multimodal_model")) {
                extractType = ClsExtractTypeEnum.MULTIMODAL_LLM_PRE_EXTRACT.getExtractType();
            }

        }
        // 插入分类记录 （提取类型、文件明细）
        String taskId = save2ClsHistory(clsInfo, classifierMethod, extractType, fileInfos, invalidFileInfos, isTest);

        // Usage is recorded only outside tests. Inside this branch isTest is false, so the label
        // is always "classifier_false".
        if (!isTest) {
            // 保存使用记录
            OcrControlUtils.saveApiInfo(callFrom, 0, 0L, String.format("classifier_%s", isTest),
                    0L, RequestContext.get(), "cvp_template", taskId);
        }

        // When only unsupported files were given, nothing is dispatched and the saved entries are
        // already final.
        if (fileInfos.length > 0) {
            startTask(taskId, clsInfo, fileInfos, extractType);
        }
        return taskId;
    }

    /**
     * 插入分类记录
     *
     * @param clsInfo       识别器信息
     * @param classifierMethod   识别器类型
     * @param extractType   提取类型
     * @param fileobjArr    文件列表
     * @param invalidFileObjArr 不支持的文件列表（状态置为成功，原样透传）
     * @param isTest        是否为测试任务
     * @return 文件提取任务id
     */
    private static String save2ClsHistory(DynamicObject clsInfo, String  classifierMethod, String extractType, DynamicObject[] fileobjArr, DynamicObject[] invalidFileObjArr, boolean isTest) {
        // LLM settings come from the recognizer's LLM type alone. Empty model and LLM numbers fall
        // back to fixed defaults, and for other types these history fields stay unset.
        long clsId = Long.parseLong(clsInfo.getPkValue().toString());
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("cvp_cls_history");
        String clsLlmType = clsInfo.getString("classifier_llmtype");
        if (Objects.equals("text_model", clsLlmType)) {
            history.set("llmclstype", ClsType.LLM.getType());
            String textExtractModel = clsInfo.getString("text_extract_model");
            if (StringUtils.isEmpty(textExtractModel)) {
                textExtractModel = "kingdee_fileextract_v1";
            }
            history.set("text_extract_model", textExtractModel);
            String llmNumber = clsInfo.getString("llm");
            if (StringUtils.isEmpty(llmNumber)) {
                llmNumber = "DOUBAO_PRO";
            }
            history.set("llmnumber", llmNumber);
        } else if (Objects.equals("multimodal_model", clsLlmType)) {
            history.set("llmclstype", ClsType.MULTI_LLM.getType());
            String multiLlmNumber = clsInfo.getString("multi_llm");
            if (StringUtils.isEmpty(multiLlmNumber)) {
                multiLlmNumber = "kingdee_multi_llm";
            }
            history.set("llmnumber",multiLlmNumber);
            history.set("supportmix", clsInfo.getBoolean("supportmix"));
        }

        // The id is assigned explicitly so that the code rule sees a complete object and
        // getPkValue at the end returns this id.
        history.set("id", DB.genLongId("cvp_cls_history"));
        // 生成任务编号
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(history.getDataEntityType().getName(), history,
                null);
        // The bill number comes from the code rule registered for the history entity type.
        history.set("billno", CodeRuleServiceHelper.getNumber(codeRule, history));
        // 设置默认值
        history.set("billstatus", "A");
        history.set("clatype", classifierMethod);
        history.set("extracttype", extractType);
        history.set("istest", isTest);
        history.set("clsinfo", clsId);
        // The source is set to TEST for every task, including calls where isTest is false.
        history.set("source", ClsTaskSourceEnum.TEST.getSource());
        history.set("bizobj", 0L);
        history.set("bizbillid", "cvp_template");
        // 创建每条待分类识别记录
        DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");
        // Entries are numbered from 1 in file order. Excel entries are saved as already
        // successful, and every other entry starts as running.
        for (int i = 0; i < fileobjArr.length; i++) {
            DynamicObject fileObj = fileobjArr[i];
            String fileType = fileObj.getString("filetype");
            DynamicObject obj = entryentity.addNew();
            obj.set("seq", i + 1);
            obj.set("clsfileid", fileObj.getPkValue());
            obj.set("filename", fileObj.getString("filename"));
            obj.set("pagesize", fileObj.getInt("pagenum"));
            if (fileType != null && ("xls".equalsIgnoreCase(fileType) || "xlsx".equalsIgnoreCase(fileType))) {
                // Excel文件直接设置为成功状态
                obj.set("status", ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
                obj.set("doctypename", "not found");
                obj.set("progress", ResManager.loadKDString("Excel文件，无需分类。", RESOURCE_PREFIX + "ClassifierTaskService_23", SYSTEM_TYPE));
            } else {
                obj.set("status", ClsFileTaskStatusEnum.RUNNING.getFileStatus());
            }
        }

        // 不支持的文件作为成功状态透传，不参与分类识别
        if (invalidFileObjArr != null && invalidFileObjArr.length > 0) {
            // Unsupported files continue the numbering after the supported ones, so 3 supported
            // and 2 unsupported files give sequences 4 and 5 to the unsupported pair.
            int baseSeq = fileobjArr.length;
            for (int j = 0; j < invalidFileObjArr.length; j++) {
                DynamicObject fileObj = invalidFileObjArr[j];
                DynamicObject obj = entryentity.addNew();
                obj.set("seq", baseSeq + j + 1);
                obj.set("clsfileid", fileObj.getPkValue());
                obj.set("filename", fileObj.getString("filename"));
                obj.set("pagesize", fileObj.getInt("pagenum"));
                obj.set("status", ClsFileTaskStatusEnum.SUCCESS.getFileStatus());
                obj.set("doctypename", "not found");
                obj.set("progress", ResManager.loadKDString("文档不支持分类识别。", RESOURCE_PREFIX + "ClassifierTaskService_24",
                        SYSTEM_TYPE));
            }
        }

        // 保存分类任务
        SaveServiceHelper.save(new DynamicObject[] {history});
        return history.getPkValue().toString();
    }

    private static void startTask(String taskId, DynamicObject clsObj, DynamicObject[] fileInfos, String extractType) {
        // 收集待分类识别文件信息
        List<ClsTargetFile> list = new ArrayList<>(16);
        for (DynamicObject fileInfo : fileInfos) {
            String filetype = fileInfo.getString("filetype");
            if (filetype != null && ("xls".equalsIgnoreCase(filetype) || "xlsx".equalsIgnoreCase(filetype))) {
                continue;
            }
            String fileurl = fileInfo.getString("fileurl");
            String filename = fileInfo.getString("filename");
            // The file size is read as a long and the page count as a string, because
            // ClsTargetFile takes both as strings.
            String filesize = String.valueOf(fileInfo.getLong("filesize"));
            String pagenum = fileInfo.getString("pagenum");

            ClsTargetFile clsTargetFile = new ClsTargetFile();
            clsTargetFile.setUrl(fileurl);
            clsTargetFile.setFileId(String.valueOf(fileInfo.getPkValue()));
            clsTargetFile.setFileName(filename);
            clsTargetFile.setFileType(filetype);
            clsTargetFile.setFileSize(filesize);
            clsTargetFile.setPageNum(pagenum);
            list.add(clsTargetFile);
        }

        String classifierMethod = clsObj.getString("classifier_method");
        // 以下是每个识别器对应的识别方法，具体代码
        long clsId = Long.parseLong(clsObj.getPkValue().toString());
        RequestContext reqContent = RequestContext.get();
        // Only the keyword and LLM methods dispatch work. For any other method, the saved task
        // keeps its running entries and nothing is started.
        if (ClsTypeEnum.KEY_WORDS.getType().equals(classifierMethod)) {
            // 关键字识别器
            logger.info("dispatch keyword...");
            // This license check runs after the history is saved, so a failure here leaves a
            // stored task with running entries.
            if (!ClsUtils.validLicense(clsId)) {
                throw new KDBizException(ResManager.loadKDString("您没有相关视觉识别服务许可，无法使用本功能。", "ClassifierTaskService_11", "ai-cvp-common"));
            }
            ClsKeyWordsStartService.asyncStartTask(taskId, clsId, list, reqContent);
        } else if (ClsTypeEnum.LLM.getType().equals(classifierMethod)) {
            // 大模型识别器
            ClsExtractTypeEnum type = ClsExtractTypeEnum.getTypeByExtractType(extractType);
            ExtractService extractService = null;
            // Both pre-extraction types share ClsComplexExtractService, and only the common
            // extract uses ClsTemplateService.
            if (type == ClsExtractTypeEnum.COMMON_EXTRACT) {
                extractService = new ClsTemplateService();
            } else if (type == ClsExtractTypeEnum.TEXT_LLM_PRE_EXTRACT) {
                extractService = new ClsComplexExtractService();
            } else if (type == ClsExtractTypeEnum.MULTIMODAL_LLM_PRE_EXTRACT) {
                extractService = new ClsComplexExtractService();
            } else {
                throw new KDBizException(ResManager.loadKDString("未知分类类型，请联系管理员检查。", "ClassifierTaskService_7", "ai-cvp-common"));
            }
            // The extraction type chosen in createClsTask arrives here as a string and is mapped
            // back to its enum to pick the service.
            asyncStartExtractByTemplate(taskId, clsId, list, reqContent, extractService);
        }
    }

    /**
     * 开始创建任务（模板文字内容提取）
     */
    public static void asyncStartExtractByTemplate(String taskId, long clsId, List<ClsTargetFile> list,
                                                   RequestContext rc, ExtractService extractService) {
        logger.info("开始模板文字内容提取，任务id:{},组合识别器id:{}", taskId, clsId);
        // The history is loaded fresh, so progress changes below go to this copy, which is
        // persisted in the finally block.
        DynamicObject history = BusinessDataServiceHelper.loadSingle(taskId, "cvp_cls_history");
        try {
            if (history == null) {
                throw new KDBizException(new ErrorCode("ai.cls.syserror.001", ResManager.loadKDString("任务不存在",
                        "ClassifierTaskService_8", "ai-cvp-common")));
            }
            boolean isTest = history.getBoolean("isTest");
            DynamicObjectCollection entryentity = history.getDynamicObjectCollection("entryentity");

            // Entries are indexed by file id to update progress. putIfAbsent keeps the first entry
            // when two entries share a file id.
            Map<Long, DynamicObject> fileTask = new HashMap<>();
            if (entryentity != null && !entryentity.isEmpty()) {
                for (DynamicObject entry : entryentity) {
                    fileTask.putIfAbsent(entry.getLong("clsfileid"), entry);
                }
            }
            // An empty list returns early, but the finally block still runs and saves the
            // unchanged history.
            if (list == null || list.isEmpty()) {
                return;
            }

            for (ClsTargetFile file : list) {
                String fileId = file.getFileId();
                try {
                    String url = file.getUrl();
                    String fileType = file.getFileType();
                    String pageNum = file.getPageNum();
                    // The stored URL is converted to the file service's real path, which the
                    // license check and the extraction job both receive.
                    String realPath = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
                    // The license is checked per file, with the task, recognizer and file ids,
                    // before that file's job is submitted.
                    ClsUtils.validLicense(realPath, isTest, taskId, clsId, fileId);

                    ThreadPool threadPool = ThreadUtils.get();
                    // Each file gets its own pool job, built by the chosen ExtractService, and the
                    // caller's request context is passed along with it.
                    threadPool.execute(extractService.getService(taskId, clsId, fileId, realPath, pageNum, fileType),
                            rc);

                    // The progress text is set only after a successful submission. A file id with
                    // no matching entry would make fTask null here and fail this file.
                    DynamicObject fTask = fileTask.get(Long.parseLong(fileId));
                    fTask.set("progress",
                            ResManager.loadKDString("正在进行文档内容提取。", "ClassifierTaskService_9",
                                    "ai-cvp-common"));
                } catch (Exception e) {
                    logger.error("创建任务失败", e);
                    // On any failure for a file, ensureLic is called with false before rethrowing.
                    // The loop stops there, and jobs already submitted for earlier files keep
                    // running.
                    ClsUtils.ensureLic(false, isTest, taskId, clsId, fileId);
                    throw e;
                }
            }
        } catch (KDBizException e) {
            // Business exceptions are logged and passed on unchanged, so their own messages reach
            // the caller.
            logger.error("处理异常", e);
            throw e;
        } catch (Exception e) {
            // Any other exception is replaced by a generic extraction error. The original is only
            // logged.
            logger.error("处理异常", e);
            throw new KDBizException(ResManager.loadKDString("文档提取异常，请检查。", "ClassifierTaskService_10",
                    "ai-cvp-common"));
        } finally {
            if (history != null) {
                // Progress set before a failure is still saved, because this runs whether the loop
                // finished, returned early or threw.
                SaveServiceHelper.update(history);
            }
        }
    }


}
