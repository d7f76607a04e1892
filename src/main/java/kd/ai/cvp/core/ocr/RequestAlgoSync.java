/*
 * A Callable that turns one cached chunk of a PDF into page images, posts them to the algorithm
 * service one request at a time, and merges the replies into one AlgoResultData. All its input
 * comes from the shared parameter map, including a CountDownLatch that the submitting thread can
 * wait on. The latch is counted down once per task whether it succeeds or fails. batchRequestAlgo
 * numbers the pages so that chunks can later be joined in order, and wrapErrorRequest replaces the
 * partial result when any request fails.
 */
package kd.ai.cvp.core.ocr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrGTPresetVO;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LocalTempFileCache;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;

public class RequestAlgoSync implements Callable<AlgoResultData> {

  private static Log logger = LogFactory.getLog(RequestAlgoSync.class);

  /**
   * Holds splitNum, localId, paramKey, templateNumber, requestType, traceId, relateTraceId and
   * countDownLatch; numeric entries are read through String.valueOf, so they may be stored as any
   * type whose text parses as an int.
   */
  private Map<String, Object> map;

  public RequestAlgoSync(Map<String, Object> param) {
    this.map = param;
  }

  @Override
  public AlgoResultData call() throws Exception {
    int splitNum = Integer.parseInt(String.valueOf(map.get("splitNum")));
    String localId = String.valueOf(map.get("localId"));
    String paramKey = String.valueOf(map.get("paramKey"));
    String templateNumber = String.valueOf(map.get("templateNumber"));
    int requestType = Integer.parseInt(String.valueOf(map.get("requestType")));
    String traceId = String.valueOf(map.get("traceId"));
    // relateTraceId identifies this chunk and is the id sent with each algorithm request; traceId
    // is only logged.
    String relateTraceId = String.valueOf(map.get("relateTraceId"));
    CountDownLatch cdl = (CountDownLatch) map.get("countDownLatch");
    AlgoResultData resultData = null;
    logger.info("任务开始...分任务traceid:{},主任务traceid:{}", relateTraceId, traceId);
    List<String> list = new ArrayList<>();
    // localId names the chunk's file in the local temp cache; the PDF is split into one image
    // stream per page and each page is Base64-encoded in page order.
    try (InputStream inputStream = LocalTempFileCache.getInputStream(localId)) {
      List<InputStream> imageInputStreamList = OcrControlUtils.getImageInputStreamsByPdfInputStream(inputStream);
      if (!imageInputStreamList.isEmpty()) {
        for (InputStream imageInputStream : imageInputStreamList) {
          list.add(CommonUtil.zipImageForBase64(imageInputStream, false));
        }
      }
      // An exception here is only logged, so the caller receives null rather than an error result.
      resultData = batchRequestAlgo(splitNum, CommonUtil.batchWrapRequestParam(list, paramKey, templateNumber),
              templateNumber, requestType, relateTraceId);
    } catch (Exception e) {
      logger.error("转换、压缩pdf出错", e);
    } finally {
      // Counting down in finally keeps the waiting thread from blocking forever when conversion or
      // a request fails.
      cdl.countDown();
    }
    return resultData;
  }

  /**
   * 批量请求算法
   *
   * @param splitNum
   * @param list
   * @param templateNumber
   * @param requestType
   * @param traceId
   * @return
   */
  private AlgoResultData batchRequestAlgo(int splitNum, List<HttpEntity> list, String templateNumber, int requestType, String traceId)
          throws Exception {
    AlgoResultData resultData = new AlgoResultData();
    resultData.setErrorCode(0);
    resultData.setRequestId(traceId);
    // With no pages, this still reports success, with empty data.
    if (list == null || list.isEmpty()) {
      resultData.setData("");
      resultData.setDescription(
              ResManager.loadKDString("请求成功", "RequestAlgoSync_0", "ai-cvp-common", new Object[0]));
      return resultData;
    }
    HttpEntity httpEntity = null;
    for (int i = 0; i < list.size(); i++) {
      httpEntity = list.get(i);
      // Requests run one after another; the first missing or non-zero result ends the loop, and
      // wrapErrorRequest discards every page gathered so far.
      AlgoResultData result = CommonUtil.requestAlgo(templateNumber, traceId, httpEntity, requestType);
      if (result == null || result.getErrorCode() != 0) {
        wrapErrorRequest(resultData, result);
        return resultData;
      }
      JSONArray objectArr = JSON.parseArray(String.valueOf(result.getData()));
      // Only the first element of each reply array is kept, so each request adds exactly one page
      // entry.
      OcrGTPresetVO gtPresetVO = JSON.parseObject(String.valueOf(objectArr.get(0)), OcrGTPresetVO.class);

      // The accumulated array is parsed again from resultData on each pass; the first pass, before
      // any page is stored, takes the null branch.
      JSONArray totalArr = JSON.parseArray(String.valueOf(resultData.getData()));
      // On the first page the number comes from the chunk offset; with a split size of 10, chunk 2
      // starts at 21 and later pages get 22, 23, and so on.
      if (totalArr == null) {
        totalArr = new JSONArray();
        gtPresetVO.setPageNumber(splitNum * OcrCommon.OcrInvokeParam.PDF_SPLIT_SIZE + 1);
      } else {
        OcrGTPresetVO oldGTPPresetVO = JSON.parseObject(String.valueOf(totalArr.get(totalArr.size() - 1)), OcrGTPresetVO.class);
        int pageNumber = oldGTPPresetVO.getPageNumber();
        gtPresetVO.setPageNumber(pageNumber + 1);
      }
      totalArr.add(gtPresetVO);
      resultData.setData(totalArr);
    }
    return resultData;
  }

  /**
   * 依据请求结果格式化请求错误
   *
   * @param resultData
   * @param result
   */
  private void wrapErrorRequest(AlgoResultData resultData, AlgoResultData result) {
    // A null result has no error code of its own, so 40000 and a generic "try again later" text
    // are used instead.
    resultData.setErrorCode(result != null ? result.getErrorCode() : 40000);
    resultData.setData("");
    resultData.setDescription(result != null ? result.getDescription() : ResManager.loadKDString("请求失败，请稍后再试。", "RequestAlgoSync_1",
            "ai-cvp-common", new Object[0]));
  }
}
