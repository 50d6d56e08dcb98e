/*
 * Handles "customer/logout" in two steps. It first posts a LOGOUT user operation on the managed
 * event bus. Then, if the thread still holds a user, it starts a separate thread that syncs local
 * parcels to the server. It replies "done" without waiting for that sync.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.core.tcp.server.LockerServer;
import com.fenmera.elocker.console.hardware.ManagedEventBus;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("customer/logout")
public class CustomerLogout extends BaseServiceCommand<String,String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerLogout.class);

    @Resource
    private ILockerService lockerService;

    @Resource
    private ManagedEventBus eventBus;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {

        // The logout event is posted every time, even when no user is set on this thread.
        eventBus.post(new LockerServer.UserOperation(LockerServer.UserOperation.UserOperationType.LOGOUT));

        // The user check runs on the request thread before the new thread starts, so the sync is
        // skipped when no one is logged in.
        if (null != userThreadLocal.get()) {

            // sync parcels with the server in the background
            new Thread(() -> {

                try {

                    // Passes null as the argument.
                    lockerService.syncLocalParcel2Server(null);

                } catch (Exception e) {

                    // Failures can only be logged here, because process may already have returned
                    // "done".
                    LOGGER.error(e.getMessage(), e);

                }

            }).start();

        }

        return "done";

    }
}
