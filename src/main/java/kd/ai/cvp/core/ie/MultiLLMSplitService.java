/*
 * Starts a file-split preprocessing job for multimodal model classification.
 * createComplexExtractTaskForCls reads the attachment at realPath and validates it. It then picks
 * the pages to send: all pages for files of five pages or fewer, otherwise the suggested pages
 * list. The file and pages are posted to the split algorithm, and the returned algorithm task id
 * is stored in a new cvp_ie_filesplit row. Result pulling is then triggered, and a success JSON
 * wrapping that id is returned. realPath, callbackMap and logger are inherited from
 * IComplexExtractService.
 */
package kd.ai.cvp.core.ie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.task.cls.MultiLLMSplitResultPullService;
import kd.ai.cvp.utils.ClsUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 多模态大模型分类-文件切分预处理
 */

public class MultiLLMSplitService extends IComplexExtractService {

    private int splitType;

    /**
     * 建议提取的页码列表
     */
    private List<Integer> pages;

    /**
     * With this constructor pages stays null until setPages is called, and it must be set before a
     * file of more than five pages is processed.
     */
    public MultiLLMSplitService(){

    }

    public MultiLLMSplitService(int splitType, List<Integer> pages){
        this.splitType = splitType;
        this.pages = pages;
    }

    @Override
    public String createComplexExtractTaskForCls() {
        logger.info("多模态文件切分预处理");
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The resolved path only supplies the name and extension; the file content is read through
        // realPath itself.
        String rPath = service.getFileServiceExt().getRealPath(realPath);
        String fileName = null;
        String fileType = null;
        // An empty resolved path leaves both name and type null.
        if (StringUtils.isNotEmpty(rPath)) {
            // Name is the text after the last slash and type the text after the last dot, so
            // a/b/report.pdf gives report.pdf and pdf; with no dot, lastIndexOf is -1 and the type
            // becomes the whole path.
            fileName = rPath.substring(rPath.lastIndexOf("/") + 1);
            fileType = rPath.substring(rPath.lastIndexOf(".") + 1);
        }
        AlgoResultData resultData;
        String resultJson;
        InputStream in = null;
        // The source stream is read fully into bytes, so it can close when this block ends while
        // the algorithm call reads from a copy.
        try (InputStream inputStream = service.getInputStream(realPath)) {
            byte[] bytes = StreamHandleUtils.copyStream(inputStream);
            // 有效性校验和获取总页数
            List<Integer>pageList = getPageList(bytes, fileName, fileType);
            // Empty when the file reports zero pages or when the suggested page list is empty.
            if(pageList.isEmpty()){
                throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页码数异常，请联系管理员处理。",
                        "MultiLLMSplitService_0", "ai-cvp-common")));
            }
            in = new ByteArrayInputStream(bytes);
            Map<String, Object> resultMap = IeUtils.reqSplitFilesAlgoResult(in, fileName, pageList, "");
            if (resultMap.isEmpty()) {
                throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString(
                        "文件处理异常，请联系管理员处理。", "MultiLLMSplitService_1", "ai-cvp-common")));
            }
            // The algorithm payload is under the result key; its data field holds JSON text
            // containing taskId.
            String algoResultStr = String.valueOf(resultMap.get("result"));
            resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);
            // 获取taskId
            Object data = resultData.getData();
            Object taskId = null;
            if (data != null) {
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                // If taskId is absent, taskId.toString() below throws, and the catch turns that
                // into the generic error.
                taskId = createTaskObj.get("taskId");
            } else {
                throw new KDBizException(new ErrorCode("42000", ResManager.loadKDString("文件处理异常，请联系管理员处理。",
                        "MultiLLMSplitService_1", "ai-cvp-common")));
            }
            //保存到任务实体
            saveHistory(Long.parseLong(taskId.toString()));
            //拉取任务结果
            MultiLLMSplitResultPullService.queryResult(RequestContext.get());
            // The parsed algorithm result is replaced by a plain success carrying only the task
            // id.
            resultData = AlgoResultData.success(taskId);
            resultJson = JSON.toJSONString(resultData);
        }catch (Exception e){
            logger.error("发起多模态分类前置任务失败", e);
            throw new KDBizException(new ErrorCode("42000" ,
                    ResManager.loadKDString("文件处理异常，请联系管理员检查。", "MultiLLMSplitService_2", "ai-cvp-common")));
        }
        finally {
            StreamHandleUtils.closeResource(in);
        }
        return resultJson;
    }

    /**
     * ClsUtils validates the file and counts its pages; the extension is lower-cased when present.
     * A 3-page file gives [1, 2, 3]. A 9-page file returns the pages field itself, not a copy.
     */
    private List<Integer> getPageList(byte[] bytes, String fileName, String fileType) throws Exception {
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO =
                ClsUtils.validFileAndGetPageNum(bytes, fileType != null ? fileType.toLowerCase() : fileType, fileName);
        int pageNum = algoPageNumAndFileIdVO.getPageNum();
        List<Integer>pageList = new ArrayList<>(5);
        //页数大于5时使用建议页码，否则取全部页码
        if(pageNum > 5){
            pageList = this.pages;
        }else{
            for (int i=0; i < pageNum; i++){
                pageList.add(i + 1);
            }
        }
        return pageList;
    }


    private void saveHistory(long taskId){
        DynamicObject ieSplitHisObj =  BusinessDataServiceHelper.newDynamicObject("cvp_ie_filesplit");
        // The id is set before the code rule runs because the rule is given this row to number.
        ieSplitHisObj.set("id" , DB.genLongId("cvp_ie_filesplit"));
        // 获取单据编号
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieSplitHisObj.getDataEntityType().getName(), ieSplitHisObj, null);
        ieSplitHisObj.set("billno", CodeRuleServiceHelper.getNumber(codeRule, ieSplitHisObj));
        ieSplitHisObj.set("taskid" , String.valueOf(taskId));
        // Saved as running; nothing in this class changes the status afterwards.
        ieSplitHisObj.set("extractstatus", "running");
        ieSplitHisObj.set("billstatus", "A");
        ieSplitHisObj.set("createtime", new Date());
        String callbackStr =  JSON.toJSONString(callbackMap);
        // callback keeps at most the first 255 characters while callback_tag keeps the full JSON,
        // so a 300-character JSON stores 255 and 300 characters.
        ieSplitHisObj.set("callback", StringUtils.isNotEmpty(callbackStr) && callbackStr.length()>255 ? callbackStr.substring(0, 255) : callbackStr);
        ieSplitHisObj.set("callback_tag", callbackStr);

        SaveServiceHelper.save(new DynamicObject[]{ieSplitHisObj});
    }


    public int getSplitType(){
        return this.splitType;
    }

    public void setSplitType(int splitType){
        this.splitType = splitType;
    }

    public List<Integer> getPages(){
        return this.pages;
    }

    public void setPages(List<Integer> pages){
        this.pages = pages;
    }
}
