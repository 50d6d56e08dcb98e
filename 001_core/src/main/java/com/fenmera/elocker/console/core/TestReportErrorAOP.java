/*
 * Advice that records, for each thread, the user returned by authorizationUser and the command
 * name of the request being processed. It then uses that command name to force specific results
 * for certain boxes: when the lockerManager bean opens a box, some boxes report success without
 * calling through and others throw BoxOpenedException. It also removes bay 1 box 7 from boxClosed
 * broadcasts.
 */
package com.fenmera.elocker.console.core;

import com.fenmera.elocker.console.core.model.User;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerBox;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Before;
import org.springframework.stereotype.Component;

public class TestReportErrorAOP {

    /**
     * Thread-local, so each request thread sees only the user set on that same thread.
     */
    private ThreadLocal<User> user = new ThreadLocal<>();

    @AfterReturning(value = "execution(* com.fenmera.elocker.sdk.core.tcp.server.BaseAuthorizationCommand+.authorizationUser(*))", returning = "returnValue")
    public void afterLogin(User returnValue) {
        user.set(returnValue);
    }

    private ThreadLocal<String> currentCommand = new ThreadLocal<>();

    @Before(value = "execution(* com.fenmera.elocker.sdk.core.tcp.server.BaseJsonProcess+.process(*))")
    public void beforeExecuteCommand(JoinPoint jp) {
        // The command name is the value of the target class's @Component annotation, e.g.
        // "courier/delivery". A class without the annotation sets an empty string, which matches
        // no branch below and clears any name left by an earlier request on this thread.
        Component annotation = jp.getTarget().getClass().getAnnotation(Component.class);
        if (null == annotation) {
            currentCommand.set("");
        }
        else {
            currentCommand.set(annotation.value());
        }
    }

    /**
     * Matches lockerManager calls that take a box and a BoxClosedListener.
     */
    @Around("bean(lockerManager) && args(box,listener)")
    public Object mockOpenDoorReportError(ProceedingJoinPoint pjp, LockerBox box, ILockerManager.BoxClosedListener listener) throws Throwable {
        User local = user.get();
        if ("courier/delivery".equals(currentCommand.get())) {
            // During a delivery, bay 1 box 5 returns true without calling the real method, and bay
            // 1 box 6 throws. Every other box, and every command without a branch below, proceeds
            // normally.
            if (box.getBoxNum() == 5 && box.getBayNum() == 1) {
                return true;
            }
            if (box.getBoxNum() == 6 && box.getBayNum() == 1) {
                throw new BoxOpenedException(box, "box open error");
            }
        }
        else if ("courier/delivery/opened/error".equals(currentCommand.get())) {

        }
        else if ("courier/collect".equals(currentCommand.get())) {
            // Bay 1 box 7 fails to open for collect and for courier login alike.
            if (box.getBoxNum() == 7 && box.getBayNum() == 1) {
                throw new BoxOpenedException(box, "box open error");
            }
        }
        else if ("courier/login".equals(currentCommand.get())) {
            if (box.getBoxNum() == 7 && box.getBayNum() == 1) {
                throw new BoxOpenedException(box, "box open error");
            }
        }
        return pjp.proceed();
    }

    /**
     * Matches notificationService calls with a String prefix and one other argument; the advice
     * returns nothing, so any result from proceed is dropped.
     */
    @Around("bean(notificationService) && args(prefix, obj)")
    public void mockCloseDoorReportError(ProceedingJoinPoint pjp, String prefix, Object obj) throws Throwable {
        if ("boxClosed".equals(prefix)) {
            // Assumes the payload is a List of LockerBox whenever the prefix is boxClosed. For
            // example, [bay 1 box 5, bay 1 box 7] is broadcast as [bay 1 box 5].
            List<LockerBox> list = (List<LockerBox>) obj;
            List<LockerBox> temp = new ArrayList<>();
            for (LockerBox box : list) {
                if (box.getBayNum() == 1 && box.getBoxNum() == 7) {
                    continue;
                }
                temp.add(box);
            }
            // The boxes other than bay 1 box 7 go out. A list holding nothing but bay 1 box 7
            // suppresses the broadcast.
            if (temp.size() > 0) {
                pjp.proceed(new Object[]{prefix, temp});
            }
        }
        else {
            pjp.proceed(new Object[]{prefix, obj});
        }
    }
}
