/*
 * Passes the requested box to the admin service to open it and replies with that same LockerBox
 * object. Any change openBox makes to the object is therefore visible in the reply.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.IAdminService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("admin/open/box")
public class AdminOpenBox extends BaseServiceCommand<LockerBox, LockerBox> {
    @Resource
    private IAdminService adminService;

    @Override
    public Class<LockerBox> getParameterClass() {
        return LockerBox.class;
    }

    @Override
    public LockerBox process(LockerBox parameter) throws Exception {
        adminService.openBox(parameter);
        return parameter;
    }
}
