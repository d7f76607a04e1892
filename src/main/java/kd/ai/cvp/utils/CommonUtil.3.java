package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.tda.att.AttData;
import kd.ai.cvp.entity.tda.att.AttachmentVO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

public class CommonUtil {

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * 解析pdf文件页码数
     * @param bytes pdf文件内容
     * @return 页码数
     */
    public static int getPdfPageNumByInputStream(byte[] bytes) {
        int pageNum = 0;
        // The first stream is consumed by the first parser, so a fallback parse needs a fresh
        // stream over the same bytes. It lives outside the try-with-resources and is closed in
        // finally.
        ByteArrayInputStream secondInputStream = null;
        try (ByteArrayInputStream firstInputStream = new ByteArrayInputStream(bytes)) {
            long begin = System.currentTimeMillis();
            pageNum = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(firstInputStream);
            logger.info("记录上传pdf文件页码数：页数大小为：{}，耗时：{}", pageNum, System.currentTimeMillis() - begin);
            // A result below 1 (0 or negative) means the first parser could not count pages, so
            // pdfbox reparses the full document. validOrGetPdfNum reports failure with
            // KDBizException, which passes through here unchanged rather than becoming error
            // 40000.
            if (pageNum < 1) {
                // 首次解析失败时用pdfbox修正页码数
                secondInputStream = new ByteArrayInputStream(bytes);
                pageNum = validOrGetPdfNum(secondInputStream);
                logger.info("记录修正之后的pdf文件页码数：" + pageNum);
            }
        } catch (IOException e) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("文件处理异常,请联系管理员检查。", "CommonUtil_102", "ai-cvp-common", new Object[]{})));
        } finally {
            StreamHandleUtils.closeResource(secondInputStream);
        }
        return pageNum;
    }

    public static int validOrGetPdfNum(InputStream inputStreamCopy) {
        // This closes the loaded document but not the stream passed in, which stays owned by the
        // caller. An unreadable PDF is logged and rethrown as a business exception.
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
        if (!StringUtils.isEmpty(logMsg)) {
            logger.error(logMsg);
        }
        if (!StringUtils.isEmpty(tips)) {
            // An empty tips value falls back to the generic unknown-error message. The control is
            // then always told the command failed.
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
        // The caller's map is modified in place. tempFileId is cleared and validResult is forced
        // to false before it is pushed to the control.
        if (resultMap == null) {
            resultMap = new HashMap<>(10);
        }
        resultMap.put("tempFileId", "");
        resultMap.put("validResult", Boolean.FALSE);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
    }

    /**
     * tda 操作错误提示
     */
    public static void tdaErrorTips(IFormView view, Map<String, Object> resultMap, String tips, String logMsg, String selfControlName, String commandStr, boolean withView) {
        // Tips and control data are sent only when withView is true and a view exists. Otherwise
        // only logMsg is logged and resultMap is left untouched.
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
        // Passing a null view means only the log step in tdaErrorTipsWithView takes effect.
        tdaErrorTipsWithView(null, resultMap, tips, logMsg, selfControlName, commandStr);
    }

    /**
     * 页面操作错误提示
     */
    private static void tdaErrorTipsWithView(IFormView view, Map<String, Object> resultMap, String tips, String logMsg,
                                      String selfControlName, String commandStr) {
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
            // Both temp file ids are cleared so the control drops the files from the failed
            // comparison.
            resultMap.put("compareTempFileId", "");
            resultMap.put("baseTempFileId", "");
            resultMap.put("validResult", Boolean.FALSE);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
        }
    }


    private static String getTypeStr(FileValidTypeEnum fileTypeEnum) {
        // A null type labels the file as an information-extraction file. Types other than BASE and
        // COMPARISON get the generic "file" label.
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
        // Entries are matched exactly and case-sensitively against the type detected from the file
        // bytes, not its extension. The list is not trimmed, so "pdf, png" yields " png", which
        // never matches. A null allowedTypes throws NullPointerException.
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, url)) {
            if (inputStream == null) {
                throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_010", "ai-cvp-common", new Object[]{})));
            } else {
                // The whole temporary file is copied into memory before its type is detected.
                byte[] bytes = StreamHandleUtils.copyStream(inputStream);
                String fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                // Error codes: 40002 for a missing file, 42000 when no type can be detected, and
                // 30111 for a type outside the list.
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
        // A null stream returns false instead of throwing. The stream is not closed here.
        return inputStream != null && StreamHandleUtils.validFileTypeInTypes(inputStream, allowTypesList);
    }

    /**
     * 校验文件类型是否在列表内
     */
    public static void validFileType(String tempfileId, String allowedTypes) throws IOException {
        logger.info("common valid file type begin ...");
        final List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        // This reads from the local temp file cache rather than TMP storage. It throws the same
        // messages as validFileTypeByCommonCache but without error codes.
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
        List<AttachmentVO> attachments = new ArrayList<>(3);
        // 添加合同模板
        addContractAttachments(attachments, view, allowTypesArr);
        // 添加当前页附件
        FormShowParameter showParameter = view.getFormShowParameter();
        // args carries the id of the bill whose attachments are listed.
        String billId = args;
        String billKey = (String) showParameter.getCustomParam("businessobject");
        Object parentPageId = showParameter.getCustomParam("pageId");
        // Returning here skips setCustomcontrolData, so the control receives no list at all, not
        // even contract templates.
        if (parentPageId == null) {
            logger.info("parent pageid is null,no attachments added.");
            return;
        }
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null");
            return;
        }
        String idByNumber = MetadataDao.getIdByNumber(billKey, MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = formMetadata.getItems();
        // 附件面板展示
        items.forEach(obj -> {
            if (obj instanceof AttachmentPanelAp) {
                String key = obj.getKey();
                Control control = parentView.getControl(key);
                // A panel that is missing from the parent view counts as invisible, so it is
                // listed only if it holds attachments.
                boolean invisible = true;
                if (control != null) {
                    invisible = control.isInvisible();
                    logger.info("invisible:{}", invisible);
                }
                // Only attachments whose extension appears in allowTypesArr are loaded for each
                // panel.
                QFilter[] filters = new QFilter[]{new QFilter("FBillType", "=", billKey), new QFilter("FInterID", "=", billId), new QFilter("fattachmentpanel", "=", key), new QFilter("fextname", "in", allowTypesArr)};
                String attachmentEntity = "bos_attachment";
                String selectField = "fnumber,fcreatemen,fcreatetime,ffileid,fattachmentname,fextname,fattachmentsize,fdescription";
                DynamicObject[] atts = BusinessDataServiceHelper.load(attachmentEntity, selectField, filters);
                logger.info(String.format("TDA/TIE 自定义控件操作 - 获取附件列表 附件面板标识：%s,文件数量:%s ", key, atts != null ? atts.length : 0));
                if (atts != null) {
                    List<AttData> attDatas = Arrays.stream(atts)
                            .map(o -> {
                                // The creator name stays empty when there is no creator or the
                                // lookup fails. That failure is logged and does not stop the list.
                                String createName = StringUtils.getEmpty();
                                try {
                                    DynamicObject fcreatemen = o.getDynamicObject("fcreatemen");
                                    if (fcreatemen != null) {
                                        createName = ((OrmLocaleValue) fcreatemen.get(((BasedataEntityType) fcreatemen.getDataEntityType()).getNameProperty())).getLocaleValue();
                                    }
                                } catch (Exception e) {
                                    logger.error("获取创建用户信息异常", e);
                                }
                                // Each attachment row must carry a creation time, because
                                // getTime() is called on it directly.
                                return new AttData(o.get("fnumber"), createName, o.getDate("fcreatetime").getTime(),
                                        o.getString("ffileid"), o.getString("fattachmentname"), o.getString("fextname"),
                                        o.getLong("fattachmentsize"), o.getString("fdescription"));
                            })
                            .collect(Collectors.toList());
                    // 面板可见或存在附件时才添加
                    if (!invisible || !attDatas.isEmpty()) {
                        attachments.add(new AttachmentVO(key, obj.getName().getLocaleValue(), attDatas));
                    }
                }
            }
        });
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, attachments);
    }

    public static void addContractAttachments(List<AttachmentVO> attachments, IFormView view, String[] allowTypesArr) {
        String PAGE_ID = "pageId";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Without show parameters there is no parent page to read templates from, so the list is
        // left unchanged.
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

        // The parent page stores templates under "contractAtt", either as one JSON object (a
        // single tab) or a JSON array (several tabs).
        String contractAttStr = parentView.getPageCache().getBigObject("contractAtt");

        try {
            if (!StringUtils.isEmpty(contractAttStr)) {
                // Long values are cut for the log. A 500-character value logs its first 199
                // characters, while a value of exactly 200 characters logs in full.
                logger.info("自定义合同模板：{}", contractAttStr.length() > 200 ? contractAttStr.substring(0, 199) : contractAttStr);
                Object parse = JSON.parse(contractAttStr);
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
                    // Any other JSON value, such as a bare string or number, is only logged and
                    // adds nothing.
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

}
