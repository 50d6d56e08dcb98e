/*
 * Declares the task scheduler bean and four periodic jobs that hand off to the locker service: an
 * hourly credential reset, a parcel upload every minute, a status heartbeat every three minutes
 * and a shadow-topic resubscription every five minutes.
 */
package com.fenmera.elocker.console.core;

import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.core.tcp.server.LockerServer;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
public class SpringSchedule {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpringSchedule.class);

    @Resource
    private ILockerService lockerService;

    @Resource
    private LockerServer lockerServer;

    @Bean(name = "taskScheduler")
    public TaskScheduler taskScheduler() {
        // ThreadPoolTaskScheduler defaults to a one-thread pool, so these jobs run one at a time
        // and a slow job delays the others.
        return new ThreadPoolTaskScheduler();
    }

    /**
     * Spring cron fields are second, minute, hour, day, month and weekday, so this fires at second
     * 1 of minute 1 of every hour. Unlike the other jobs it has no catch.
     */
    @Scheduled(cron = "1 1 */1 * * ?")
    public void updateCredential() {
        LOGGER.info("reset credential");
        lockerService.resetLockerCredential();
    }

    /**
     * Fires at second 10 of every minute.
     */
    @Scheduled(cron = "10 */1 * * * ?")
    public void updateParcelStatus() {
        try {
            lockerService.syncLocalParcel2Server(null);
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Fires at second 1 of minutes 0, 3, 6 and so on. The closing success line is logged even when
     * the sync threw.
     */
    @Scheduled(cron = "1 */3 * * * ?")
    public void updateLockerStatus() {
        LOGGER.info("send heart beat package and upload locker status...");
        try {
            lockerService.syncLockerStatus2Server();
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        LOGGER.info("send heart beat package successfully.....");
    }

    /**
     * Fires at second 1 of every fifth minute.
     */
    @Scheduled(cron = "1 */5 * * * ?")
    public void checkTopicSubscribe() {
        try {
            lockerService.reSubscribeShadowTopic();
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
