package com.fenmera.elocker.console.core.model;

/**
 * @Project: elocker
 * @Description: The reply to one command: the request's id, whether it succeeded, a code, a message and the data
 */
public class Response {

    private String requestId;
    private boolean result;
    private Integer code;
    private String msg;
    private Object data;

    public Response() {
    }

    public Response(String requestId, boolean result, Integer code, String msg, Object data) {
        this.requestId = requestId;
        this.result = result;
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }
}
