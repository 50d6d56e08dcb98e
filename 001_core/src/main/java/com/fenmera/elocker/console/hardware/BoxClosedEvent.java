package com.fenmera.elocker.console.hardware;

import java.util.List;

/**
 * Posted on the event bus when doors close; list holds the closed boxes.
 */
public class BoxClosedEvent {

    public final List<LockerBox> list;

    public BoxClosedEvent(List<LockerBox> list) {
        this.list = list;
    }
}
