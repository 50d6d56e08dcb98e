/*
 * Handles "scanner/enable" by calling enableScanner(true) on the scanner manager and replying
 * "done". The string parameter is not read.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.Anonymous;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.hardware.IScannerManager;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("scanner/enable")
@Anonymous
public class ScannerEnable extends BaseServiceCommand<String,String> {

    @Resource
    private IScannerManager scannerManager;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {

        // scanner/disable makes this same call with false.
        scannerManager.enableScanner(true);

        return "done";

    }

}
