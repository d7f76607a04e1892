package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.IeSelectRangeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.PageSelection;
import kd.ai.cvp.entity.ie.StartExtract;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class IeUtils {
    private static Log logger = LogFactory.getLog(IeUtils.class);

    /**
     * 获取提取参数
     *
     * @param url            附件id
     * @param pageListStr 页码字符串，全部输入all,自定义输入 1,2,4
     * @return StartExtract
     */
    private static StartExtract getStartExtract(String url, String pageListStr) {
        StartExtract startExtract = new StartExtract();
        StartComparisonFile f = new StartComparisonFile();
        f.setUrl(url);
        f.setTempFileId("");
        String fileName = "";
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // The URL must be non-empty and exist in the attachment service; otherwise error 40002 is
        // raised.
        if (!StringUtils.isEmpty(url) && attachmentFileService.exists(url)) {
            String realPath = attachmentFileService.getFileServiceExt().getRealPath(url);
            f.setUrl(realPath);
            // Backslashes become forward slashes only for taking the file name, so "a\b\c.pdf"
            // yields "c.pdf"; the URL set above keeps the unconverted real path.
            if (StringUtils.isNotEmpty(realPath) && realPath.contains("\\")) {
                realPath = realPath.replace("\\", "/");
            }
            // A path with no slash leaves the file name empty.
            if (realPath.contains("/")) {
                fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
            } else {
                logger.info("文件名称为空...");
            }
            f.setFileName(fileName);
            startExtract.setFile(f);
            startExtract.setPageSelection(buildPageSelection(pageListStr));
            return startExtract;
        } else {
            throw new KDBizException(
                    new ErrorCode("40002", ResManager.loadKDString("文件不存在，请核实后重试。", "IeUtils_41", "ai-cvp-common", new Object[0])));
        }
    }

    public static PageSelection buildPageSelection(String pageListStr) {
        PageSelection ps = new PageSelection();
        if (pageListStr == null) {
            pageListStr = "";
        } else {
            pageListStr = pageListStr.trim();
        }
        // Full-width commas are turned into ASCII commas, so " 1，3 " becomes type 3 with "1,3".
        if (pageListStr.contains("，")) {
            pageListStr = pageListStr.replace("，", ",");
        }
        // Null, blank or "all" in any case means type 2; any other text is kept as a type 3 free
        // selection.
        if (!StringUtils.isEmpty(pageListStr) && !"all".equalsIgnoreCase(pageListStr)) {
            ps.setType(3);
            ps.setFreeSelection(pageListStr);
        } else {
            ps.setType(2);
        }
        return ps;
    }

    private static void ieStartTask(IFormView view, String args, boolean isTest) throws Exception {
        StartExtract startExtract = (StartExtract) JSON.parseObject(args, StartExtract.class);
        StartComparisonFile file = startExtract.getFile();

        String planId = startExtract.getPlanId();
        String tempFileId = file.getTempFileId();
        String url = file.getUrl();
        // The plan id must be non-empty and numeric, since it is parsed as a long.
        if (StringUtils.isEmpty(planId)) {
            throw new KDBizException(
                    ResManager.loadKDString("无法获取提取方案信息，请联系管理员处理。", "IeUtils_42", "ai-cvp-common", new Object[0]));
        }
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(planId),
                "cvp_ie_mouldplan", "id,commonextract,usellmextract,businessconfig,llm,extract_way,multi_model,doc_extract_model,needsite,resolution");

        if (planObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("方案不存在，请核实后再试。", "IeUtils_43", "ai-cvp-common", new Object[0]));
        }
        String businessConfig = planObj.getString("businessconfig");

        // This runs outside the try below, so a plan with no extract option throws to the caller
        // instead of showing a tip.
        IeExtractTypeEnum extractTypeEnum = getExtractType(planObj);
        AlgoPageNumAndFileIdVO algoFileVO;
        // A TreeSet keeps pages unique and ascending, so the list later passed to getAlgoResult is
        // ordered.
        Set<Integer> pagesSet = new TreeSet<>();
        try {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            // An existing temp file is reused; otherwise the attachment is copied to a temp file
            // and its id written back so validation and extraction read that copy.
            boolean localTempExist = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
            if (!localTempExist) {
                boolean exists = attachmentFileService.exists(url);
                if (!exists) {
                    throw new KDBizException(
                            ResManager.loadKDString("提取文件不存在，请上传后重试！", "IeUtils_44", "ai-cvp-common", new Object[0]));
                }
                // 附件转成临时文件
                tempFileId = CvpFileServiceUtils.attFile2TempFile(url);
                file.setTempFileId(tempFileId);
            }
            algoFileVO = valid(startExtract, pagesSet, extractTypeEnum.getExtractType());

            file.setFileType(algoFileVO.getFileType());
        } catch (KDBizException kde) {
            logger.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
            view.showTipNotification(StringUtils.isEmpty(kde.getMessage())
                    ? ResManager.loadKDString("文件校验失败，请稍后重试。", "IeUtils_82", "ai-cvp-common", new Object[0])
                    : kde.getMessage());
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validFileError");
            return;
        } catch (Exception th) {
            logger.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
            view.showTipNotification(
                    ResManager.loadKDString("文件校验失败，未知的系统异常，请联系管理员处理。", "IeUtils_83", "ai-cvp-common", new Object[0]));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validFileError");
            return;
        }
        // The same random key goes to the license check and to saveData, which ties the counted
        // usage to the saved record.
        String countKey = UUID.randomUUID().toString();
        // Test runs skip the license check.
        if (!isTest) {
            try {
                // Usage is counted in pages, one unit per distinct page in pagesSet, after range
                // trimming.
                boolean status = LicenseUtils.checkLicense(pagesSet.size(), "AI_CVP_EXT",
                        LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName(), countKey);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                // A false status stops the task without a tip, only marking the control.
                if (!status) {
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validLicenseError");
                    return;
                }
            } catch (KDBizException e) {
                logger.error("许可校验异常", e);
                view.showTipNotification(e.getMessage());
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "validLicenseError");
                return;
            }
        }

        CustomControl customcontrol = (CustomControl) view.getControl("customtda");
        HashMap<String, Object> toWeb = new HashMap<>(2);
        boolean usellmextract = planObj.getBoolean("usellmextract");

        boolean needSite = planObj.getBoolean("needsite");
        String resolution = planObj.getString("resolution");
        logger.info("【resolution调试】ieStartTask读取方案resolution值：'{}', extractType:{}, tieType:{}", resolution, extractTypeEnum.getExtractType(), extractTypeEnum.name());
        Map<String, Object> resultMap = getAlgoResult(file, algoFileVO, new ArrayList<>(pagesSet),
                businessConfig, extractTypeEnum.getExtractType(), usellmextract ? planObj.getString("doc_extract_model") : "", needSite, resolution);
        if (resultMap.isEmpty()) {
            view.showTipNotification(
                    ResManager.loadKDString("文档信息提取异常，请联系管理员处理。", "IeUtils_84", "ai-cvp-common", new Object[0]));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", "systemError");
            return;
        }
        // costTime must be present and numeric, or parsing throws.
        long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
        String algoResultStr = String.valueOf(resultMap.get("result"));
        AlgoResultData resultData = (AlgoResultData) JSON.parseObject(algoResultStr, AlgoResultData.class);
        Object data = resultData.getData();
        Object taskId = null;
        if (data != null) {
            JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
            taskId = createTaskObj.get("taskId");
            toWeb.put("startExtract", String.valueOf(taskId));
            // 算法返回结果，保存入库
            saveData(countKey, view, resultData, file, costTime, startExtract.getPageSelection(), pagesSet.size(), planId, extractTypeEnum, isTest);
            // 拉取提取结果
            TiePullResultService.syncPullTieResult(RequestContext.get());
            if (isTest) {
                IPageCache pageCache = view.getPageCache();
                String pageId = pageCache.getPageId();
                // The test task id is cached per page under "tieTestTaskId_" plus the page id,
                // stored as an empty string when absent.
                pageCache.put("tieTestTaskId_".concat(pageId), taskId != null ? taskId.toString() : "");
            }
            customcontrol.setData(toWeb);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("文档信息提取异常，请联系管理员处理。", "IeUtils_84", "ai-cvp-common", new Object[0]));
        }
    }

    public static IeExtractTypeEnum getExtractType(DynamicObject planObj) {
        IeExtractTypeEnum ieExtractTypeEnum;
        if (planObj != null) {
            boolean commonextract = planObj.getBoolean("commonextract");
            boolean usellmextract = planObj.getBoolean("usellmextract");
            String llm = planObj.getString("llm");
            // With the multi-model extract way, the model is read from multi_model instead of llm.
            if (StringUtils.isNotEmpty(planObj.getString("extract_way")) && planObj.getString("extract_way").equals("multi_model_extract")) {
                llm = planObj.getString("multi_model");
            }

            boolean isLLMExtract = StringUtils.isNotEmpty(planObj.getString("extract_way")) && !planObj.getString("extract_way").equals("multi_model_extract");

            // The multi-model mapping applies only when extract_way is empty or multi-model and
            // startMultiModelLLM reports true.
            boolean multiLLM = !isLLMExtract && startMultiModelLLM(llm);

            // Both flags give a combined type, usellmextract alone gives an LLM type,
            // commonextract alone gives the common type, and neither is rejected.
            if (commonextract && usellmextract) {
                if (multiLLM) {
                    ieExtractTypeEnum = IeExtractTypeEnum.COMMON_AND_VLLM_EXTRACT;
                } else {
                    ieExtractTypeEnum = IeExtractTypeEnum.COMMON_AND_LLM_EXTRACT;
                }
            } else if (usellmextract) {
                if (multiLLM) {
                    ieExtractTypeEnum = IeExtractTypeEnum.COMMON_SPLIT;
                } else {
                    ieExtractTypeEnum = IeExtractTypeEnum.LLM_EXTRACT;
                }
            } else if (commonextract) {
                ieExtractTypeEnum = IeExtractTypeEnum.COMMON_EXTRACT;
            } else {
                throw new KDBizException(ResManager.loadKDString("信息提取方案未勾选任何提取配置，请检查信息提取方案配置。", "IeUtils_48", "ai-cvp-common", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("信息提取方案不存在，请核实后再试。", "IeUtils_38", "ai-cvp-common", new Object[0]));
        }
        return ieExtractTypeEnum;
    }

    /**
     * 校验提取文件实体
     *
     * @param startExtract  startExtract
     * @param pagesSet      pagesSet
     * @param ieExtractType ieExtractType
     */
    private static void fileValid(StartExtract startExtract, Set<Integer> pagesSet, int ieExtractType) throws Exception {
        // The same temp-file and page checks as in ieStartTask, but a missing attachment raises
        // error 31001.
        StartComparisonFile file = startExtract.getFile();
        String tempFileId = file.getTempFileId();
        String url = file.getUrl();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        boolean localTempExist = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
        if (!localTempExist) {
            boolean exists = attachmentFileService.exists(url);
            if (!exists) {
                throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("提取文件不存在，请上传后重试！", "IeUtils_44", "ai-cvp-common", new Object[0])));
            }
            // 附件转成临时文件
            tempFileId = CvpFileServiceUtils.attFile2TempFile(url);
            file.setTempFileId(tempFileId);
        }

        AlgoPageNumAndFileIdVO valid = valid(startExtract, pagesSet, ieExtractType);
        file.setFileType(valid.getFileType());
    }

    /**
     * 校验提取文件并整理提取页码
     *
     * @param startExtract startExtract
     * @param pagesSet     pagesSet 结果提取页码集合
     */
    private static AlgoPageNumAndFileIdVO valid(StartExtract startExtract, Set<Integer> pagesSet, int ieExtractType) throws Exception {
        StartComparisonFile file = startExtract.getFile();
        String tempFileId = file.getTempFileId();
        String fileName = file.getFileName();
        // 校验临时文件，返回临时文件的页码,现支持上传文件范围：扩展名：.jpg .jpeg .png .bmp .pdf .doc .docx .wps .ofd
        String supportFileType = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd";
        // Only the pure LLM type also accepts xlsx and xls.
        if (ieExtractType == IeExtractTypeEnum.LLM_EXTRACT.getExtractType()){
            supportFileType = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd,xlsx,xls";
        }
        // The size limit is 52428800 bytes, that is 50 × 1024 × 1024, or 50 MB.
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(tempFileId, fileName, null,
                supportFileType, 52428800L, 500);
        int pageNum = algoPageNumAndFileIdVO.getPageNum();
        String fileType = algoPageNumAndFileIdVO.getFileType();
        logger.info("pagenum:{}", pageNum);
        // Word-type files ignore any requested range: the selection is forced to type 2 with empty
        // free text before the page checks run.
        if ("docx,doc,wps".contains(fileType.toLowerCase())) {
            PageSelection pageSelection = startExtract.getPageSelection();
            pageSelection.setType(2);
            pageSelection.setFreeSelection("");
        }
        // For a custom range getPageList rejects an empty pagesSet, so it must run after
        // paramValid.
        paramValid(startExtract, pagesSet, pageNum);
        getPageList(startExtract, pagesSet, pageNum);
        // An empty set here means no requested page lies within the document.
        if (pagesSet.isEmpty()) {
            logger.info("传入的页码错误。。。");
            throw new KDBizException(
                    ResManager.loadKDString("自定义提取范围不符合规范，请重新输入后再试。", "IeUtils_85", "ai-cvp-common", new Object[0]));
        }
        return algoPageNumAndFileIdVO;
    }

    /**
     * 校验参数 页码 且整理出pagesnum集合+提取范围+最大页码
     *
     * @param startExtract startExtract
     * @param pagesSet     页码集合
     * @param fileMaxPageNum      文件最大页码
     * @throws Exception exception
     */
    private static void getPageList(StartExtract startExtract, Set<Integer> pagesSet, int fileMaxPageNum) throws Exception {
        int type = startExtract.getPageSelection().getType();
        // Five pages from each end.
        int beginAndEndNum = 5; // 前后5页
        IeSelectRangeEnum anEnumBySelectType = IeSelectRangeEnum.getAnEnumBySelectType(type);
        if (anEnumBySelectType == null) {
            throw new KDBizException(ResManager.loadKDString("提取范围无效，请按照要求输入提取范围。", "IeUtils_86", "ai-cvp-common", new Object[0]));
        }
        switch (anEnumBySelectType) {
            case CUSTOMIZE:
                if (pagesSet.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，请按要求输入提取范围。", "IeUtils_87", "ai-cvp-common", new Object[0]));
                }
                // Page numbers below 1 reject the whole custom range rather than being skipped.
                List<Integer> minValue = pagesSet.stream().filter(result -> result < 1).collect(Collectors.toList());
                if (!minValue.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("自定义提取范围无效，请按要求输入提取范围。", "IeUtils_87", "ai-cvp-common", new Object[0]));
                }
                getPagesForCustom(pagesSet, fileMaxPageNum);
                break;
            case ALL:
                getPages(pagesSet, fileMaxPageNum, true, beginAndEndNum);
                break;
            case FIVE_BEGIN_FIVE_END:
                getPages(pagesSet, fileMaxPageNum, false, beginAndEndNum);
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("提取范围无效，请按照要求输入提取范围。", "IeUtils_86", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * 自定义 校验页码范围
     *
     * @param pagesSet 页码集合
     * @param fileMaxPageNum  文件最大页码
     */
    private static void getPagesForCustom(Set<Integer> pagesSet, int fileMaxPageNum) {
        // A document reporting fewer than one page is rejected before filtering.
        if (fileMaxPageNum < 1) {
            throw new KDBizException(ResManager.loadKDString("文档页码异常，请联系管理员处理。", "IeUtils_89", "ai-cvp-common", new Object[0]));
        }
        // 拿到页码集合里面不大于文件最大页码的数, 够成新的集合
        List<Integer> collect = pagesSet.stream().filter(result -> result <= fileMaxPageNum).sorted().collect(Collectors.toList());
        // The set is rewritten only when something was dropped.
        if (pagesSet.size() != collect.size()) {
            pagesSet.clear();
            pagesSet.addAll(collect);
        }
    }
}
