/*
 * Keeps user logins and two background cloud sync jobs from running at the same time. Threads that
 * enter login are recorded in threadMap. The parcel and locker-status syncs skip while any entry
 * exists, and each sync runs under its own lock, which a login waits on for about ten seconds. An
 * entry is removed when its login fails or when a logout event reaches userLogout through the
 * event bus registered in the constructor.
 */
package com.fenmera.elocker.console.core;

import com.google.common.eventbus.Subscribe;
import com.fenmera.elocker.console.core.tcp.server.LockerServer;
import com.fenmera.elocker.console.hardware.ManagedEventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class LoginAndSyncInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginAndSyncInterceptor.class);
    /**
     * Non-empty means some login is in progress or some user has not logged out; the value stored
     * is always "login".
     */
    private Map<Thread, String> threadMap = new ConcurrentHashMap<>();
    /**
     * Each lock is held only while its sync runs; logins test isLocked and never acquire either
     * lock.
     */
    private ReentrantLock syncParcelLock = new ReentrantLock();
    private ReentrantLock syncLockerLock = new ReentrantLock();

    public LoginAndSyncInterceptor(ManagedEventBus eventBus) {
        eventBus.register(this);
    }

    @Around("execution(* com.fenmera.elocker.console.core.tcp.server.BaseAuthorizationCommand+.authorizationUser(*))")
    public Object aroundLogin(ProceedingJoinPoint pjp) throws Throwable {
        Thread thread = Thread.currentThread();
        try {
            // Recorded before waiting, so a sync that takes its lock during the wait still sees
            // the entry in its second check and skips.
            threadMap.put(thread, "login");
            // Checks once per second for up to about 10 seconds. If a sync still holds a lock, the
            // login does not proceed, its entry is removed and null is returned.
            for (int i = 0; i < 10; i++) {
                if (syncParcelLock.isLocked() || syncLockerLock.isLocked()) {
                    LOGGER.info("the status is sync....pls wait");
                    Thread.sleep(1000);
                } else {
                    break;
                }
            }
            if (syncParcelLock.isLocked() || syncLockerLock.isLocked()) {
                threadMap.remove(thread);
                return null;
            }
            // On success the entry stays until the logout event removes it, which keeps syncs off
            // for the whole session.
            return pjp.proceed();
        } catch (Throwable throwable) {
            // A failed login must not keep blocking syncs, so its entry is dropped before the
            // exception goes on.
            threadMap.remove(thread);
            throw throwable;
        }
    }

    @Around("execution(* com.fenmera.elocker.console.core.service.ILockerService+.syncLocalParcel2Server(*))")
    public Object aroundSyncLocalParcel(ProceedingJoinPoint pjp) throws Throwable {
        if (!threadMap.isEmpty()) { // have logged user
            LOGGER.info("skip this sync, because user exist");
            return null;
        }
        // Waits up to 5 seconds for a running parcel sync to finish, and otherwise returns null
        // without syncing.
        if (!syncParcelLock.tryLock(5, TimeUnit.SECONDS)) {
            LOGGER.info("the parcels is sync...skip");
            return null;
        }
        try {
            // a login that came in before the lock was taken
            if (!threadMap.isEmpty()) {
                LOGGER.info("skip this sync, because user exist");
                return null;
            }
            return pjp.proceed();
        } finally {
            // Released in finally so a sync that throws does not hold off later logins.
            syncParcelLock.unlock();
        }
    }

    @Around("execution(* com.fenmera.elocker.console.core.service.ILockerService+.syncLockerStatus2Server())")
    public Object aroundSyncLockerStatus(ProceedingJoinPoint pjp) throws Throwable {
        if (!threadMap.isEmpty()) { // have logged user
            LOGGER.info("skip this sync, because user exist");
            return null;
        }
        if (!syncLockerLock.tryLock(5, TimeUnit.SECONDS)) {
            LOGGER.info("the locker status is sync...skip");
            return null;
        }
        try {
            // a login that came in before the lock was taken
            if (!threadMap.isEmpty()) {
                LOGGER.info("skip this sync, because user exist");
                return null;
            }
            return pjp.proceed();
        } finally {
            syncLockerLock.unlock();
        }
    }

    @Subscribe
    public void userLogout(LockerServer.UserOperation operation) {
        if (operation.type == LockerServer.UserOperation.UserOperationType.LOGOUT &&
                !threadMap.isEmpty()) {
            // Removes only the entry of the thread running this handler, so a logout clears a
            // login only when it is handled on the thread that logged in.
            threadMap.remove(Thread.currentThread());
        }
    }
}
