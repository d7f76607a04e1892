/*
 * Base for document extraction services: it holds the per-task state given to init, handles images
 * found in a document, and finishes a task. processPics optionally runs general OCR on each image
 * through reqOcr, then uploads every image with uploadToCosmic to get a permanent URL, writing the
 * results back onto each image object. updateDB writes the final status and layout onto the task
 * row, reports license use and sends the callback payload made by buildResult. release drops the
 * file bytes once a run is over; subclasses supply extract and updateExtractVO.
 */
package kd.ai.cvp.core.ie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kd.ai.cvp.common.Enum.OcrHandleTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.ExtractFileInfoVO;
import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.entity.ie.PicAndPdfTextLineVO;
import kd.ai.cvp.entity.ie.PicInfoVO;
import kd.ai.cvp.entity.ie.PicsInfo;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public abstract class ExtractServiceAbstract implements ExtractService {


    private static Log logger = LogFactory.getLog(ExtractServiceAbstract.class);
    // 是否进行表格识别/结构化
    private boolean extractTable;
    // 是否识别文档中图片的文字信息
    private boolean extractImageInDoc;
    private String traceId;
    private long taskId;
    /**
     * Holds the document bytes between init and release.
     */
    private ExtractFileInfoVO fileInfo;

    @Override
    public void init(String traceId, long taskId, ExtractFileInfoVO fileInfo, boolean extractTable, boolean extractImageInDoc) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.fileInfo = fileInfo;
        this.extractTable = extractTable;
        this.extractImageInDoc = extractImageInDoc;
    }

    @Override
    public void release() {
        //将占用的内存资源释放
        if (fileInfo != null && fileInfo.getBytes() != null) {
            fileInfo.setBytes(null);
            fileInfo = null;
        }
    }


    @Override
    public void processPics(List<PicsInfo> picsList, boolean extractImageInDoc) {
        // Null or empty lists, and image groups with no images, are skipped. Each image goes
        // through two steps, each with its own catch. An OCR failure and an upload failure are
        // logged separately, but both abort the whole run with the same business exception, error
        // code 40000.
        if (CollectionUtils.isNotEmpty(picsList)) {
            for (PicsInfo picsInfo : picsList) {
                List<PicInfoVO> list = picsInfo.getList();
                if (CollectionUtils.isNotEmpty(list)) {
                    for (PicInfoVO picInfoVO : list) {
                        byte[] picBytes = picInfoVO.getBytes();
                        try {
                            // OCR runs only when the flag passed in is set, not the field from
                            // init; a null reply leaves the image's words and lines unset.
                            if (extractImageInDoc) {
                                JSONObject reqOcr = null;
                                reqOcr = reqOcr(picBytes);
                                if (null != reqOcr) {
                                    // The reply's "words_result" array becomes the text lines and
                                    // its "combined_result" string becomes the full text.
                                    List<PicAndPdfTextLineVO> textLines = JSON.parseArray(reqOcr.getJSONArray("words_result").toJSONString(), PicAndPdfTextLineVO.class);
                                    picInfoVO.setPicWords(reqOcr.getString("combined_result"));
                                    picInfoVO.setTextLines(textLines);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("ocr识别异常", e);
                            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("ocr识别异常，请联系管理员处理。", "ExtractServiceAbstract_0", "ai-cvp-common")));
                        }
                        try {
                            // Every image is uploaded, whether OCR ran or not, under a random
                            // 32-character hex name with the UUID's dashes removed.
                            String fileName = UUID.randomUUID().toString().replace("-", "");
                            picInfoVO.setPicCosmicUrl(uploadToCosmic(picBytes, fileName));
                        } catch (Exception e) {
                            logger.error("上传苍穹失败", e);
                            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("ocr识别异常，请联系管理员处理。", "ExtractServiceAbstract_0", "ai-cvp-common")));
                        }
                    }
                }
            }
        }
    }


    /**
     * Takes the part of the name before the last dot, or else a new random name. For example,
     * "chart.png" gives "chart", while the dotless names from processPics fall through to a fresh
     * UUID. The image is always stored with the "jpg" extension under the "cvp_tda_task_image"
     * key, and the permanent URL is returned.
     */
    private String uploadToCosmic(byte[] picBytes, String fileName) throws IOException {
        String name = "";
        if (StringUtils.isNotEmpty(fileName) && fileName.contains(".")) {
            name = fileName.substring(0, fileName.lastIndexOf("."));
        }
        if (StringUtils.isEmpty(name)) {
            name = UUID.randomUUID().toString().replace("-", "");
        }
        // try-with-resources closes the stream even if the upload throws.
        try (ByteArrayInputStream input = new ByteArrayInputStream(picBytes)) {

            return CommonUtil.getPermanentUrlByImageService(input, name, "jpg", "cvp_tda_task_image");
        }
    }

    /**
     * Saves the image as Base64 text to a temp file, sends it to the general OCR template and
     * returns the parsed data. Empty bytes encode to an empty string, so no request is made. Null
     * is also returned when the service reports a non-zero error code or no data.
     */
    private JSONObject reqOcr(byte[] picBytes) throws Exception {
        Charset utf8 = StandardCharsets.UTF_8;
        String picStr = new String(Base64.getEncoder().encode(picBytes), utf8);
        if (StringUtils.isNotEmpty(picStr)) {

            //调用算法服务进行OCR识别
            String tempFileId = CommonUtil.saveTempfile(picStr);
            String paramKey = "ocrGeneral";
            String templateNumber = "OPM-GeneralSpotting";
            int requestType = 2;
            OcrHandleTypeEnum handleTypeEnum = OcrHandleTypeEnum.TYPE_IMG;

            AlgoResultData resultData = CommonUtil.requestAlgoForResult(new HashMap<>(1), picStr, tempFileId, paramKey,
                    templateNumber, traceId, requestType, handleTypeEnum);
            if (resultData != null && resultData.getErrorCode() == 0) {
                Object data = resultData.getData();
                if (data != null) {
                    JSONObject jsonObject = JSON.parseObject(data.toString());

                    return jsonObject;
                }
            }
        }
        return null;
    }


    @Override
    public boolean updateDB(ExtractResultVO resultVO, long taskId) {
        // ComplexExcelExtractService overrides this with the same steps and its own resource keys.
        // A null result or task id 0 means "error" and an empty layout. The row's message, status,
        // empty page info, layout JSON, callback outcome and modify time are set, then saved once.
        DynamicObject taskObj = CommonUtil.queryDBForUpdate(String.valueOf(taskId));
        String callback = taskObj.getString("callback");
        String status = "";
        List<DocTotalRecLayoutDataVO> layoutList = new ArrayList<>();
        if (resultVO == null || taskId == 0) {
            status = "error";
            taskObj.set("progressinfo", ResManager.loadKDString("提取失败，请联系管理员处理。", "ExtractServiceAbstract_2", "ai-cvp-common"));
        } else {
            status = "success";
            taskObj.set("progressinfo", ResManager.loadKDString("复杂文档提取完成。", "ExtractServiceAbstract_1", "ai-cvp-common"));
            layoutList = resultVO.getLayoutList();
        }
        //核销许可
        logger.info("核销许可：taskId:{}", taskId);
        LicenseUtils.ensureCallNumToAlgoAsync("success".equals(status), "AI_CVP_EXT", String.valueOf(taskId),
                SourceTypeEnum.COMPLEX_DOC_EXTRACT);
        logger.info("核销完毕。。。taskId:{}", taskId);
        taskObj.set("extractstatus", status);
        List<ComplexPageInfo> pageInfo = new ArrayList<>(1);
        taskObj.set("pageinfo_tag", JSON.toJSON(pageInfo));

        taskObj.set("layoutdata_tag", JSON.toJSONString(layoutList));

        CtieResultVO result = buildResult(layoutList, taskId);
        // The success payload from buildResult is switched to the error status and the row's
        // failure message.
        if (!"success".equals(status)) {
            result.setStatus(status);
            result.setProgress(taskObj.getString("progressinfo"));
        }
        boolean recallResult = CommonUtil.ctieDoRecall(result, callback, String.valueOf(taskId), taskObj);
        taskObj.set("callbackresult", String.valueOf(recallResult));
        taskObj.set("modifytime", System.currentTimeMillis());
        SaveServiceHelper.update(taskObj);

        // Returns true even when the callback fails; the outcome is kept only in "callbackresult".
        return true;
    }

    /**
     * Payload type "3" with an empty page list and success defaults, which updateDB overrides on
     * error.
     */
    private CtieResultVO buildResult(List<DocTotalRecLayoutDataVO> layoutList, long taskId) {
        CtieResultVO ctieResultVO = new CtieResultVO();
        ctieResultVO.setTaskId(String.valueOf(taskId));
        ctieResultVO.setLayoutData(layoutList);
        ctieResultVO.setStatus("success");
        ctieResultVO.setProgress(ResManager.loadKDString("提取完成", "ExtractServiceAbstract_3", "ai-cvp-common"));
        ctieResultVO.setType("3");
        ctieResultVO.setPageInfo(new ArrayList<>(1));
        return ctieResultVO;
    }


    @Override
    public boolean isExtractImageInDoc() {
        return extractImageInDoc;
    }

    /**
     * Setters let the flags and ids change after init; processPics still takes its OCR flag as a
     * parameter.
     */
    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    @Override
    public boolean isExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public ExtractFileInfoVO getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(ExtractFileInfoVO fileInfo) {
        this.fileInfo = fileInfo;
    }

}
