/*
 * Defines a command that takes a parameter of a declared class and returns a value, and shares one
 * mapping from exceptions to error responses. The request handler uses getParameterClass to bind
 * the request's data field, calls process, and wraps the result. When any step throws, handleError
 * turns the exception into a failed Response that carries the request id, a numeric code and
 * usually the exception message.
 */
package com.fenmera.elocker.console.core.tcp.server;

import com.alibaba.fastjson.JSONException;
import com.fenmera.elocker.console.core.exception.BelongToLockerException;
import com.fenmera.elocker.console.core.exception.BiggerBoxNotFoundException;
import com.fenmera.elocker.console.core.exception.BoxNotClosedException;
import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.exception.CompanyNotMatchException;
import com.fenmera.elocker.console.core.exception.DeliveryRepeatingException;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelStatusException;
import com.fenmera.elocker.console.core.exception.PermissionDeniedException;
import com.fenmera.elocker.console.core.exception.ServiceException;
import com.fenmera.elocker.console.core.model.Response;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.PrinterCableException;
import com.fenmera.elocker.console.hardware.exception.PrinterErrorException;
import com.fenmera.elocker.console.hardware.exception.PrinterPageNotEnoughException;

import java.nio.file.attribute.UserPrincipalNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 处理接收到的json格式请求。
 *
 * @param <P> The parameterClass
 * @param <R> The returnValueClass
 */
public abstract class BaseJsonProcess<P, R> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseJsonProcess.class);

    /**
     * 获取该命令对应的参数类
     *
     * @return Class对象
     */
    public abstract Class<P> getParameterClass();

    /**
     * 执行命令
     *
     * @param parameter 执行命令所需的参数
     * @return 返回该命令执行后的返回值
     * @throws Exception 如果命令执行失败，则抛出异常
     */
    public abstract R process(P parameter) throws Exception;

    /**
     * 处理命令执行异常。对于不同的异常给出不同的解决方案
     *
     * @param messageId 该命令对应的消息id
     * @param exception 程序抛出的异常对象
     * @return 返回给客户端的JSON对象
     */
    public final Response handleError(String messageId, Exception exception) {
        // Every exception is logged with its stack trace before mapping, so the client gets only
        // the code and message while the log keeps the detail.
        LOGGER.error(exception.getMessage(), exception);
        // The instanceof checks run top to bottom and the first match wins, so if a later
        // exception type extends ServiceException it is reported as 40001, not its own code; codes
        // in the 4xxxx range cover request, login, permission and parcel or box state errors.
        if (exception instanceof ServiceException) {
            return new Response(messageId, false, 40001, exception.getMessage(), null);
        } else if (exception instanceof JSONException) {
            // JSON parse failures of the request body get a fixed message instead of the parser's
            // own text.
            return new Response(messageId, false, 40002, "The parameterStr must be a json format.", null);
        } else if (exception instanceof UserPrincipalNotFoundException) {
            return new Response(messageId, false, 40100, "pls LOGIN before executing the command.", null);
        } else if (exception instanceof NoSuchBeanDefinitionException) {
            // Raised when the command name matches no command bean in the Spring context.
            return new Response(messageId, false, 40401, "can not find any command", null);
        } else if (exception instanceof ParcelNotFoundException) {
            return new Response(messageId, false, 40402, exception.getMessage(), null);
        } else if (exception instanceof BoxNotFoundException) {
            return new Response(messageId, false, 40403, exception.getMessage(), null);
        } else if (exception instanceof BiggerBoxNotFoundException) {
            return new Response(messageId, false, 40404, exception.getMessage(), null);
        } else if (exception instanceof PermissionDeniedException) {
            return new Response(messageId, false, 40300, "Permission denied", null);
        } else if (exception instanceof CompanyNotMatchException) {
            return new Response(messageId, false, 40601, exception.getMessage(), null);
        } else if (exception instanceof BoxNotClosedException) {
            return new Response(messageId, false, 40602, exception.getMessage(), null);
        } else if (exception instanceof DeliveryRepeatingException) {
            return new Response(messageId, false, 40603, exception.getMessage(), null);
        } else if (exception instanceof BelongToLockerException) {
            // This case sends an empty message, unlike its neighbours.
            return new Response(messageId, false, 40604, "", null);
        } else if (exception instanceof ParcelStatusException) {
            return new Response(messageId, false, 40901, exception.getMessage(), null);
        }


        // Hardware failures use the 5xxxx range, and an open box also returns the box taken from
        // the exception as the response data.
        if (exception instanceof BoxOpenedException) {
            return new Response(messageId, false, 50001, exception.getMessage(), ((BoxOpenedException) exception).getBox());
        } else if (exception instanceof PrinterCableException) {
            return new Response(messageId, false, 50002, exception.getMessage(), null);
        } else if (exception instanceof PrinterPageNotEnoughException) {
            return new Response(messageId, false, 50003, exception.getMessage(), null);
        } else if (exception instanceof PrinterErrorException) {
            return new Response(messageId, false, 50004, exception.getMessage(), null);
        }

        // Any other exception falls through to 50000 with its own message, e.g. a
        // ClassCastException from a request body that is a JSON array rather than an object.
        return new Response(messageId, false, 50000, exception.getMessage(), null);
    }
}
