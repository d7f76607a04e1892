/*
 * Checks and, where needed, switches on the preset background job that keeps difference-analysis
 * results up to date, returning a TaskStatus with a message. Without the AI_CVP_DIF license it
 * returns at once. Otherwise it checks three scheduler records in order: the task definition must
 * exist, then the job and then the schedule are each set to status 1, saved and enabled through
 * ScheduleManager if not already 1. The first failing step returns a TaskStatus built with false
 * and that step's localized message, and later steps are skipped.
 */
package kd.ai.cvp.task;

import kd.ai.cvp.utils.LicenseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TdaCheckScheduledTaskUtils {

    private static Log LOGGER = LogFactory.getLog(TdaCheckScheduledTaskUtils.class);

    private static final String SCH_TASK_DEFINE = "sch_taskdefine";//任务定义-实体编码
    private static final String SCH_TASK_DEFINE_ID = "2LEAXWCCA/7Z";//视觉识别-预置-差异分析后台自动更新任务
    private static final String SCH_JOB = "sch_job";//作业-实体编码
    private static final String SCH_JOB_ID = "2LI/0HP0E032";//视觉识别-预置-差异分析后台自动更新任务结果作业
    private static final String SCH_SCHEDULE = "sch_schedule";
    private static final String SCH_SCHEDULE_ID = "2LI3EN3FTJGW";
    /**
     * Status value that the job and schedule records are compared with and set to.
     */
    private static final String ENABLE = "1";
    private static final String STATUS = "status";

    private TdaCheckScheduledTaskUtils() {
    }

    /**
     * 描述：差异分析自动启停单据任务状态检测
     *
     * @return 检测结果
     */
    public static TaskStatus check() {
        LOGGER.info("视觉识别-预置-差异分析后台自动更新任务,检测 开始");

        boolean hasLicense = LicenseUtils.checkPureLicense(new String[]{"AI_CVP_DIF"});
        if (!hasLicense) {
            String msg = ResManager.loadKDString("视觉识别-预置-差异分析后台自动更新任务,检测 无许可 任务不开启",
                    "TdaCheckScheduledTaskUtils_0", "ai-cvp-common", new Object[0]);
            LOGGER.info(msg);
            // No license returns a TaskStatus built with true, the same flag as the final success
            // case, and no scheduler record is touched.
            return new TaskStatus(true, msg);
        }

        //判断任务定义对象是否存在
        try {
            DynamicObject schTaskDefine = BusinessDataServiceHelper.loadSingle(SCH_TASK_DEFINE_ID, SCH_TASK_DEFINE);
            // The definition is only checked for existence and never modified; the exception is
            // caught just below, so a missing record and a load error give the same message.
            if (schTaskDefine == null) {
                throw new KDBizException(ResManager.loadKDString("视觉识别-预置-差异分析后台自动更新任务结果类，不存在，请联系管理员",
                        "TdaCheckScheduledTaskUtils_1", "ai-cvp-common", new Object[0]));
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("视觉识别-预置-差异分析后台自动更新任务结果类，不存在，请联系管理员",
                    "TdaCheckScheduledTaskUtils_1", "ai-cvp-common", new Object[0]);
            LOGGER.error(msg, e);
            return new TaskStatus(false, msg);
        }

        //判断作业对象是否存在
        try {
            DynamicObject schJob = BusinessDataServiceHelper.loadSingle(SCH_JOB_ID, SCH_JOB);
            // A missing job leaves schJob null, and the resulting exception is caught and reported
            // as the job not existing.
            String jobStatus = schJob.getString(STATUS);
            if (!ENABLE.equalsIgnoreCase(jobStatus)) {
                // The record is saved before enableJob is called, so if enabling fails the saved
                // status is already 1 and the next check skips this step.
                schJob.set(STATUS, ENABLE);
                SaveServiceHelper.update(schJob);

                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.enableJob(SCH_JOB_ID);
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("视觉识别-预置-差异分析后台自动更新任务结果作业，不存在，请联系管理员",
                    "TdaCheckScheduledTaskUtils_2", "ai-cvp-common", new Object[0]);
            LOGGER.error(msg, e);
            return new TaskStatus(false, msg);
        }

        //判断计划对象是否存在
        try {
            DynamicObject schSchedule = BusinessDataServiceHelper.loadSingle(SCH_SCHEDULE_ID, SCH_SCHEDULE);
            // Same pattern as the job: a null record or a failing update or enableSchedule ends
            // the check with the schedule message.
            String schStatus = schSchedule.getString(STATUS);
            if (!ENABLE.equalsIgnoreCase(schStatus)) {
                schSchedule.set(STATUS, ENABLE);
                SaveServiceHelper.update(schSchedule);

                ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                scheduleManager.enableSchedule(SCH_SCHEDULE_ID);
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("视觉识别-预置-差异分析后台自动更新任务结果计划，不存在，请联系管理员",
                    "TdaCheckScheduledTaskUtils_3", "ai-cvp-common", new Object[0]);
            LOGGER.error(msg, e);
            return new TaskStatus(false, msg);
        }
        LOGGER.info("视觉识别-预置-差异分析后台自动更新任务,检测 完成");

        return new TaskStatus(true, ResManager.loadKDString("视觉识别-预置-差异分析后台自动更新任务,正常",
                "TdaCheckScheduledTaskUtils_4", "ai-cvp-common", new Object[0]));
    }
}
