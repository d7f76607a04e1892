/*
 * Manages the subtask entry rows (entryentity_subtask) of an ie_history object in memory. Each row
 * pairs a sub_llmtaskid with its input document fragment (sub_docstr_tag). Callers add rows,
 * rename a row's task id, or look a fragment up by task id. None of these methods saves the
 * object, so the caller must persist it for the changes to last.
 */
package kd.ai.cvp.task.tie.history;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * ie_history子任务处理服务
 */
public class TieSubtaskHistoryService {
    /**
     * Private so the class is used only through its static methods.
     */
    private TieSubtaskHistoryService() {
    }

    private static Log logger = LogFactory.getLog(TieSubtaskHistoryService.class);

    /**
     * 在给定的ie_history中新增子任务
     * @param ieHistoryDyObj id不为空的ie_history动态对象
     * @param llmTaskId 子任务的llmTaskId
     * @param input 子任务的输入文档片段
     */
    public static void addIeSubTaskHistory(DynamicObject ieHistoryDyObj,
                                           String llmTaskId,
                                           String input){
        // A null history object is a silent no-op.
        if(ieHistoryDyObj == null){
            return;
        }
        logger.info("id为{}的IeHistory新增子任务: llmTaskId = {}, content = {}",
                ieHistoryDyObj.getPkValue(), llmTaskId, input);
        // 获取子任务的集合
        DynamicObjectCollection subTasks = ieHistoryDyObj.getDynamicObjectCollection("entryentity_subtask");
        // 新增子任务
        DynamicObject newSubTask = subTasks.addNew();
        newSubTask.set("sub_llmtaskid", llmTaskId);
        newSubTask.set("sub_docstr_tag", input);
    }

    /**
     * Replaces oldLlmTaskId with newLlmTaskId on every matching subtask row, not only the first. A
     * null object is a no-op, and no match changes nothing.
     */
    public static void updateSubTaskLlmTaskId(DynamicObject ieHistoryDyObj,
                                              String oldLlmTaskId,
                                              String newLlmTaskId){
        if(ieHistoryDyObj == null){
            return;
        }
        logger.info("id为{}的IeHistory更新子任务llmTaskId: oldLlmTaskId = {}, newLlmTaskId = {}",
                ieHistoryDyObj.getPkValue(), oldLlmTaskId, newLlmTaskId);
        // 获取子任务的集合
        DynamicObjectCollection subTasks = ieHistoryDyObj.getDynamicObjectCollection("entryentity_subtask");
        // 遍历子任务，找到与旧的llmTaskId相同的子任务，并更新llmTaskId
        for (DynamicObject subTask : subTasks) {
            if (subTask.getString("sub_llmtaskid").equals(oldLlmTaskId)) {
                subTask.set("sub_llmtaskid", newLlmTaskId);
            }
        }
    }

    /**
     * 从给定的ie_history动态对象中获取子任务llmTaskId对应的文档内容
     * @param ieHistoryDyObj id不为空的ie_history动态对象
     * @param llmTaskId 子任务的llmTaskId
     * @return 子任务llmTaskId对应的文档内容
     */
    public static String getSubDocStrBySubTaskLlmTaskId(DynamicObject ieHistoryDyObj, String llmTaskId){
        // Returns an empty string for a null object, for a missing subtask collection and for an
        // id with no match, so callers cannot tell these cases apart.
        if(ieHistoryDyObj == null){
            return "";
        }
        logger.info("开始尝试从id为{}的IeHistory中获取子任务llmTaskId = {}对应的文档内容",
                ieHistoryDyObj.getPkValue(), llmTaskId);
        // 获取子任务的集合
        DynamicObjectCollection subTasks = ieHistoryDyObj.getDynamicObjectCollection("entryentity_subtask");
        if(subTasks != null){
            // 遍历子任务，找到与llmTaskId相同的子任务，并返回其内容
            for (DynamicObject subTask : subTasks) {
                String subTaskId = subTask.getString("sub_llmtaskid");
                // Objects.equals treats two nulls as equal, so a null llmTaskId matches a row
                // whose id is null. The first matching row wins.
                if(Objects.equals(subTaskId, llmTaskId)){
                    String docStr = subTask.getString("sub_docstr_tag");
                    logger.info("成功在id为{}的IeHistory中获取子任务llmTaskId = {}对应的文档内容",
                            ieHistoryDyObj.getPkValue(), llmTaskId);
                    return docStr;
                }
            }
            logger.info("没有在id为{}的IeHistory中找到llmTaskId = {}的子任务，故无法获取对应的文档内容",
                    ieHistoryDyObj.getPkValue(), llmTaskId);
            return "";
        }
        else{
            logger.error("id为{}的IeHistory的子任务列表为空，无法获取子任务llmTaskId = {}对应的文档内容",
                    ieHistoryDyObj.getPkValue(), llmTaskId);
            return "";
        }
    }


}
