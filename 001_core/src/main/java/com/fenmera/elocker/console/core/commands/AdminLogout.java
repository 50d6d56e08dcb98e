/*
 * Posts a LOGOUT user operation on the managed event bus and replies "done". It touches no user
 * record, unlike the courier logout command, which also calls the courier service for the user
 * bound to the thread.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.core.tcp.server.LockerServer;
import com.fenmera.elocker.console.hardware.ManagedEventBus;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("admin/logout")
public class AdminLogout extends BaseServiceCommand<String, String> {
    @Resource
    private ManagedEventBus eventBus;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {
        eventBus.post(new LockerServer.UserOperation(LockerServer.UserOperation.UserOperationType.LOGOUT));
        return "done";
    }
}
