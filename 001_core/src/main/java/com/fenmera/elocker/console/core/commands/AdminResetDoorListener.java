/*
 * Registers a box-closed listener with the locker manager that broadcasts "boxClosed" with the
 * event's list through the notification service. The listener is built on the first call and then
 * kept in a field, so later calls pass the same instance to the manager.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.hardware.BoxClosedEvent;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerManagerImpl;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.notification.INotificationService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("admin/reset/door/listener")
public class AdminResetDoorListener extends BaseServiceCommand<String, String> {
    @Resource
    private ILockerManager lockerManager;
    @Resource
    private INotificationService notificationService;
    @Resource
    private ManagedEventBus eventBus;

    /**
     * Stays null until the first call. The component uses Spring's default singleton scope, so
     * every call through this bean shares this one field.
     */
    private ILockerManager.BoxClosedListener boxClosedListener;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {
        if (boxClosedListener == null) {
            // The listener is built on DefaultBoxClosedListener with the event bus. Only
            // onBoxClosedOnceEvent is overridden; all other behaviour comes from that base class.
            boxClosedListener = new LockerManagerImpl.DefaultBoxClosedListener(eventBus) {
                @Override
                public void onBoxClosedOnceEvent(BoxClosedEvent event) {
                    notificationService.broadcast("boxClosed", event.list);
                }
            };
        }
        // Runs on every call, not only the first, so each call registers the cached listener with
        // the manager again.
        lockerManager.onBoxClosedEvent(boxClosedListener);
        return "done";
    }
}
