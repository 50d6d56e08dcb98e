/*
 * Replies with the PrinterStatus object that the locker manager's printerStatus returns,
 * unchanged. The String request parameter is never read.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.PrinterStatus;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("admin/printer/status")
public class AdminPrinterStatus extends BaseServiceCommand<String, PrinterStatus> {
    @Resource
    private ILockerManager lockerManager;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public PrinterStatus process(String parameter) throws Exception {
        return lockerManager.printerStatus();
    }
}
