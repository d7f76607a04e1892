/*
 * Stand-in for the host platform's service factory (kd.bos): the registered implementation of
 * a service interface. Registered from the start: the coding-rule service (through
 * CodeRuleServiceHelper) and an in-memory scheduler that records the jobs and schedules
 * enabled (getEnabledJobs, getEnabledSchedules).
 */
package kd.bos.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(ICodeRuleService.class, (entityNumber, dataEntity, orgId) -> CodeRuleServiceHelper.getNumber(
                CodeRuleServiceHelper.getCodeRule(entityNumber, dataEntity, orgId), dataEntity));
        register(ScheduleManager.class, new MemoryScheduleManager());
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("no service registered for " + type.getName());
        }
        return type.cast(service);
    }

    /** The scheduler: remembers which jobs and schedules were enabled. */
    public static class MemoryScheduleManager implements ScheduleManager {
        private final Set<String> enabledJobs = ConcurrentHashMap.newKeySet();
        private final Set<String> enabledSchedules = ConcurrentHashMap.newKeySet();

        @Override
        public void enableJob(String jobId) {
            enabledJobs.add(jobId);
        }

        @Override
        public void enableSchedule(String scheduleId) {
            enabledSchedules.add(scheduleId);
        }

        public Set<String> getEnabledJobs() {
            return enabledJobs;
        }

        public Set<String> getEnabledSchedules() {
            return enabledSchedules;
        }
    }
}
