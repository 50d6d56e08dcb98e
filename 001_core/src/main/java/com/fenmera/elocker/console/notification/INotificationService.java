package com.fenmera.elocker.console.notification;

/**
 * Pushes events to the front end's connected clients.
 */
public interface INotificationService {

    void start() throws Exception;

    void stop() throws Exception;

    /**
     * Sends every connected client one line: the prefix, a space, then obj as JSON.
     */
    void broadcast(String prefix, Object obj);
}
