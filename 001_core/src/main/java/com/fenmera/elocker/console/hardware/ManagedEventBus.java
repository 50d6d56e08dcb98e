package com.fenmera.elocker.console.hardware;

import com.google.common.eventbus.EventBus;

/**
 * The console's one event bus: every part registers on it and posts its events to it.
 */
public class ManagedEventBus extends EventBus {
}
