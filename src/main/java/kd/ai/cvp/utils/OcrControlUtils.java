/*
 * Static helpers for the OCR template screens and services. They push data maps into front-end
 * custom controls and turn files from the image and attachment file services into Base64 strings
 * or data URIs. They also split and render PDFs with PDFBox, shrink images, and query or save
 * template, plan and API-call records. The screen methods chain together: they load the template
 * for the model's number, read its reference image as a data URI, merge in stored JSON and send
 * the result to a custom control through setCustomcontrolData. Many of the stream helpers close
 * the stream passed to them, so callers must not reuse it afterwards.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import kd.ai.cvp.common.OcrConstantCommon;
import kd.ai.cvp.common.Enum.DistingushComFileTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.StrictFileTypeValidEnum;
import kd.ai.cvp.entity.OcrImage;
import kd.ai.cvp.entity.OcrTempReferenVO;
import kd.ai.cvp.entity.classifier.ClsPreviewVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * All members are static, and the only fields are the logger and the pixel limit, so calls share
 * no mutable state.
 */
public class OcrControlUtils {

    private static final Log log = LogFactory.getLog(OcrControlUtils.class);

    /**
     * kdllm 图片大小限制
     */
    public static final int KDLLM_IMAGE_MAX_SIZE = 4 * 1024 * 1024;


    /**
     * 获取引导布局总共的页数
     *
     * @param view
     * @return
     */
    public static int getGuideSize(IFormView view) {
        // Reads the tab container with key guidecontent and counts its child controls, so the
        // result is the number of guide steps.
        Tab tab = (Tab) view.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        List<Control> items = tab.getItems();
        return items.size();
    }

    /**
     * 获取引导布局当前指定tab 的名称
     *
     * @param view
     * @return
     */
    public static String getGuideCurrenName(IFormView view) {
        // Returns the key of whichever tab in the guidecontent container is selected, as reported
        // by the Tab control.
        Tab tab = (Tab) view.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        return currentTab;
    }

    /**
     * 前端控件参数设置
     *
     * @param view
     * @param customControlId
     * @param key
     * @param data
     */
    public static void setCustomControlData(IFormView view, String customControlId, String key, Object data) {
        // Sends a two-entry map to the custom control: the caller's value under the given key,
        // plus a flush entry. The flush entry holds a new random 32-character hex string on each
        // call, so two consecutive sends with the same data still carry different payloads.
        HashMap<Object, Object> dataMap = new HashMap<>(2);
        dataMap.put(key, data);
        dataMap.put("flush", UUID.randomUUID().toString().replace("-", ""));
        CustomControl customcontrol = view.getControl(customControlId);
        customcontrol.setData(dataMap);
    }


    /**
     * 前端控件参数设置
     *
     * @param view
     * @param customDiy
     * @param key
     * @param data
     */
    public static void setCustomcontrolData(IFormView view, String customDiy, String key, Object data) {
        // Same payload as setCustomControlData, extended with the current user's helper flags
        // step2HelperStatus and step3HelperStatus read from cvp_template_config by the user id.
        HashMap<Object, Object> dataMap = new HashMap<>(2);
        dataMap.put(key, data);
        dataMap.put("flush", UUID.randomUUID().toString().replace("-", ""));
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        DynamicObject config = getStatusByTemplateConfig(userId);
        // Both flags default to the string 1 when the user has no config row; when a row exists,
        // its stored values are copied as they are.
        String renfenceStatus = "1";
        String distinguishStatus = "1";
        if (config != null) {
            renfenceStatus = config.getString("step2HelperStatus");
            distinguishStatus = config.getString("step3HelperStatus");
        }
        dataMap.put("step2HelperStatus", renfenceStatus);
        dataMap.put("step3HelperStatus", distinguishStatus);
        CustomControl customcontrol = view.getControl(customDiy);
        customcontrol.setData(dataMap);
    }

    /**
     * 前端控件参数设置
     *
     * @param view
     * @param customDiy
     * @param key
     * @param data
     */
    public static void setTdaOrTieCustomcontrolData(IFormView view, String customDiy, String key, Object data) {
        // Works like setCustomControlData: only the key's value and a fresh flush token are sent,
        // without the per-user helper flags.
        HashMap<Object, Object> dataMap = new HashMap<>(2);
        dataMap.put(key, data);
        dataMap.put("flush", UUID.randomUUID().toString().replace("-", ""));
        CustomControl customcontrol = view.getControl(customDiy);
        customcontrol.setData(dataMap);
    }

    /**
     * 获取自定义配置参数，根据userid
     *
     * @param userId
     * @return
     */
    public static DynamicObject getStatusByTemplateConfig(String userId) {
        // 构建查询条件
        QFilter filter = new QFilter("userid", "=", userId);
        // Matches on userid alone and fetches one row with the helper-status fields; callers check
        // the result for null, which setCustomcontrolData treats as the default case.
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = String.join(",", Arrays.asList("id", "userid", "modifydate", "step2HelperStatus", "step3HelperStatus"));
        // 进行数据查询
        DynamicObject config = ORM.create().queryOne("cvp_template_config", selectFields, filters);
        return config;
    }

    /**
     * 图片服务器上的图片转base64
     *
     * @param imageFullUrl
     * @return
     */
    public static String imageToBase64(String imageFullUrl) throws IOException {
        // The resolved full URL is used only for logging. The bytes are read through the image
        // file service with the original path, and the result always carries the PNG data-URI
        // prefix whatever the real format.
        String url = UrlService.getImageFullUrl(imageFullUrl);
        log.info("OCR-模板图片地址: " + url);
        InputStream in = imageFileUrl2Io(imageFullUrl);
        String encode = getImageBase64ByIO(in);
        return encode;
    }

    /**
     * 附件服务器上的图片转base64
     *
     * @param imageFullUrl
     * @return
     */
    public static String imageFileToBase64(String imageFullUrl) throws IOException {
        log.info(String.format("OCR-模板图片地址: %s,转base64方式：附件", imageFullUrl));
        // Same as imageToBase64 but reads from the attachment file service; getImageBase64ByIO
        // adds the PNG data-URI prefix and closes the stream.
        String encode = getImageBase64ByIO(FileServiceFactory.getAttachmentFileService().getInputStream(imageFullUrl));
        return encode;
    }

    /**
     * 图片压缩到大模型接口要求范围内
     *
     * @param tieImage
     */
    public static void resizeImage(ConversionAlgoInfo tieImage) throws IOException {
        // Uses KDLLM_IMAGE_MAX_SIZE as a total pixel budget of 4,194,304, not as a byte count.
        resizeImage(tieImage, KDLLM_IMAGE_MAX_SIZE);
    }

    /**
     * 压缩到指定总像素
     *
     * @param tieImage
     * @param targetTotalPixels
     */
    public static void resizeImage(ConversionAlgoInfo tieImage, long targetTotalPixels) throws IOException {
        // Mutates tieImage. When shrinking is needed, its width and height are overwritten with
        // the new size. In every case that completes, its previewPath is replaced by a data URI of
        // the image, so the original path is no longer on the object afterwards. Width and height
        // must be non-null because they are unboxed for the pixel count.
        Integer imageHeight = tieImage.getImageHeight();
        Integer imageWidth = tieImage.getImageWidth();
        String previewPath = tieImage.getPreviewPath();
        log.info("ocr-图片resize判断,width:{},height:{}", imageWidth, imageHeight);
        //当前图片总像素
        long totalPix = (long) imageWidth * imageHeight;

        // The product is taken in long to avoid int overflow on large images; a zero width or
        // height gives zero and is rejected here with a KDBizException.
        if (0 == totalPix) {
            throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("系统异常，请联系管理员处理。", "OcrControlUtils_0", "ai-cvp-common", new Object[0])));
        }

        // The preview path is mapped to a real storage path first, and the attachment stream is
        // opened with that real path, not with previewPath.
        FileService attService = FileServiceFactory.getAttachmentFileService();
        // 这里要先转为真实路径
        String realPath = attService.getFileServiceExt().getRealPath(previewPath);
        log.info("realPath:{}", realPath);
        InputStream imgInputstream = null;
        try (InputStream in = attService.getInputStream(realPath);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {

            BufferedImage img = null;
            // Example with the default budget: a 4000 by 3000 image has 12,000,000 pixels, above
            // 4,194,304, so it is decoded, shrunk by doResize to 2364 by 1773 and re-encoded as
            // JPEG. An image at or under the budget is encoded from the original stream unchanged.
            if (totalPix > targetTotalPixels) {
                byte[] bytes = StreamHandleUtils.copyStream(in);
                img = doResize(imageWidth, imageHeight, totalPix, bytes, tieImage, targetTotalPixels);
                ImageIO.write(img, "jpeg", outputStream);
                // 需要用更改后的流
                imgInputstream = new ByteArrayInputStream(outputStream.toByteArray());
            } else {
                // 不需要resize
                imgInputstream = in;
            }
            // getFileBase64ByStream accepts only PNG and JPEG content, so an unresized image in
            // another format raises a KDBizException here; the resized branch writes JPEG.
            tieImage.setPreviewPath(getFileBase64ByStream(imgInputstream));
        } finally {
            // 关闭转换所用的输入流
            StreamHandleUtils.closeResource(imgInputstream);
        }
    }

    /**
     * 创建指定宽高的图片对象
     *
     * @param width
     * @param height
     * @param totalPix
     * @param bytes
     * @param tieImage
     * @return
     * @throws IOException
     */
    private static BufferedImage doResize(Integer width, Integer height, long totalPix, byte[] bytes, ConversionAlgoInfo tieImage) throws IOException {

        // Convenience overload that applies the default pixel budget.
        return doResize(width, height, totalPix, bytes, tieImage, KDLLM_IMAGE_MAX_SIZE);
    }

    /**
     * Scales both sides by the square root of targetTotalPixels divided by totalPix, so the area
     * lands at or just under the budget while the aspect ratio is kept. Casting to int rounds each
     * side down. The new size is written back to tieImage before the pixels are drawn.
     */
    private static BufferedImage doResize(Integer width, Integer height, long totalPix, byte[] bytes, ConversionAlgoInfo tieImage, long targetTotalPixels) throws IOException {
        try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
            // Example: 3000 by 3000 is 9,000,000 pixels; 4,194,304 divided by that is about 0.466,
            // whose root is about 0.683. That gives 2047 by 2047, or 4,190,209 pixels.
            double scale = Math.sqrt((double) targetTotalPixels / totalPix);
            int newWidth = (int) (width * scale);
            int newHeight = (int) (height * scale);
            tieImage.setImageWidth(newWidth);
            tieImage.setImageHeight(newHeight);
            log.info("resize:原宽高：{}，新宽高：{}", width + "*" + height, newWidth + "*" + newHeight);

            // Decodes the original bytes; the ByteArrayInputStream over them is closed by the
            // try-with-resources.
            BufferedImage img = ImageIO.read(is);
            // The target is TYPE_INT_RGB with no alpha channel, so transparent source pixels
            // cannot be kept; they are drawn over the white fill below.
            BufferedImage resizeImg = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = resizeImg.createGraphics();

            // ✅ 高质量缩放设置
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // ✅ 填充背景白色（防止透明区域变黑）
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, newWidth, newHeight);

            // ✅ 绘制缩放后的图片
            g2d.drawImage(img, 0, 0, newWidth, newHeight, null);
            // Releases the graphics context; the finished image is encoded by the caller.
            g2d.dispose();

            return resizeImg;
        }
    }


    /**
     * 附件服务器上的pdf转base64
     *
     * @param pdfUrl
     * @return
     * @throws IOException
     */
    public static String pdfToBase64(String pdfUrl) throws IOException {

        // Logs the path with its extension cut off at the last dot, or a placeholder text when the
        // path is blank. The data goes through getPdfBase64ByIO, which adds the PDF data-URI
        // prefix and closes the stream.
        log.info(String.format("fileUrl:%s,转base64方式：附件", !StringUtils.isBlank(pdfUrl) ? pdfUrl.substring(0, pdfUrl.lastIndexOf('.')) : "图片地址为空"));
        return getPdfBase64ByIO(FileServiceFactory.getAttachmentFileService().getInputStream(pdfUrl));
    }

    /**
     * 文件转base64
     *
     * @param fileUrl
     * @param suffixStr
     * @return
     */
    public static String fileToBase64(String fileUrl, String suffixStr) throws IOException {
        // The IMAGE enum value is a comma-separated list compared against the lower-cased suffix,
        // while the PDF value is compared ignoring case; any other suffix returns null. suffixStr
        // must be non-null, as toLowerCase is called on it first.
        if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
            return imageFileToBase64(fileUrl);
        } else if (DistingushComFileTypeEnum.PDF.getVlaue().equalsIgnoreCase(suffixStr)) {
            return pdfToBase64(fileUrl);
        }
        return null;
    }

    /**
     * 文件转base64,去掉头部
     *
     * @param fileUrl
     * @param suffixStr
     * @return
     */
    public static String fileToBase64WithoutHead(String fileUrl, String suffixStr) throws IOException {
        // Strips the header that fileToBase64 added. Images always carry the PNG header from
        // getImageBase64ByIO, even for JPEG files, so removing that one string is enough.
        String base64Str = fileToBase64(fileUrl, suffixStr);
        if (base64Str != null && !(StringUtils.isEmpty(base64Str))) {
            if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                return base64Str.replaceAll("data:image/png;base64,", "");
            } else if (DistingushComFileTypeEnum.PDF.getVlaue().equalsIgnoreCase(suffixStr)) {
                return base64Str.replaceAll("data:application/pdf;base64,", "");
            }
            return null;
        }
        // Null comes back both for an unsupported suffix and for an empty encoding.
        return null;
    }


    /**
     * @param in
     * @return
     * @throws IOException
     */
    private static String getPdfBase64ByIO(InputStream in) throws IOException {
        // Reads the whole stream into memory in 1 KB chunks, encodes it and adds the PDF data-URI
        // header; the input stream is closed in finally even when reading fails.
        try (ByteArrayOutputStream ba = new ByteArrayOutputStream();) {
            byte[] bs = new byte[1024];
            int len;
            while (-1 != (len = in.read(bs))) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] pdfByte = encoder.encode(ba.toByteArray());
            return "data:application/pdf;base64," + new String(pdfByte, "UTF-8");
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * 获取Pdf 第一页
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static InputStream getPDFFirstInputStream(InputStream inputStream) throws IOException {
        // Page numbers here are 1-based, so 1 selects the first page.
        return getPDFInputStreamByIndex(inputStream, 1);

    }

    /**
     * Splits a PDF into pieces of pageStep pages each, saves every piece as a temporary local file
     * and returns the paths in page order. pageStep must be positive, since it is used as a
     * divisor. The source stream is loaded by PDDocument.load but not closed in this method.
     */
    public static List<String> splitPdfNew(InputStream inputStream, String fileNamePrefix, Integer pageStep) throws IOException {

        List<String> localDirList = new ArrayList<>();
        ByteArrayOutputStream byteArrayOutputStream = null;
        PDPage page = null;
        ByteArrayInputStream bInputStream = null;
        try (PDDocument document = PDDocument.load(inputStream)) {

            // Ceiling division follows: 10 pages with a step of 4 gives 2 full pieces plus one for
            // the remainder, so count is 3.
            int pageSize = document.getNumberOfPages();

            //以pageStep切割，有余数时多出1个文件
            int count = pageSize / pageStep + ((pageSize % pageStep) == 0 ? 0 : 1);
            log.info("pageSize : {}, pageStep : {}, count : {}", pageSize, pageStep, count);

            String splitName = null;

            PDDocument doc = null;
            for (int i = 0; i < count; i++) {
                try {
                    doc = new PDDocument();
                    // For that example the pieces cover pages 1 to 4, 5 to 8 and 9 to 10, because
                    // endPage is clamped to pageSize on the last piece.
                    int startPage = i * pageStep;
                    int endPage = startPage + pageStep;
                    //最后一个文件的结束pageSize
                    if (endPage > pageSize) {
                        endPage = pageSize;
                    }
                    // The name pattern is prefix-firstPage_lastPage-pieceNumber_pieceCount.pdf,
                    // all 1-based, so the first piece above becomes prefix-1_4-1_3.pdf.
                    splitName = fileNamePrefix + "-" + (startPage + 1) + "_" + (endPage) + "-" + (i + 1) + "_" + count + ".pdf";

                    for (int index = startPage; index < endPage; index++) {
                        // getPage takes a 0-based index, unlike the 1-based numbers in the file
                        // name.
                        page = document.getPage(index);
                        doc.addPage(page);
                    }
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    // The piece is saved to memory and handed to LocalTempFileCache as a stream.
                    // The piece document and both byte streams are closed in finally for each
                    // piece, so every iteration starts with new objects.
                    doc.save(byteArrayOutputStream);

                    bInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                    //保存切分文件到临时目录
                    localDirList.add(LocalTempFileCache.saveToLocalTempPath(bInputStream, splitName));
                } finally {
                    StreamHandleUtils.closeResource(doc);
                    StreamHandleUtils.closeResource(bInputStream);
                    StreamHandleUtils.closeResource(byteArrayOutputStream);
                }
            }
        }
        return localDirList;
    }

    /**
     * 获取Pdf 指定页，这里不能获取流字节大小
     *
     * @param inputStream
     * @param pageNum     value默认从1开始
     * @return
     * @throws IOException
     */
    public static InputStream getPDFInputStreamByIndex(InputStream inputStream, int pageNum) throws IOException {

        // Extracts one page as a standalone PDF held in memory. The Splitter is limited to pageNum
        // through pageNum, each resulting document is saved into the same buffer and closed, and
        // the buffer's bytes come back as a new stream. Closing a ByteArrayOutputStream has no
        // effect on data already copied out, so the returned stream stays readable.
        ByteArrayOutputStream byteArrayOutputStream = null;
        try (PDDocument doc = PDDocument.load(inputStream)) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            PDDocument onlyOnePageDocument = null;
            // pageNum is 1-based, matching the 1 passed by getPDFFirstInputStream.
            Splitter splitter = new Splitter();
            splitter.setStartPage(pageNum);
            splitter.setEndPage(pageNum);
            // splitPages是一页一页的列表集合。
            List<PDDocument> splitPages = splitter.split(doc);
            ListIterator<PDDocument> pdDocumentListIterator = splitPages.listIterator();
            // 一般情况拆出来就是一个。
            while (pdDocumentListIterator.hasNext()) {
                // Each split document is closed right after saving, while the parent document is
                // still open.
                onlyOnePageDocument = pdDocumentListIterator.next();
                onlyOnePageDocument.save(byteArrayOutputStream);
                onlyOnePageDocument.close();
            }
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        } finally {
            StreamHandleUtils.closeResource(byteArrayOutputStream);
        }

    }

    /**
     * 将Pdf 每一页转为图片保存，并返回IMAGECLS表id值
     *
     * @param pdfStream
     * @return
     * @throws IOException
     */
    public static List<Long> getImageClsFileIdByPdfInputStream(InputStream pdfStream, String fileName) throws IOException {

        // Renders each page at 200 DPI as a PNG, stores it in the attachment service, records a
        // classifier file row for it and collects the returned keys in page order. The caller's
        // stream is loaded but not closed here.
        List<Long> ids = new ArrayList<>();
        try (PDDocument load = PDDocument.load(pdfStream)) {
            int numberOfPages = load.getNumberOfPages();
            // 设置DPI
            float dpi = 200;
            // 创建一个图像渲染器
            PDFRenderer pdfRenderer = new PDFRenderer(load);
            ByteArrayOutputStream byteArrayOutputStream = null;
            for (int i = 0; i < numberOfPages; i++) {
                try {
                    // 渲染图像
                    BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
                    // Each page gets its own buffer, closed in finally. The picture name is the
                    // file name cut at its last dot, plus an underscore and the 1-based page, so
                    // invoice.pdf at page index 1 gives invoice_2.png.
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    // 将渲染的图像保存输出流中，也可以输出一个文件
                    ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
                    // 页码
                    String picFileName = fileName.substring(0, fileName.lastIndexOf(".")).concat("_").concat(i + 1 + ".png");
                    // 生成文件服务URL地址
                    String imageAttUrl = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, picFileName, byteArrayOutputStream.toByteArray());
                    // 保存im文件
                    ClsPreviewVO vo = new ClsPreviewVO();
                    vo.setUrl(imageAttUrl);
                    // File size is left as an empty string; the stored URL and the preview URL
                    // built from it are passed to saveClsFileForPkId along with the 1-based page
                    // number.
                    vo.setFileSize("");
                    vo.setFileName(picFileName);
                    String previewUrl = UrlService.getAttachmentPreviewUrl(imageAttUrl);
                    int pageNum = i + 1;
                    long imageId = CommonUtil.saveClsFileForPkId(vo, imageAttUrl, previewUrl, pageNum);
                    ids.add(imageId);
                } finally {
                    // 需要手动关闭输出流
                    StreamHandleUtils.closeResource(byteArrayOutputStream);
                }
            }
        }
        return ids;
    }


    /**
     * 获取Pdf 图片
     *
     * @param inputStream
     * @return inputStream
     * @throws IOException
     */
    public static List<InputStream> getImageInputStreamsByPdfInputStream(InputStream inputStream) throws IOException {
        // Returns one PNG stream per page in page order, each backed by a full in-memory copy, so
        // memory use grows with page count and DPI.
        List<InputStream> inputStreams = new ArrayList<>();
        try (PDDocument load = PDDocument.load(inputStream)) {
            int numberOfPages = load.getNumberOfPages();
            // 设置DPI
            float dpi = 200;
            // 创建一个图像渲染器
            PDFRenderer pdfRenderer = new PDFRenderer(load);
            for (int i = 0; i < numberOfPages; i++) {
                // 渲染图像
                BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
                // 设置为 try-with-resource
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
                    // 将渲染的图像保存输出流中，也可以输出一个文件
                    ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
                    inputStreams.add(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                }
                // Flushing releases cached data of the rendered page before the next one is
                // rendered; its PNG bytes are already copied into the list.
                bufferedImage.flush();
                // 释放内存资源。
                bufferedImage = null;
            }
        }
        return inputStreams;
    }

    /**
     * 获取Pdf 图片，多页pdf合成一张图片输出，
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    public static InputStream getImageInputStreamByPDFInputStream(InputStream inputStream) throws IOException {
        // Renders every page at 200 DPI and stacks them top to bottom into one PNG; all page
        // images stay in memory until the merged image is drawn.
        PDDocument load = null;
        InputStream imageIn = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            load = PDDocument.load(inputStream);
            int numberOfPages = load.getNumberOfPages();
            // 设置DPI
            float dpi = 200;
            // 创建一个图像渲染器
            PDFRenderer pdfRenderer = new PDFRenderer(load);
            byteArrayOutputStream = new ByteArrayOutputStream();
            List<BufferedImage> pageImages = new ArrayList<>();
            int totalWidth = 0;
            int totalHeight = 0;
            for (int i = 0; i < numberOfPages; i++) {
                // 渲染图像
                BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(i, dpi, ImageType.RGB);
                pageImages.add(bufferedImage);
                // Canvas width is the widest page and height is the sum of all page heights. Pages
                // of 1700 by 2200 and 2200 by 1700 give a 2200 by 3900 canvas, with the second
                // page starting at y 2200. Narrower pages leave white space to their right.
                totalWidth = Math.max(totalWidth, bufferedImage.getWidth());
                totalHeight += bufferedImage.getHeight();
            }
            // A PDF with no pages skips drawing, so the returned stream is empty.
            if (!pageImages.isEmpty()) {
                // 各页按顺序纵向拼接为一张图片
                BufferedImage merged = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = merged.createGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, totalWidth, totalHeight);
                int y = 0;
                for (BufferedImage pageImage : pageImages) {
                    g2d.drawImage(pageImage, 0, y, null);
                    y += pageImage.getHeight();
                }
                g2d.dispose();
                // 将渲染的图像保存输出流中，也可以输出一个文件
                ImageIO.write(merged, "png", byteArrayOutputStream);
            }
            // Closing a byte-array stream has no effect on its data, so closing imageIn and the
            // buffer in finally leaves the returned stream readable.
            imageIn = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            return imageIn;
        } finally {
            if (load != null) {
                load.close();
            }
            if (imageIn != null) {
                imageIn.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.close();
            }
        }

    }


    /**
     * Re-encodes an image as JPEG at quality 0.75 with its pixel size kept, since the scale is 1.
     * When validExcept is true, the bytes are copied and checked by isExcept first: a match
     * returns the original bytes untouched, and a null or empty copy raises a KDBizException. The
     * finally block closes whichever stream inputStream holds by then: the caller's stream when
     * validExcept is false, the in-memory copy otherwise.
     */
    public static InputStream getZipImageInputStream(InputStream inputStream, boolean validExcept) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            if (validExcept) {
                //inputStream 流不能多次使用，拷贝一份使用。
                byte[] bytes = StreamHandleUtils.copyStream(inputStream);
                if (bytes == null || bytes.length < 1) {
                    throw new KDBizException(ResManager.loadKDString("系统异常,请稍后再试。", "OcrControlUtils_4", "ai-cvp-common", new Object[0]));
                }
                // isExcept consumes this stream while reading the header, which is why a new
                // stream over the same bytes is made again for compression.
                inputStream = new ByteArrayInputStream(bytes);
                boolean validFlag = isExcept(inputStream);
                //例外的图片流类型，不再进行图片压缩。
                if (validFlag) {
                    log.info("例外的图片流类型,不再进行图片压缩。");
                    return new ByteArrayInputStream(bytes);
                } else {
                    //判断完类型之后，需要再次赋值，用于压缩。
                    inputStream = new ByteArrayInputStream(bytes);
                }
            }
            // 定义一个ByteArrayOutputStream用于接收压缩后的数据
            byteArrayOutputStream = new ByteArrayOutputStream();
            // 使用Thumbnailator进行图像压缩
            //.scale 为1 时，代表图像尺寸不进行缩放。
            Thumbnails.of(inputStream)
                    .scale(1)  // 指定图像的缩放比例
                    .outputQuality(0.75f)  // 输出质量
                    .outputFormat("jpg")  // 输出格式
                    .toOutputStream(byteArrayOutputStream);  // 将压缩后的数据写入ByteArrayOutputStream
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        } finally {
            StreamHandleUtils.closeResource(byteArrayOutputStream);
            StreamHandleUtils.closeResource(inputStream);
        }

    }


    /**
     * 判断例外的不进行流压缩的类型
     *
     * @param inputStream
     * @return
     */
    private static boolean isExcept(InputStream inputStream) {
        // Returns true when the header hex string from StreamHandleUtils equals the single listed
        // constant. It also returns true when reading the type fails, so an unreadable header
        // skips compression. A blank result or any other value returns false.
        try {
            String typeResult = StreamHandleUtils.getTypeResult(inputStream);
            log.info("current file hex type string:{}", typeResult);
            if (!StringUtils.isEmpty(typeResult)) {
                String hexStr = typeResult;
                //目前例外的类型就这一种。
                if ("52494646".equals(hexStr)) {
                    return true;
                }
            }
        } catch (IOException e) {
            log.error("获取文件类型异常", e);
            //获取类型失败时按例外处理，不进行压缩
            return true;
        }
        return false;
    }


    /**
     * 转字符串
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String getFileBase64ByIO(InputStream in) throws IOException {
        // Plain Base64 of the whole stream with no data-URI header, read in 1 KB chunks; the input
        // is closed in finally.
        try (
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
        ) {
            byte[] bs = new byte[1024];
            int len;
            while (-1 != (len = in.read(bs))) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] pdfByte = encoder.encode(ba.toByteArray());
            return new String(pdfByte, "UTF-8");
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }

    /**
     * 转字符串
     *
     * @param bytes
     * @return
     * @throws IOException
     */
    public static String getFileBase64(byte[] bytes) throws IOException {
        // Header-less Base64 of an in-memory array, with no stream to read or close.
        Base64.Encoder encoder = Base64.getEncoder();
        return new String(encoder.encode(bytes), StandardCharsets.UTF_8);
    }

    /**
     * 图片流获取base64
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String getImageBase64ByIO(InputStream in) throws IOException {
        // Always adds the PNG data-URI header, whatever the bytes are; fileToBase64WithoutHead and
        // base64ToImage strip exactly this header.
        try (
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
        ) {
            byte[] bs = new byte[1024];
            int len;
            while (-1 != (len = in.read(bs))) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] imgByte = encoder.encode(ba.toByteArray());
            return "data:image/png;base64,".concat(new String(imgByte, "UTF-8"));
        } finally {
            StreamHandleUtils.closeResource(in);
        }
    }


    /**
     * 图片流获取base64，按文件类型加头部
     * <p>
     * 这里字节过大，注意oom 的
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String getFileBase64ByStream(InputStream in) throws IOException {

        // The stream is copied into an array once, so the type check and the encoding read the
        // same bytes. The whole file and its Base64 form sit in memory at the same time.
        byte[] bytes = StreamHandleUtils.copyStream(in);
        log.debug("bytes:{}", bytes.length);

        try (
                ByteArrayInputStream input = new ByteArrayInputStream(bytes);
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
        ) {
            String typeResult = StreamHandleUtils.getTypeResult(bytes);
            log.info("typeResult:{}", typeResult);
            // getFileTypeDetail derives the format from the header hex and the bytes. Only png,
            // jpg and jpeg pass the switch below, with the last two sharing the JPEG header.
            // Anything else raises a KDBizException with code ai.cvp.fileerror.
            String fileType = StrictFileTypeValidEnum.getFileTypeDetail(typeResult, bytes);
            log.info("type:{}", fileType);
            byte[] bs = new byte[1024];
            int len;
            while (-1 != (len = input.read(bs))) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] imgByte = encoder.encode(ba.toByteArray());
            String prefix = "";
            switch (fileType) {
                case "png":
                    prefix = "data:image/png;base64,";
                    break;
                case "jpg":
                case "jpeg":
                    prefix = "data:image/jpeg;base64,";
                    break;
                default:
                    // 屏蔽不可识别的图片格式
                    throw new KDBizException(new ErrorCode("ai.cvp.fileerror", ResManager.loadKDString("文件获取类型异常，请联系管理员检查。", "OcrControlUtils_2", "ai-cvp-common", new Object[0])));
            }
            return prefix + new String(imgByte, StandardCharsets.UTF_8);
        } finally {
            // The caller's stream is closed here even when the type check throws.
            StreamHandleUtils.closeResource(in);
        }
    }


    /**
     * @param in      字节流
     * @param maxSize 最大需要判断的大小
     * @return 超过最大 则为true
     * @throws IOException
     */
    public static boolean isGreatThenMax(InputStream in, long maxSize) throws IOException {

        //设置短字节的长度来判断。
        int perSize = 1024 * 8;
        //已读取的字节长度
        long total = 0;

        // Reads in 8 KB chunks and stops as soon as the running total exceeds maxSize, so a large
        // stream is not read in full. The stream is left consumed up to that point and is not
        // closed here. Example: with maxSize 4,194,304 and every read filling the buffer, a 5 MB
        // stream returns true after 513 chunks, at 4,202,496 bytes.
        byte[] bs = new byte[perSize];
        int len;
        while (-1 != (len = in.read(bs))) {
            total += len;
            if (total > maxSize) {
                log.info("超过限制，total:{}", total);
                // The size in the message uses integer division, so 4,194,304 prints as 4 and any
                // limit below 1 MB prints as 0.
                log.info("输入流大于" + (maxSize / (1024 * 1024)) + "mb字节长度");
                return true;
            }
        }
        log.info("正常大小，total:{}", total);
        return false;
    }


    /**
     * 将图片服务器上的文件地址转换为Io流
     *
     * @param imageFullUrl
     * @return
     */
    public static InputStream imageFileUrl2Io(String imageFullUrl) {
        log.info(String.format("OCR-模板图片地址: %s,转base64方式：图片服务器", imageFullUrl));
        // Opens the path on the image file service, whereas fileUrl2Io uses the attachment
        // service; the caller owns the returned stream and must close it.
        FileService imageFileService = FileServiceFactory.getImageFileService();
        InputStream in = imageFileService.getInputStream(imageFullUrl);
        return in;
    }

    /**
     * 将附件服务器上的文件地址转换为Io流
     *
     * @param fileUrl
     * @return
     */
    public static InputStream fileUrl2Io(String fileUrl) {
        log.info("附件服务器获取流：url:" + fileUrl);
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        InputStream in = attachmentFileService.getInputStream(fileUrl);
        return in;
    }

    /**
     * 将picture的Io流转换为Base64。
     *
     * @param in
     * @return
     * @throws IOException
     */
    public static String imageIoToBase64(InputStream in) throws IOException {
        // Same output as getImageBase64ByIO, PNG header included, but it closes the stream itself
        // once reading and encoding finish.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        byte[] bs = new byte[1024];
        int len;
        while (-1 != (len = in.read(bs))) {
            ba.write(bs, 0, len);
        }
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] imgByte = encoder.encode(ba.toByteArray());
        // 加上Base64 头
        String encode = "data:image/png;base64,".concat(new String(imgByte, "UTF-8"));
        in.close();
        return encode;
    }

    /**
     * Strips only the PNG data-URI header, decodes the rest and uploads it to the image file
     * service under the current form's entity; the returned string is what upload gives back. Any
     * other header stays in the string and reaches the Base64 decoder, which rejects characters
     * outside its alphabet.
     */
    public static String base64ToImage(IFormView view, String imageBase64) throws IOException {

        String entityId = view.getEntityId();
        imageBase64 = imageBase64.replaceAll("data:image/png;base64,", "");
        ByteArrayInputStream in = getByteArrayInputStreamByBase64(imageBase64);
        return setUploadFile(entityId, in);

    }

    /**
     * Base64转ByteArrayInputStream
     *
     * @param imageBase64
     */
    public static ByteArrayInputStream getByteArrayInputStreamByBase64(String imageBase64) {
        // Uses the basic Base64 decoder, not the URL-safe one, so the input must contain only
        // Base64 text with no header or line breaks.
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] b = decoder.decode(imageBase64.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < b.length; ++i) {
            if (b[i] < 0) {
                b[i] += 256;
            }
        }
        return new ByteArrayInputStream(b);
    }

    /**
     * 上传文件，获取文件的相对路径
     *
     * @param entityId
     * @param in
     * @return
     */
    public static String setUploadFile(String entityId, InputStream in) {
        // Each upload gets a new random 32-character name ending in .jpg, whatever the real
        // format. The name goes under a path built from tenant, account, entity and file name, so
        // each call stores under a separate name.
        RequestContext rc = RequestContext.get();
        //租户id
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        //fileName
        String fileName = UUID.randomUUID().toString().replace("-", "").concat(".jpg");
        // 租户号/数据中心id/模板id/文件名
        String path = FileNameUtils.getBillImageFileName(tenantId, accountId, entityId, fileName);
        FileService imageFileService = FileServiceFactory.getImageFileService();
        FileItem item = new FileItem(fileName, path, in);
        return imageFileService.upload(item);
    }

    /**
     * 获取文件名
     *
     * @param url
     * @return
     */
    public static String getFileName(String url) {
        // Keeps the last match of word characters, a dot and one of jpeg, jpg or png. For
        // a/b/scan_01.png?v=2 the result is scan_01.png, and a URL with no such name gives an
        // empty string.
        String suffixes = "jpeg|jpg|png";
        String fileName = "";
        Pattern pat = Pattern.compile("[\\w]+[\\.](" + suffixes + ")");
        Matcher mc = pat.matcher(url);
        while (mc.find()) {
            fileName = mc.group();
        }
        return fileName;
    }

    public static void setCustDistData(IFormView view, IDataModel model) throws IOException {
        // Loads the unbound template for the model's number. When it has a reference image, the
        // stored tag JSON is sent to customdistinguish with distinguishPos removed and the image
        // added as a data URI with its file name. Otherwise the control gets an init payload from
        // setCustomInitReferenData.
        DynamicObject currenObjTemp = OcrControlUtils.getCurrenObjTemplate(model);
        String imgeReferenceUrl = (String) currenObjTemp.get("referenceimg");
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            //需要重置此数据
            String disStr = (String) currenObjTemp.get("temptageinfo");
            Map<String, Object> saveMap = new HashMap<>(3);
            String fileName = OcrControlUtils.getFileName(imgeReferenceUrl);
            String imgBase64 = OcrControlUtils.imageToBase64(imgeReferenceUrl);
            if (StringUtils.isNotEmpty(disStr)) {
                saveMap = JSON.parseObject(disStr);
                saveMap.remove("distinguishPos");
            }
            saveMap.put("image", new OcrImage(imgBase64, fileName));
            OcrControlUtils.setCustomcontrolData(view, "customdistinguish", "dataFromSql", saveMap);
        } else {
            OcrControlUtils.setCustomInitReferenData("customdistinguish", "init", view, model);
        }
    }

    /**
     * 设置定位页面信息数据
     *
     * @param view
     * @param model
     * @throws IOException
     */
    public static void setCustRenfData(IFormView view, IDataModel model) throws IOException {
        // Reads reference data from the form model rather than the stored template. anchor is
        // dropped from the saved JSON, and when nothing is saved, referenceData is sent as an
        // empty string so the control still gets that key.
        String imgeReferenceUrl = (String) model.getValue("referenceimg");
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            String fileName = OcrControlUtils.getFileName(imgeReferenceUrl);
            String imgBase64 = OcrControlUtils.imageToBase64(imgeReferenceUrl);
            String temprenfenceinfo = (String) model.getValue("temprenfenceinfo");
            Map<String, Object> saveMap = new HashMap<>(3);
            if (StringUtils.isNotEmpty(temprenfenceinfo)) {
                saveMap = JSON.parseObject(temprenfenceinfo);
                saveMap.remove("anchor");
            } else {
                saveMap.put("referenceData", "");
            }
            saveMap.put("image", new OcrImage(imgBase64, fileName));
            OcrControlUtils.setCustomcontrolData(view, "customrenfence", "dataFromSql", saveMap);
        } else {
            OcrControlUtils.setCustomInitReferenData("customrenfence", "init", view, model);
        }
    }

    public static void setRenfDistData(IFormView view, IDataModel model) throws IOException {
        DynamicObject currenObjTemp = OcrControlUtils.getCurrenObjTemplate(model);
        String imgeReferenceUrl = (String) currenObjTemp.get("referenceimg");
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            String disStr = (String) currenObjTemp.get("temptageinfo");
            String temprenfenceinfo = (String) currenObjTemp.get("temprenfenceinfo");
            // Builds the completion-step payload from two stored JSON fields: the tag JSON minus
            // distinguishPos, plus referenceData from the reference JSON. referenceData defaults
            // to an empty object and becomes null if that JSON lacks the key. Name, number and
            // description come from the form model, and createName from the current user.
            Map<String, Object> saveMap = new HashMap<>(10);
            String fileName = OcrControlUtils.getFileName(imgeReferenceUrl);
            String imgBase64 = OcrControlUtils.imageToBase64(imgeReferenceUrl);
            // A null or blank disStr leaves the map empty.
            if (disStr != null && !("".equals(disStr.trim()))) {
                saveMap = JSON.parseObject(disStr);
                saveMap.remove("distinguishPos");
            }
            //先设置一个默认的空数据。
            saveMap.put("referenceData", new Object());
            if (StringUtils.isNotEmpty(temprenfenceinfo)) {
                Map renMap = JSON.parseObject(temprenfenceinfo);
                saveMap.put("referenceData", renMap.get("referenceData"));
            }
            saveMap.put("image", new OcrImage(imgBase64, fileName));
            saveMap.put("tempName", model.getValue("name"));
            saveMap.put("tempCode", model.getValue("number"));
            saveMap.put("tempReason", model.getValue("description"));
            saveMap.put("createName", RequestContext.get().getUserName());
            OcrControlUtils.setCustomcontrolData(view, "customcomlete", "dataFromSql", saveMap);
        } else {
            // Without a reference image the control receives null under dataFromSql, still with
            // the flush token and helper flags added by setCustomcontrolData.
            OcrControlUtils.setCustomcontrolData(view, "customcomlete", "dataFromSql", null);
        }

    }


    /**
     * 设置自定义控件图片初始化默认值
     *
     * @param comsumer
     * @param key
     * @param view
     * @param model
     * @throws IOException
     */
    public static void setCustomInitReferenData(String comsumer, String key, IFormView view, IDataModel model) throws IOException {
        String url = (String) model.getValue("templateimg");
        // templateimg is used when referenceimg is null or an empty string.
        String imgeReferenceUrl = (String) model.getValue("referenceimg");
        if (StringUtils.isNotEmpty(imgeReferenceUrl)) {
            url = imgeReferenceUrl;
        }
        String fileName = OcrControlUtils.getFileName(url);
        String imgBase64 = OcrControlUtils.imageToBase64(url);
        // The chosen image is wrapped in an OcrTempReferenVO and sent under the caller's key, such
        // as init from setCustDistData and setCustRenfData.
        OcrTempReferenVO initVO = new OcrTempReferenVO(new OcrImage(imgBase64, fileName));
        OcrControlUtils.setCustomcontrolData(view, comsumer, key, initVO);
    }

    /**
     * 根据编码获取未绑定的模板
     *
     * @param number
     * @return
     */
    public static DynamicObject getOprationObjByTempalteNumber(String number) {
        // Only rows with bindingdata 0 match, and the row is read through the business data cache.
        QFilter filter = new QFilter("number", "=", number);
        filter.and("bindingdata", "=", "0");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
        return template;
    }

    /**
     * 根据编码获取未绑定或有效状态为1、2的模板
     *
     * @param number
     * @return
     */
    public static DynamicObject getObjByTempalteNumber(String number) {
        // The condition is: number equals the argument and at least one of bindingdata is 0,
        // isvalid is 1 or isvalid is 2. A bound template still matches when its isvalid is 1 or 2.
        QFilter filter = new QFilter("number", "=", number);
        QFilter bindFilter = new QFilter("bindingdata", "=", "0");
        QFilter qFilter = new QFilter("isvalid", "=", "1");
        QFilter qFilter1 = new QFilter("isvalid", "=", "2");
        QFilter orQFilter = bindFilter.or(qFilter).or(qFilter1);
        QFilter[] filters = new QFilter[]{filter.and(orQFilter)};
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
        return template;
    }

    /**
     * 判断方案编码是否存在
     *
     * @param number
     * @return
     */
    public static boolean objByPlanNumberExit(String number) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{filter};
        // Existence check on number alone; no fields are loaded.
        return QueryServiceHelper.exists("cvp_plan", filters);
    }

    /**
     * 根据编码获取方案
     *
     * @param number
     * @return
     */
    public static DynamicObject getObjByPlanNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{filter};
        // Returns a plain query row with the listed fields, unlike the cache loads used for
        // templates.
        String selectFields = "id,number,description,useclassifier,templateconfig,createdate,modifydate,templatenumber";
        DynamicObject plan = QueryServiceHelper.queryOne("cvp_plan", selectFields, filters);
        return plan;
    }

    /**
     * 根据业务对象获取方案
     *
     * @param businessObject
     * @return
     */
    public static DynamicObject getObjByPlanBusinessObject(String businessObject) {
        QFilter filter = new QFilter("businessobject", "=", businessObject);
        QFilter[] filters = new QFilter[]{filter};
        // Same fields as getObjByPlanNumber except useclassifier, filtered on businessobject
        // instead of number.
        String selectFields = "id,number,description,templateconfig,createdate,modifydate,templatenumber";
        DynamicObject plan = QueryServiceHelper.queryOne("cvp_plan", selectFields, filters);
        return plan;
    }

    /**
     * 根据编码获取未绑定的模板，并生成新的主键
     *
     * @param number
     * @return
     */
    public static DynamicObject getTemplateEditByNumber(String number) {
        QFilter filterNumber = new QFilter("number", "=", number);
        filterNumber.and("bindingdata", "=", "0");
        QFilter[] filters = new QFilter[]{filterNumber};
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache("cvp_template", filters);
        // The loaded template's id is replaced with a new key from DB.genLongId, so the returned
        // object no longer carries the stored row's id. The template must exist, as set is called
        // on it directly.
        long pkId = DB.genLongId("cvp_template");
        template.set("id", pkId);
        return template;
    }

    /**
     * 根据编码获取指定对象中未绑定的数据
     *
     * @param objStr
     * @param number
     * @return
     */
    public static DynamicObject getObjCacheByNumber(String objStr, String number) {
        // General form of getOprationObjByTempalteNumber for any entity named by objStr;
        // getBindingObjCacheByNumber is the same with bindingdata 1.
        QFilter filter = new QFilter("number", "=", number);
        filter.and("bindingdata", "=", "0");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(objStr, filters);
        return obj;
    }

    /**
     * 根据编码获取指定对象中已绑定的数据
     *
     * @param objStr
     * @param number
     * @return
     */
    public static DynamicObject getBindingObjCacheByNumber(String objStr, String number) {
        QFilter filter = new QFilter("number", "=", number);
        filter.and("bindingdata", "=", "1");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(objStr, filters);
        return obj;
    }

    /**
     * 根据方案编码获取方案配置
     *
     * @param planNumber
     * @return
     */
    public static DynamicObject[] getPlanConfigObjByNumbers(String planNumber) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        // The four-argument getObjByNumbers always compares with equals; the five-argument
        // overload further down takes the operator as its first argument.
        return getObjByNumbers("cvp_plan_config", "plannumber", selectFields, planNumber);
    }

    public static DynamicObject[] getObjByNumbers(String objStr, String key, String selectFields, String planNumber) {
        QFilter filter = new QFilter(key, "=", planNumber);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection query = QueryServiceHelper.query(objStr, selectFields, filters);
        DynamicObject[] dynamicObjects = query.toArray(new DynamicObject[0]);
        return dynamicObjects;
    }

    /**
     * 根据方案编码获取方案配置集合
     *
     * @param planNumber
     * @return
     */
    public static DynamicObjectCollection getPlanConfigObjList(Object planNumber) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        // Returns the queried collection as it is, without copying it to an array.
        return getObjListByNumbers("cvp_plan_config", "plannumber", selectFields, planNumber);
    }

    public static DynamicObjectCollection getObjListByNumbers(String objStr, String key, String selectFields, Object planNumber) {
        QFilter filter = new QFilter(key, "=", planNumber);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection query = QueryServiceHelper.query(objStr, selectFields, filters);
        return query;
    }

    /**
     * 根据当前模型的编码获取模板
     *
     * @param model
     * @return
     */
    public static DynamicObject getCurrenObjTemplate(IDataModel model) {
        // The stored template is found by the model's number field, so it must exist under that
        // number and still be unbound.
        String ftempnumber = (String) model.getValue("number");
        return getOprationObjByTempalteNumber(ftempnumber);
    }

    /**
     * 根据当前模型的主键获取模板
     *
     * @param model
     * @return
     */
    public static DynamicObject getCurrenObjTemplateByKey(IDataModel model) {
        Object pkValue = model.getDataEntity().getPkValue();
        // Loads by the form's primary key from cvp_template, without any binding filter.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "cvp_template");
        return dynamicObject;
    }

    public static List<DynamicObject> getPlanConfigObjByKey(String qcp, String key, Object v) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        // qcp is the comparison operator given to QFilter, for example equals with one value, or
        // in with the array from getPlanConfigObjByTemplateKey. The result array is wrapped as a
        // fixed-size list.
        DynamicObject[] configs = getObjByNumbers(qcp, "cvp_plan_config", key, selectFields, v);
        return Arrays.asList(configs);
    }

    public static List<DynamicObject> getPlanConfigObjByTemplateKey(String qcp, String key, Object[] v) {
        String selectFields = "id,plannumber,templatenumber,templateconfig";
        DynamicObject[] configs = getObjByNumbers(qcp, "cvp_plan_config", key, selectFields, v);
        return Arrays.asList(configs);
    }

    public static DynamicObject[] getObjByNumbers(String qcp, String objStr, String key, String selectFields, Object v) {
        QFilter filter = new QFilter(key, qcp, v);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection query = QueryServiceHelper.query(objStr, selectFields, filters);
        DynamicObject[] dynamicObjects = query.toArray(new DynamicObject[0]);
        return dynamicObjects;
    }

    /**
     * 前缀加当前时间戳生成编码
     *
     * @param per
     * @return
     */
    public static String geNumberCode(String per) {
        // Appends epoch milliseconds to the prefix; two calls with the same prefix in the same
        // millisecond give the same code.
        long number = new Date().getTime();
        return per + number;
    }

    /**
     * 最新前端通用js回调接口 兼容之前旧api接口的弹框。
     *
     * @param view
     * @param eventName
     * @param args
     * @return
     */
    public static boolean checkWebStatus(IFormView view, String eventName, String args) {
        // Returns true for every resultData event, even when code matches neither 100 nor 0 and
        // nothing is shown. Any other event name returns false without parsing args.
        if ("resultData".equals(eventName)) {
            JSONObject resultMap = JSON.parseObject(args);
            String code = (String) resultMap.get("code");
            String message = resultMap.getString("message");
            if ("100".equals(code)) {
                view.showSuccessNotification(message);
            } else if ("0".equals(code)) {
                if (StringUtils.isEmpty(message)) {
                    log.info("未知错误，请联系管理员查看。");
                    // On code 0 a blank message is replaced by a localized generic error text
                    // before the tip is shown.
                    message = ResManager.loadKDString("未知错误，请联系管理员查看。", "OcrControlUtils_3", "ai-cvp-common", new Object[0]);
                }
                view.showTipNotification(message);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 解决现有接口返回中文乱码的情况
     *
     * @param string
     * @return
     */
    public static String unicodeDecode(String string) {
        if (StringUtils.isEmpty(string)) {
            return string;
        }
        StringBuilder ss = new StringBuilder();
        // Builds a regex for a literal backslash, the letter u and four hex digits; group 1 is the
        // full escape and group 2 the digits.
        ss.append("(\\\\u(\\p{XDigit}");
        ss.append("{4}))");
        Pattern pattern = Pattern.compile(ss.toString());
        Matcher matcher = pattern.matcher(string);
        while (matcher.find()) {
            char ch = (char) Integer.parseInt(matcher.group(2), 16);
            string = string.replace(matcher.group(1), ch + "");
        }

        return string;
    }

    /**
     * 保存api接口调用记录
     *
     * @param invokeType
     * @param repCode
     * @param templateID
     * @param templateName
     * @param callTime
     * @param rc
     * @param businessObject
     */
    public static void saveApiInfo(String invokeType, int repCode, Object templateID, String templateName, long callTime, RequestContext rc
            , String businessObject, Object resultInfo) {
        // Creates one cvp_api_invoke_info row per call and saves it at once; createdate is the
        // save time, while callTime is stored as given.
        DynamicObject apiInfo = ORM.create().newDynamicObject("cvp_api_invoke_info");
        String businessName = "";
        try {
            // A missing business object is logged and leaves callobjectname empty instead of
            // stopping the save.
            businessName = MetadataServiceHelper.getDataEntityType(businessObject).getDisplayName().getLocaleValue();
        } catch (Exception e) {
            log.error("业务对象：{}不存在", businessObject);
        }
        apiInfo.set("createdate", new Date());
        apiInfo.set("calltime", callTime);
        apiInfo.set("errorcode", String.valueOf(repCode));
        apiInfo.set("traceid", rc.getTraceId());
        apiInfo.set("templateid", templateID);
        apiInfo.set("templatename", templateName);
        apiInfo.set("callobjectid", businessObject);
        apiInfo.set("callobjectname", businessName);
        apiInfo.set("userid", String.valueOf(rc.getCurrUserId()));
        apiInfo.set("username", rc.getUserName());
        apiInfo.set("status", invokeType);
        // A null resultInfo is stored as an empty string; other values are stored as their
        // toString text.
        apiInfo.set(OcrConstantCommon.OcrInvokeInfo.result_info, Objects.toString(resultInfo, ""));
        SaveServiceHelper.save(new DynamicObject[]{apiInfo});
    }
}
