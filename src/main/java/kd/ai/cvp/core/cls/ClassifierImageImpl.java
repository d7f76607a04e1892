/*
 * Classifies a single image file by sending it, along with the classification templates, to the
 * remote /template/classify service in one multipart request, then wrapping the reply in a
 * ClsProcessResult. The image is read from storage through the shared file service using the
 * target's URL. It is uploaded as-is and reported back under that same URL, with no re-saved copy.
 * A service error code becomes a failure entry for the image, and any exception is logged and
 * rethrown as a KDBizException. ClassifierProxy.execute selects this class for image file types.
 */
package kd.ai.cvp.core.cls;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.apache.pdfbox.io.IOUtils;

/**
 * 分类器 图片分类
 */
public class ClassifierImageImpl extends ClassifierProxy {

    /**
     * 日志模块
     */
    private static Log LOGGER = LogFactory.getLog(ClassifierImageImpl.class);

    /**
     * Shared instance handed out by ClassifierProxy; the class has no instance fields, so one
     * object serves every call.
     */
    public static final ClassifierImageImpl instance = new ClassifierImageImpl();

    @Override
    public ClsProcessResult classify(StorageTypeEnum storageType, ClsTargetFile file, List<ClsInfo> classifierInfos, int covertPageMaxSize) {
        try (InputStream fin = CvpFileServiceUtils.getFileIn(storageType, file.getUrl())) {
            // One generated id names the uploaded part and is also the image id that result and
            // failure entries are keyed by.
            String imagesId = String.valueOf(DB.genLongId("cvp_classifier"));
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            entityBuilder.setCharset(StandardCharsets.UTF_8);
            entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The part is always given a .png extension, whatever the source image's actual type.
            String fileName = String.format("%s.png", imagesId);
            byte[] fileBytes = IOUtils.toByteArray(fin);
            String fullUrl = file.getUrl();
            List<ClsFileInfo> fileInfos = new ArrayList<>(1);
            // A single image is always recorded as page 1 of its file, and the original storage
            // URL is kept because nothing is written back.
            ClsFileInfo clsFileInfo = new ClsFileInfo(Long.parseLong(file.getFileId()), imagesId, fullUrl, storageType, 1);
            entityBuilder.addPart("acrFiles", new ByteArrayBody(fileBytes, fileName));
            StringBody stringBody = new StringBody(JsonUtil.encodeToString(classifierInfos), ContentType.create("text/plain", Consts.UTF_8));
            entityBuilder.addPart("acrInfos", stringBody);
            HttpEntity httpEntity = entityBuilder.build();
            StopWatch watch = new StopWatch();
            watch.start();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/classify", httpEntity);
            ClsAlgoResult algoResult = JSON.parseObject(resultStr, ClsAlgoResult.class);
            watch.stop();
            fileInfos.add(clsFileInfo);
            ClsAlgoResultData data = algoResult.getData();
            // A non-zero error code discards any returned data and substitutes one failure entry
            // for this image's id, carrying the code and description.
            if (0 != algoResult.getErrorCode()) {
                ClsAlgoResultData.ClassifierInfo classifierInfo = new ClsAlgoResultData.ClassifierInfo(imagesId, algoResult.getErrorCode(), algoResult.getDescription());
                data = new ClsAlgoResultData();
                data.getClsFailure().add(classifierInfo);
            }
            // Responses longer than 200 characters are cut before logging; the elapsed time covers
            // both the remote call and the JSON parsing.
            LOGGER.info(String.format("视觉识别服务-分类器,图片分类任务完成，耗时：%s秒,请求返回结果：%s", watch.getTime(TimeUnit.SECONDS), resultStr.length() > 200 ? resultStr.substring(0, 199) : resultStr));
            return new ClsProcessResult(fileInfos, data);
        } catch (Exception ex) {
            String message = ResManager.loadKDString(String.format("视觉识别服务-分类器 图片分类任务异常: %s", ex.getMessage()),
                    "ClassifierImageImpl_0", "ai-cvp-common");
            LOGGER.error(message, ex);
            throw new KDBizException(message);
        }
    }
}
