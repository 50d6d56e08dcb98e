/*
 * Returns the full box list from the admin service unchanged, with no filtering or copying. The
 * String request parameter is the declared request type but is never read.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.IAdminService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("admin/boxes")
public class AdminListBoxes extends BaseServiceCommand<String, List<LockerBox>> {
    @Resource
    private IAdminService adminService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public List<LockerBox> process(String parameter) throws Exception {
        return adminService.listAllBoxes();
    }
}
