/*
 * Prints a sample by sending a fixed series of printer commands through the locker manager, then
 * replies "done" once every call has returned.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.hardware.ILockerManager;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("admin/printer/sample")
public class AdminPrinterSample extends BaseServiceCommand<String, String> {
    @Resource
    private ILockerManager lockerManager;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {
        // The series runs init, center, image, cut and release, in that order. Only the image
        // command takes an argument, the file name sample.png; the others send an empty string.
        lockerManager.sendCommand("printer_init", "");
        lockerManager.sendCommand("printer_center", "");
        lockerManager.sendCommand("printer_image", "sample.png");
        lockerManager.sendCommand("printer_cut", "");
        lockerManager.sendCommand("printer_release", "");
        return "done";
    }
}
