/*
 * Box-closed listener bound to one box that, for every closed event, broadcasts the closed boxes
 * as a "boxClosed" notification and then reports whether its own box is among them.
 */
package com.fenmera.elocker.console.core;

import com.fenmera.elocker.console.hardware.BoxClosedEvent;
import com.fenmera.elocker.console.hardware.LockerBox;
import com.fenmera.elocker.console.hardware.LockerManagerImpl;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.notification.INotificationService;

public class LockerBoxClosedListener extends LockerManagerImpl.DefaultBoxClosedListener {

    private INotificationService notificationService;
    private LockerBox box;

    public LockerBoxClosedListener(ManagedEventBus eventBus, INotificationService notificationService, LockerBox box) {
        super(eventBus);
        this.notificationService = notificationService;
        this.box = box;
    }

    public boolean processEvent(BoxClosedEvent event) {
        notificationService.broadcast("boxClosed", event.list);
        for (LockerBox temp : event.list) {
            // Compares bay and box numbers rather than the box objects; an empty event list gives
            // false.
            if (temp.getBayNum() == this.box.getBayNum() && temp.getBoxNum() == this.box.getBoxNum()) {
                return true;
            }
        }
        return false;
    }
}
