/*
 * Decides, before a non-login command runs, who is logged in on the connection and whether they
 * may run it. beforeProcess reads the user stored on the channel under the key "user", lets
 * commands marked Anonymous through, lets logout commands clear that user, and otherwise requires
 * a user whose role matches the command name's prefix. Passing commands refresh the login time
 * that the handler's idle check reads, and setChannel must be called before beforeProcess.
 */
package com.fenmera.elocker.console.core.tcp.server;

import com.fenmera.elocker.console.core.Anonymous;
import com.fenmera.elocker.console.core.enums.Role;
import com.fenmera.elocker.console.core.exception.PermissionDeniedException;
import com.fenmera.elocker.console.core.model.Admin;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.User;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.nio.file.attribute.UserPrincipalNotFoundException;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

public abstract class BaseServiceCommand<P, R> extends BaseJsonProcess<P, R> {
    /**
     * Holds the user for the current thread; beforeProcess overwrites it from the channel on every
     * call.
     */
    protected ThreadLocal<User> userThreadLocal = new ThreadLocal<User>();
    private AttributeKey<User> userAttributeKey = AttributeKey.valueOf("user");
    private Channel channel;
    private Anonymous anonymous;
    private Component component;

    public void setUser(User user) {
        this.userThreadLocal.set(user);
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void beforeProcess() throws Exception {
        initAnnotation();

        userThreadLocal.set(channel.attr(userAttributeKey).get());
        User user = userThreadLocal.get();

        if (null != anonymous) {
            if (null != user) {
                user.setLoginTime(new DateTime());
            }
            return;
        }

        String commandName = component.value();
        // Logout needs no logged-in user; when one exists it is removed from the channel, and the
        // command still runs afterwards.
        if (commandName.endsWith("/logout")) {
            if (user != null) {
                if (commandName.startsWith("customer/")) {
                    Customer customer = (Customer) user;
                } else if (commandName.startsWith("courier/")) {
                    Courier courier = (Courier) user;
                } else {
                    Admin admin = (Admin) user;
                }
                channel.attr(userAttributeKey).remove();
            }
            return;
        }

        // Reaching here without a user gives code 40100 through handleError.
        if (null == user) {
            throw new UserPrincipalNotFoundException("");
        }

        // The name prefix must match the role, e.g. a Courier running customer/... gets
        // PermissionDeniedException, code 40300.
        if ((user.getRole() == Role.Customer && commandName.startsWith("customer/"))
                || (user.getRole() == Role.Courier && commandName.startsWith("courier/"))
                || (user.getRole() == Role.Admin && commandName.startsWith("admin/"))) {
            user.setLoginTime(new DateTime());
        } else {
            throw new PermissionDeniedException("");
        }
    }

    private void initAnnotation() {
        component = this.getClass().getAnnotation(Component.class);
        anonymous = this.getClass().getAnnotation(Anonymous.class);
    }
}
