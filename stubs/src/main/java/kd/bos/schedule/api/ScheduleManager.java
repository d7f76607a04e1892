/*
 * Stand-in for the host platform's scheduler interface (kd.bos).
 */
package kd.bos.schedule.api;

public interface ScheduleManager {

    void enableJob(String jobId);

    void enableSchedule(String scheduleId);
}
