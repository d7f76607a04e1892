/*
 * Records a finished spreadsheet or CSV extraction on the task's cvp_ie_history row.
 * updateDBAndReturn loads the row by task id, marks it extract_suc and stores an encrypted JSON
 * summary built by buildExtractResult. It then sets a progress message, saves the row and returns
 * it so the caller can keep using the loaded fields. updateDB itself writes nothing.
 */
package kd.ai.cvp.core.ie;

import com.alibaba.fastjson.JSON;

import java.util.Date;

import kd.ai.cvp.entity.ie.ExtractResultVO;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 智能审阅任务提取,文件类型为excel,csv时的文件提取
 *
 */
public class IeExcelExtractService extends ExcelExtractServiceAbstract {

    /**
     * Always reports success without touching the database; the real write goes through
     * updateDBAndReturn.
     */
    @Override
    public boolean updateDB(ExtractResultVO resultVO, long taskId) {
        return true;
    }

    public DynamicObject updateDBAndReturn(ExtractResultVO resultVO, long taskId ,String traceId) {
        // taskid is matched as a string, so the long id is converted before filtering.
        QFilter qFilter = new QFilter("taskid", "=", String.valueOf(taskId));
        // The returned row is handed on by the caller, so every field needed later must be in this
        // list; the two subentry fields are written as entity.field.
        DynamicObject ieHistory = BusinessDataServiceHelper.loadSingle("cvp_ie_history",
                "id,"
                        + "billenddate,billcreatedate,billdoc,extractstatus,billdocpath,"
                        + "billieresult,progressinfo,taskid,iemould,llmtaskid,llmnumber,tietype,withctieresult,"
                        + "docstr_tag,istest,callback,callresult," +
                        String.format("%s.%s, %s.%s",
                                "entryentity_subtask", "sub_llmtaskid"
                                , "entryentity_subtask", "sub_docstr_tag"),
                new QFilter[]{qFilter}
        );

        // A missing row becomes business error 42000 instead of a null return.
        if (ieHistory == null) {
            throw new KDBizException(new ErrorCode("42000"
                    , ResManager.loadKDString("业务异常，任务不存在。", 
                            "IeExcelExtractService_0", "ai-cvp-common")));
        }
        // 更新业务数据的提取状态
        ieHistory.set("extractstatus", "extract_suc");

        // The task id is read back from the loaded row as a string, not taken from the long
        // parameter.
        TieExtractData cTask = buildExtractResult(resultVO, ieHistory.getString("taskid") , traceId);

        //加密保存
        ieHistory.set("billieresult", CommonUtil.encryptString(JSON.toJSONString(cTask)));

        // The text announces the model stage because the caller creates the LLM task right after
        // this save.
        ieHistory.set("progressinfo", ResManager.loadKDString("文档内容提取已完成\n\n正在进行大模型提取，请稍候...", 
                "IeExcelExtractService_1", "ai-cvp-common"));
        // 更新到数据库
        SaveServiceHelper.update(ieHistory);
        return ieHistory;
    }

    /**
     * Builds a success summary with the current time as end date, marked new and not updated;
     * nothing from resultVO is copied into it.
     */
    private TieExtractData buildExtractResult(ExtractResultVO resultVO, String taskId ,String traceId) {
        TieExtractData tieExtractData = new TieExtractData();
        tieExtractData.setEndDate(new Date());
        tieExtractData.setIsNew(true);
        tieExtractData.setIsUpdate(false);
        tieExtractData.setStatus("success");
        tieExtractData.setTaskId(taskId);
        tieExtractData.setTraceId(traceId);
        return tieExtractData;
    }
}
