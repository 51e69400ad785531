/*
 * Starts the application with two poller interval properties set to distinctive values, then reads
 * back the scheduled tasks that Spring registered. This proves that each scheduled poller method
 * takes its fixed delay from the matching property.
 */
package com.solnotia.apipoller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

@SpringBootTest(properties = {"teapipoller.general-parameters.executionInterval=4321", "teapipoller.status.intervalMs=8765"})
class ApiPollerScheduleTest {

    @Autowired
    private ScheduledTaskHolder scheduler;

    @Test
    void pollerSettingsDriveTheirSchedules() {
        Map<String, Long> delays = new HashMap<>();
        for (ScheduledTask task : scheduler.getScheduledTasks()) {
            // Only fixed-delay tasks backed by an annotated method are collected, keyed by method
            // name; any other kind of scheduled task is ignored.
            if (task.getTask() instanceof FixedDelayTask && task.getTask().getRunnable() instanceof ScheduledMethodRunnable) {
                delays.put(((ScheduledMethodRunnable) task.getTask().getRunnable()).getMethod().getName(),
                        ((FixedDelayTask) task.getTask()).getInterval());
            }
        }
        // The three polling jobs share the execution interval while the status check uses its own,
        // so 4321 and 8765 must each land on the right methods.
        assertThat(delays).containsEntry("processTestAlerts", 4321L).containsEntry("updateAccountGroups", 4321L)
                .containsEntry("processAuditLogData", 4321L).containsEntry("getSolnoTiaPlatformStatus", 8765L);
    }
}
