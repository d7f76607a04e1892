/*
 * Sends one image to the custom-template endpoint as a multipart form, with the image under
 * imageFile and the template id under ocrId, and returns the response text. The image comes from
 * getRecIn in the base class. Any failure, including a missing file path, is logged and rethrown
 * as a KDBizException whose message names the template number and the response received so far.
 */
package kd.ai.cvp.core.ocr.rec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.ai.cvp.core.ocr.AbsRec;
import kd.ai.cvp.entity.classifier.param.ClsRecOcrParams;
import kd.ai.cvp.entity.classifier.param.ClsRecParams;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class OcrRecImpl extends AbsRec {

    private static final Log LOGGER = LogFactory.getLog(OcrRecImpl.class);

    /**
     * 自定义模板识别
     *
     * @param params
     * @return
     */
    @Override
    public String recognize(ClsRecParams params) {
        String result = null;
        ClsRecOcrParams param = (ClsRecOcrParams) params;
        // The stream is opened before the path check, so an unsupported storage type fails here
        // first. Both failures are caught below and rethrown with the template message.
        try (InputStream in = getRecIn(param.getStorageType(), param.getFilePath())) {
            if (StringUtils.isEmpty(param.getFilePath())) {
                throw new KDBizException(ResManager.loadKDString("待识别文件不存在，请稍后重试", "OcrRecImpl_0", "ai-cvp-common",
                        new Object[0]));
            }
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(StandardCharsets.UTF_8);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The file name is a fresh random UUID with a .png suffix, so no two uploads share a
            // name.
            String fileName = String.format("%s.png", UUID.randomUUID().toString());
            builder.addBinaryBody("imageFile", in, ContentType.MULTIPART_FORM_DATA, fileName);
            builder.addTextBody("ocrId", param.getOcrId());
            HttpEntity httpEntity = builder.build();
            result = OcrHttpClientUtils.kdCloudHttpClientPost("/template/recognize", httpEntity);
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("模版编号：%s - " +
                            "自定义模板算法端识别异常,识别结果为: %s", "OcrRecImpl_1",
                    "ai-cvp-common", new Object[0]),
                    param.getTemplateNumber(), result);
            LOGGER.error(message, e);
            throw new KDBizException(message);
        }

        return result;
    }
}
