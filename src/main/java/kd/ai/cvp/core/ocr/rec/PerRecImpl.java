/*
 * Sends one file to a preset recognition API named by the parameters and returns the response
 * text. The request body is chosen from the API path: the five-element VAT invoice endpoint gets
 * the stream as a file entity. Every other endpoint gets a URL-encoded form carrying the file as
 * Base64 under a field name that depends on the path. Any failure is logged and replaced by a
 * single generic business exception.
 */
package kd.ai.cvp.core.ocr.rec;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.core.ocr.AbsRec;
import kd.ai.cvp.entity.classifier.param.ClsRecParams;
import kd.ai.cvp.entity.classifier.param.ClsRecPreParams;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 预置算法识别
 */
public class PerRecImpl extends AbsRec {

    private static final Log LOGGER = LogFactory.getLog(PerRecImpl.class);

    /**
     * 预置算法识别
     *
     * @param params
     * @return
     */
    @Override
    public String recognize(ClsRecParams params) {
        ClsRecPreParams param = (ClsRecPreParams) params;
        String fileBase64 = null;
        // The path is checked before any stream is opened, so a blank path ends here without
        // touching storage.
        if (StringUtils.isEmpty(param.getFilePath())) {
            throw new KDBizException(ResManager.loadKDString("待识别文件不存在，请稍后重试", "PerRecImpl_0", "ai-cvp-common", new Object[0]));
        }
        try (InputStream  zipIn = getRecIn(param.getStorageType(), param.getFilePath())){

            HttpEntity httpEntity;
            // Exact string match on the API path; this endpoint receives the raw stream under the
            // field name file instead of Base64.
            if ("/vatinvoice/recognition/five".equals(param.getApi())) {
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(zipIn, "file");
            } else {
                List<NameValuePair> list = new ArrayList<>(2);
                // If no stream was returned, fileBase64 stays null and the request is sent with a
                // null image field.
                if (zipIn != null) {
                    fileBase64 = OcrControlUtils.getFileBase64ByIO(zipIn);
                }
                if ("/presetocr/idcard/recognize".equals(param.getApi())) {
                    // 表示证件正反面初始值
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                    String cardSide = null;
                    // The side comes from the field enum class on the parameters: IDCBEnum sends
                    // FRONT and IDCFEnum sends BACK. Any other class sends a null cardSide.
                    if (IDCBEnum.class.equals(param.getClazz())) {
                        cardSide = "FRONT";
                    } else if (IDCFEnum.class.equals(param.getClazz())) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));

                } else if ("/template/bankTicket".equals(param.getApi())
                        || "/presetocr/general/spotting".equals(param.getApi())) {
                    list.add(new BasicNameValuePair("imageBase64", fileBase64));
                } else {
                    list.add(new BasicNameValuePair("imageData", fileBase64));
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);

            }
            return OcrHttpClientUtils.kdCloudHttpClientPost(param.getApi(), httpEntity);
        } catch (Exception e) {
            // The original exception is only logged; the exception thrown here carries the fixed
            // message, so callers cannot tell a storage error from a request error.
            String message = ResManager.loadKDString("视觉识别-组合识别，预置模板识别异常", "PerRecImpl_1",
                    "ai-cvp-common", new Object[0]);
            LOGGER.error(message, e);
            throw new KDBizException(message);
        }
    }
}
