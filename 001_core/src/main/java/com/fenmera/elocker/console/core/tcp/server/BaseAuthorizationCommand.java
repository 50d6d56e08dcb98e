/*
 * Base for login commands: the handler binds the request data to User, passes it to
 * authorizationUser, stores the returned user on the channel, and then calls process with that
 * user.
 */
package com.fenmera.elocker.console.core.tcp.server;

import com.fenmera.elocker.console.core.model.User;

import java.nio.file.attribute.UserPrincipalNotFoundException;

/**
 * 所有用户登录命令的基类。抽象与特定登录权限认证相关的内容
 *
 * @see BaseServiceCommand BaseServiceCommand，非用户登录命令的基类
 */
public abstract class BaseAuthorizationCommand<P extends User, R> extends BaseJsonProcess<User, R> {
    @Override
    public Class<User> getParameterClass() {
        return User.class;
    }

    /**
     * 验证用户信息是否合法。验证通过后返回正确的用户对象
     *
     * @param user 客户端请求中的用户JSON信息
     * @return 返回正确的用户对象
     * @throws UserPrincipalNotFoundException 用户验证失败
     */
    public abstract P authorizationUser(User user) throws UserPrincipalNotFoundException;

    public abstract R process(User parameter) throws Exception;
}
