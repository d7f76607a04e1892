/*
 * Classifies a PDF by rendering its leading pages to PNG images, storing each image, and sending
 * all of them with the classification templates to the remote /template/classify service in one
 * multipart request. Pages are processed in order from the first, up to the page cap passed in
 * from ClassifierProxy.execute. Each page gets its own generated id, which links the uploaded
 * part, the saved file and the service's per-image results. The returned ClsProcessResult lists
 * the stored page images and the service's result data, or one failure entry per page when the
 * service reports an error.
 */
package kd.ai.cvp.core.cls;

import com.alibaba.fastjson.JSON;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.entity.classifier.ClsAlgoResult;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.ai.util.JsonUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 分类器 PDF 图片分类
 */
public class ClassifierPDFImpl extends ClassifierProxy {

    /**
     * 日志模块
     */
    private static Log LOGGER = LogFactory.getLog(ClassifierPDFImpl.class);

    /**
     * Rendering resolution for every page; a higher value makes each PNG part, and so the request,
     * larger.
     */
    private static final int covert_images_dpi = 300;

    private static final int algo_max_size = 10;

    /**
     * Shared instance that ClassifierProxy selects for files whose type is pdf.
     */
    public static final ClassifierPDFImpl instance = new ClassifierPDFImpl();

    @Override
    public ClsProcessResult classify(StorageTypeEnum storageType, ClsTargetFile file, List<ClsInfo> classifierInfos, int covertPageMaxSize) {
        try (InputStream fin = CvpFileServiceUtils.getFileIn(storageType, file.getUrl())) {
            // The nested try blocks close the document before the underlying input stream.
            try (PDDocument doc = PDDocument.load(fin)) {
                int pages = doc.getNumberOfPages();
                // Only the first covertPageMaxSize pages are handled: a 12-page PDF with a cap of
                // 10 renders pages 1 to 10, while a 3-page PDF renders all 3.
                int execSize = Math.min(pages, covertPageMaxSize);
                PDFRenderer pdfReader = new PDFRenderer(doc);
                List<ClsFileInfo> claFiles = new ArrayList<>(execSize);
                // Ids are reserved in one batch, one per processed page, so imagesIds[i] belongs
                // to page i+1.
                long[] imagesIds = DB.genLongIds("cvp_classifier", execSize);
                MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                entityBuilder.setCharset(StandardCharsets.UTF_8);
                entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                for (int i = 0; i < execSize; i++) {
                    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                        // The renderer takes zero-based page indexes, and RGB output carries no
                        // alpha channel into the PNG.
                        BufferedImage bufferedImage = pdfReader.renderImageWithDPI(i, covert_images_dpi, ImageType.RGB);
                        ImageIO.write(bufferedImage, "png", out);
                        // Releases the rendered image's resources once its PNG bytes are written;
                        // the encoded bytes stay held by the builder until the request is sent.
                        bufferedImage.flush();
                        String fileName = String.format("%s.png", imagesIds[i]);
                        byte[] filesBytes = out.toByteArray();
                        entityBuilder.addPart("acrFiles", new ByteArrayBody(filesBytes, fileName));
                        // The same bytes that are uploaded are also saved to storage, and the URL
                        // returned here is what the result reports for this page.
                        String fullUrl = CvpFileServiceUtils.saveFile(storageType, fileName, filesBytes);
                        ClsFileInfo clsFileInfo = new ClsFileInfo(Long.parseLong(file.getFileId()), String.valueOf(imagesIds[i]), fullUrl, storageType, i + 1);
                        claFiles.add(clsFileInfo);
                    }
                }
                StringBody stringBody = new StringBody(JsonUtil.encodeToString(classifierInfos), ContentType.create("text/plain", Consts.UTF_8));
                entityBuilder.addPart("acrInfos", stringBody);
                HttpEntity httpEntity = entityBuilder.build();
                StopWatch watch = new StopWatch();
                watch.start();
                // All pages go in a single request, so one remote call covers the whole processed
                // range.
                String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/classify", httpEntity);
                watch.stop();
                ClsAlgoResult clsAlgoResult = JSON.parseObject(resultStr, ClsAlgoResult.class);
                ClsAlgoResultData data = clsAlgoResult.getData();
                // A non-zero error code replaces whatever data came back with one failure entry per
                // page, keyed by the page's image id, carrying the code and description.
                if (0 != clsAlgoResult.getErrorCode()) {
                    data = new ClsAlgoResultData();
                    for (int i = 0; i < execSize; i++) {
                        data.getClsFailure().add(new ClsAlgoResultData.ClassifierInfo(String.valueOf(imagesIds[i]), clsAlgoResult.getErrorCode(), clsAlgoResult.getDescription()));
                    }
                }
                // Logged responses are truncated when longer than 200 characters; the timing here
                // covers only the remote call, since the watch stops before parsing.
                LOGGER.info(String.format("视觉识别服务-分类器,分类任务完成，耗时：%s秒,请求返回结果：%s", watch.getTime(TimeUnit.SECONDS), resultStr.length() > 200 ? resultStr.substring(0, 199) : resultStr));
                return new ClsProcessResult(claFiles, data);
            }
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("视觉识别服务-分类器,分类任务异常", "ClassifierPDFImpl_0", "ai-cvp-common") + ex);
        }
    }
}
