package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.classifier.ClsPicTaskVO;
import kd.ai.cvp.entity.classifier.ClsPreviewVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.HtmlImage;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.ai.cvp.entity.ie.VLLMComplexRecResultVO;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;

public class CommonUtil {
    private static final Log logger = LogFactory.getLog(CommonUtil.class);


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
        // historyId is passed only when present, so the form can tell a fresh test from one opened
        // from history.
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
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        FileServiceExt fileServiceExt = attachmentFileService.getFileServiceExt();
        // The stored attachment path is resolved to a real path before the file is read.
        String realPath = fileServiceExt.getRealPath(docPath);
        // The attachment stream is closed once conversion returns, so the output stream must not
        // depend on it afterwards.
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
        // The whole PDF is held in memory and returned as a new stream over a copy of the bytes.
        // Closing the output stream afterwards does not affect the returned stream.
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
        String fileSize = fileVO.getFileSize();
        String fileType = fileVO.getFileType();
        String fileName = fileVO.getFileName();
        String originalUrl = fileVO.getUrl();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cvp_cls_file");
        // The code rule is resolved against the new object so the bill number follows this
        // entity's numbering rule.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(obj.getDataEntityType().getName(), obj, null);
        obj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, obj));
        obj.set("billstatus", "A");
        // The id is generated explicitly before saving, and the returned key is read back from the
        // saved object.
        obj.set("id", DB.genLongId("cvp_cls_file"));
        obj.set("creator",  RequestContext.get().getCurrUserId());
        obj.set("filename", fileName);
        obj.set("fileurl", realPath);
        obj.set("originalurl", originalUrl);
        obj.set("previewurl", previewUrll);
        obj.set("filetype", fileType);
        // An empty file size is stored as "0" rather than left blank.
        obj.set("filesize", StringUtils.isEmpty(fileSize) ? "0" : fileSize);
        obj.set("pagenum", pageNum);
        obj.set("createtime", new Date());
        // Modify time is copied from create time so the two stamps are identical on a new record.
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
        List<ClsPicTaskVO> pics = StreamHandleUtils.getImageInfosWithBase64(realPath, String.valueOf(clsFileId), fileType, filename, retEntity);
        // A null or empty image list is treated as an internal error rather than returning an
        // empty entity list.
        if (pics != null && !pics.isEmpty()) {
            List<HttpEntity> httpEntities = new ArrayList<>();
            DynamicObjectCollection subentryentity = fileTaskObj.getDynamicObjectCollection("subentryentity");
            for (ClsPicTaskVO pic : pics) {
                // One sub-entry row is added per image whether or not entities are returned. The
                // rows are only added to fileTaskObj, which this method does not save.
                DynamicObject picObj = subentryentity.addNew();
                picObj.set("targetfileid", Long.parseLong(pic.getPicFileId()));
                picObj.set("targeturl", pic.getPicUrl());
                picObj.set("pagenum", pic.getPageNum());
                if (retEntity) {
                    String picBase64 = pic.getPicBase64();
                    // The data URI prefix is removed so that only raw base64 is posted. A value
                    // with any other prefix is logged and sent unchanged.
                    if (picBase64.startsWith("data:image/png;base64,")) {
                        picBase64 = picBase64.replaceAll("data:image/png;base64,", "");
                    } else if (picBase64.startsWith("data:image/jpeg;base64,")) {
                        picBase64 = picBase64.replaceAll("data:image/jpeg;base64,", "");
                    } else if (picBase64.startsWith("data:application/pdf;base64,")) {
                        picBase64 = picBase64.replaceAll("data:application/pdf;base64,", "");
                    } else {
                        logger.error("未知文件前缀，此处暂不做处理。");
                    }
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
        String billFormId = "cvp_template";
        // keyCode must not be null, because a switch on a null String throws. Unknown codes keep
        // the cvp_template form.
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
        QFilter qFilter = new QFilter("number", "=", number);
        // The existence check lets a missing number return null instead of calling loadSingle.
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
        // id must be a decimal long, otherwise parseLong throws NumberFormatException.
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
        // A null template is reported to the user as a business error rather than a
        // NullPointerException.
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
        // An unknown keyCode leaves the type empty, giving "name-".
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
                                // Each non-empty block is followed by a blank line so consecutive
                                // blocks stay separate markdown paragraphs.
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
            // The v1 path maps only H1 to H7 to headings. Any other level falls to the default
            // branch, logs an error and contributes an empty string.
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
        // Strips the leading letter of the type, so "H3" becomes "3" and the title is prefixed
        // with "###".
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
        int layoutIdx = pageDatum.getLayoutIdx();
        String figureText = pageDatum.getLayoutText();
        String millStr = String.valueOf(System.currentTimeMillis());
        // Only the last five digits of the clock are kept. For example, task "T1", layoutIdx 3 and
        // millis ending in 12345 give the file name "T1312345".
        String millSubStr = millStr.substring(millStr.length() - 5);
        String fileName = String.format("%s%d%s", taskId, layoutIdx, millSubStr);
        //图片的path，变成实际的地址进行保存，然后拼接layout地址
        VLLMComplexRecResultVO.FigureData figureData = pageDatum.getFigureData();
        if (figureData != null) {
            String figurePath = figureData.getFigurePath();
            if (StringUtils.isNotEmpty(figurePath)) {
                try {
                    String permanentUrl = CommonUtil.getPermanentUrlByImagePath(figurePath, "jpg", fileName, "cvp_ctie_history");
                    // This overwrites the figure path on the caller's result object with the
                    // permanent URL, so later readers of figureData get the stored address.
                    figureData.setFigurePath(permanentUrl);
                    return String.format("<!-- %s -->\n![](<cvp.img>%s</cvp.img>)", figureText, permanentUrl);
                } catch (Exception e) {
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
        if (StringUtils.isNotEmpty(titleSize)) {
            StringBuilder sb = new StringBuilder();
            // titleSize must be numeric here; a non-numeric level throws NumberFormatException.
            for (int i = 0; i < Integer.parseInt(titleSize); i++) {
                sb.append("#");
            }
            return sb.toString();
        }
        // An empty level still yields a single "#", so the text is always rendered as a heading.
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
        StringBuilder sb = new StringBuilder();
        // The layout list must not be null. Layouts without a type are skipped and contribute
        // nothing.
        for (DocTotalRecLayoutDataVO vo : docTotalRecLayoutDataVOS) {
            String layoutType = vo.getLayoutType();
            if (StringUtils.isNotEmpty(layoutType)) {
                String markdownStr = "";
                // Tables and figures get their own markdown only outside two cases: Word-type
                // files (doc, docx, wps) read without site and page data, and Excel files (xls,
                // xlsx). In those two cases they are built as plain text. docType is checked as a
                // substring of each comma list, so "doc", "docx" and "wps" all match the first
                // list.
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
                // In markdown mode the VO itself is rewritten: its text becomes the built markdown
                // and its table is replaced by an empty one. Callers that read the VOs afterwards
                // see markdown, not the table structure.
                if (TableOutputTypeEnum.MARKDOWN.getType().equals(tableOutputType)) {
                    vo.setText(markdownStr);
                    vo.setTable(new PicAndPdfTableVO());
                }
                // This exclusion runs after the VO update, so footer, header and content layouts
                // are still rewritten above but are left out of the returned string.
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
            // Only the first image is used. With no image name the figure is omitted entirely.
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

        // Template numbers with no mapped API fall back to the generic recognize endpoint.
        String api = AlgoApiEnum.getValue(templateNumber);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(api)) {
            api = "/template/recognize";
        }
        long beginMillis = System.currentTimeMillis();
        logger.info("开始请求算法。。。" + beginMillis);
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
        // ocrId is sent only when a template number is given, and it is placed before the data
        // parameter.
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
        if (bizParam == null) {
            logger.info("业务参数为空，不设置参数");
            // A null map yields an empty list, so callers can append to the result without a null
            // check.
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
            // Entries with an empty key or a blank value are dropped, not sent as empty
            // parameters.
            if (StringUtils.isEmpty(key) || value == null || StringUtils.isEmpty(value.trim())) {
                continue;
            }
            value = value.trim();
            // Full-width commas are normalised, so "a，b" is sent as "a,b".
            if (value.contains("，")) {
                value = value.replace("，", ",");
            }
            list.add(new BasicNameValuePair(entry.getKey(), value));
        }

        return list;
    }

}
