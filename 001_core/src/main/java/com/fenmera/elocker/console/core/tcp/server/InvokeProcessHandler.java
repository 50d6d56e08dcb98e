/*
 * Turns each received text line into a command call and emits the JSON response text for the next
 * handler to write back. A line is split into a command name and a JSON body, the name is looked
 * up as a Spring bean, and the body's data field is bound to the command's parameter class. Login
 * commands store the authenticated user on the channel, other commands check that user first, and
 * a per-channel timer drops users idle for over a minute.
 */
package com.fenmera.elocker.console.core.tcp.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.exception.ServiceException;
import com.fenmera.elocker.console.core.model.Response;
import com.fenmera.elocker.console.core.model.User;
import com.fenmera.elocker.console.core.util.SpringContextUtil;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.AttributeKey;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析用户请求，校验用户权限并执行用户请求
 */
public class InvokeProcessHandler extends MessageToMessageDecoder<String> {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(InvokeProcessHandler.class);
    /**
     * AttributeKey.valueOf returns the same key for the same name, so this is the slot
     * BaseServiceCommand reads.
     */
    private AttributeKey<User> userAttributeKey = AttributeKey.valueOf("user");
    private ManagedEventBus eventBus;

    public InvokeProcessHandler(ManagedEventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Starts a check that runs one minute after connect and then every minute on the channel's own
     * event loop.
     */
    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        //launch scheduler here to check user
        ctx.channel().eventLoop().schedule(new Runnable() {
            @Override
            public void run() {
                Channel channel = ctx.channel();
                User user = channel.attr(userAttributeKey).get();
                if (null != user) {
                    // A user expires when the login time is over a minute old; e.g. with login at
                    // T, a check at T+90s compares T+30s with T and removes the user. Login and
                    // each permitted command refresh that time.
                    if (new DateTime().plusMinutes(-1).isAfter(user.getLoginTime())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("user:{} is expired! user type:{}", user.getUsername(), user.getRole());
                        }
                        channel.attr(userAttributeKey).remove();
                        eventBus.post(new LockerServer.UserOperation(LockerServer.UserOperation.UserOperationType.LOGOUT));
                    }
                }
                // Rescheduling stops once the channel is closed, which ends the loop.
                if (channel.isActive()) {
                    channel.eventLoop().schedule(this, 1, TimeUnit.MINUTES);
                }
            }
        }, 1, TimeUnit.MINUTES);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // LOGOUT is posted on every disconnect, whether or not a user was logged in.
        eventBus.post(new LockerServer.UserOperation(LockerServer.UserOperation.UserOperationType.LOGOUT));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        eventBus.post(new LockerServer.UserOperation(LockerServer.UserOperation.UserOperationType.LOGOUT));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, String msg, List<Object> out) throws Exception {
        // The name is a run of word characters and slashes, then whitespace, then the body, e.g.
        // "courier/login {...}" gives name courier/login and body {...}.
        Pattern pattern = Pattern.compile("([\\w/]*)\\s+(.*)");
        Matcher matcher = pattern.matcher(msg);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("the command content is:" + msg);
        }
        if (matcher.find()) {
            String commandName = matcher.group(1);
            String parameterStr = matcher.group(2);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("receive a command. Command Name is:{}, parameterStr is:{}", commandName, parameterStr);
            }
            String messageId = null;
            Response response = null;
            try {
                // A body that is not JSON throws JSONException (40002); valid JSON that is not an
                // object fails the cast and ends as 50000.
                JSONObject jsonObject = (JSONObject) JSON.parse(parameterStr, Feature.DisableSpecialKeyDetect);
                if (jsonObject.containsKey("requestId") && jsonObject.containsKey("data")) {
                    // The bean is looked up before requestId is read, so an unknown command yields
                    // 40401 with a null messageId.
                    BaseJsonProcess command = SpringContextUtil.getApplicationContext().getBean(commandName, BaseJsonProcess.class);
                    messageId = jsonObject.getString("requestId");
                    Object parameter = getCommandParameter(command, jsonObject);
                    // The user returned by authorizationUser, not the raw request data, becomes
                    // the parameter of process.
                    if (command instanceof BaseAuthorizationCommand) {
                        BaseAuthorizationCommand authorizationCommand = (BaseAuthorizationCommand) command;
                        User user = authorizationCommand.authorizationUser((User) parameter);
                        parameter = user;
                        user.setLoginTime(new DateTime());
                        ctx.channel().attr(userAttributeKey).set(user);
                        eventBus.post(new LockerServer.UserOperation(LockerServer.UserOperation.UserOperationType.LOGIN));
                    } else {
                        // A command that is not a login command must be a BaseServiceCommand;
                        // beforeProcess may throw to reject it before process runs.
                        BaseServiceCommand serviceCommand = (BaseServiceCommand) command;
                        serviceCommand.setChannel(ctx.channel());
                        serviceCommand.beforeProcess();
                    }
                    response = new Response(messageId, true, 200, null, command.process(parameter));
                    LOGGER.debug("JSON Str:{}", JSON.toJSONString(response));
                } else {
                    String commandStr = "The parameter content don't contain field 'requestId'. The parameter format like: {requestId:'uniqueKey', data:{xxxx:'xxxxx', xx:'xxxxxx'}}";
                    LOGGER.warn(commandStr);
                    response = new Response(messageId, false, 400, commandStr, null);
                }
            } catch (LockerHardwareException e) {
                LOGGER.error(e.getMessage(), e);
                response = new Response(messageId, false, 50000, e.getMessage(), null);
                // The return still runs the finally block, so a response is emitted for every
                // caught exception.
                return;
            } catch (Exception e) {
                // The anonymous subclass only gives access to handleError, which is an instance
                // method.
                response = new BaseJsonProcess() {
                    @Override
                    public Class getParameterClass() {
                        return null;
                    }

                    @Override
                    public Object process(Object parameter) throws LockerHardwareException, ServiceException, BoxNotFoundException {
                        return null;
                    }
                }.handleError(messageId, e);
                return;
            } finally {
                out.add(JSON.toJSONString(response));
            }
        } else {
            LOGGER.warn("the command format is invalid. The command content is: {}", msg);
            // Only result and msg are set; the id and code stay as the no-argument constructor
            // leaves them.
            Response response = new Response();
            response.setResult(false);
            response.setMsg("the command format is invalid");
            out.add(JSON.toJSONString(response));
        }
    }

    /**
     * String and Integer commands read data as a plain value; any other class needs data to be a
     * JSON object, which is serialized again and bound to that class, e.g. User for login
     * commands.
     */
    private Object getCommandParameter(BaseJsonProcess command, JSONObject commandParameter) {
        Object parameter;
        if (String.class == command.getParameterClass()) {
            parameter = commandParameter.getString("data");
        } else if (Integer.class == command.getParameterClass()) {
            parameter = commandParameter.getInteger("data");
        } else {
            JSONObject dataObject = commandParameter.getJSONObject("data");
            parameter = JSON.parseObject(dataObject.toJSONString(), command.getParameterClass(), Feature.DisableSpecialKeyDetect);
        }
        return parameter;
    }
}
