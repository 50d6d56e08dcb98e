/*
 * Adapts the Retrofit proxy into plain blocking methods that return the response body, or null on
 * any failure. Every public method builds a Call and passes it to execute. execute retries on
 * socket timeouts and unknown hosts, and returns null on other I/O errors. doExecute runs one
 * attempt and turns non-2xx responses into null after logging the error body. authorization also
 * hands the returned API key to the shared RestClient.
 */
package com.fenmera.elocker.console.core.rest.service;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.Locker;
import com.fenmera.elocker.console.core.model.LockerAuthorization;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.LockerBoxSize;
import com.fenmera.elocker.console.core.model.LockerCertificate;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.model.ParcelDTO;
import com.fenmera.elocker.console.core.model.SdkVersion;
import com.fenmera.elocker.console.core.rest.RestClient;
import com.fenmera.elocker.console.core.service.ILockerService;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class LockerCloudServiceWrapper {

    private final static transient Logger LOGGER = LoggerFactory.getLogger(LockerCloudServiceWrapper.class);
    private LockerCloudService service;
    private RestClient client;
    /**
     * Number of retries after the first attempt. With 3, a call that keeps timing out is tried
     * four times before giving up.
     */
    private static final int retryTimes = 3;
    @Resource
    private ILockerService lockerService;

    public LockerCloudServiceWrapper(RestClient client) {
        this.client = client;
        // The proxy is created once from the client's Retrofit instance and reused for every
        // request.
        this.service = client.getRetrofit().create(LockerCloudService.class);
    }

    public SdkVersion latestSdkVersion(){
        return this.execute(service.latestSdkVersion(), 0);
    }

    public LockerAuthorization authorization(String macAddress){
        // The key is stored only when the request succeeded; a null result leaves the client's
        // current key unchanged.
        LockerAuthorization authorization = this.execute(service.authorization(macAddress), 0);
        if (null != authorization){
            client.setApiKey(authorization.getApiKey());
        }
        return authorization;
    }

    public Locker lockerInfo(String lockerId){
        return this.execute(service.lockerInfo(lockerId), 0);
    }

    public List<LockerBox> listLockerBoxes(String lockerId){
        return this.execute(service.listLockerBoxes(lockerId), 0);
    }

    public LockerCertificate lockerCertificate(String certificateId){
        return this.execute(service.lockerCertificate(certificateId), 0);
    }

    public Parcel updateParcel(String operator, String parcelId, ParcelDTO parcel){
        return this.execute(service.updateParcel(parcelId, parcel), 0);
    }

    /**
     * Joins the ids with commas and drops the last character, so ["a","b"] becomes "a,b," and then
     * "a,b". The list must not be empty: sb.length() - 1 would be -1 and substring would throw.
     */
    public List<Parcel> parcelsInfo(List<String> parcelIds){
        StringBuffer sb = new StringBuffer();
        for (String id : parcelIds){
            sb.append(id).append(",");
        }
        return this.execute(service.parcelsInfo(sb.substring(0, sb.length() - 1)), 0);
    }

    public Courier courierInfo(String username, Courier courier){
        return this.execute(service.courierInfo(username, courier), 0);
    }

    public List<LockerBoxSize> listLockerBoxSizes(){
        return this.execute(service.listLockerBoxSizes(), 0);
    }

    /**
     * retryCount counts attempts made, so callers pass 0. Trace for repeated timeouts: attempts
     * run with counts 1 to 4, and at 4 the check 4 > 3 holds, so the error is logged and null
     * returned.
     */
    private <T> T execute(Call<T> call, int retryCount){
        try {
            retryCount ++;
            return doExecute(call);
        } catch (SocketTimeoutException | UnknownHostException e) {
            if (retryCount > retryTimes){
                LOGGER.error(e.getMessage(), e);
                return null;
            }
            LOGGER.warn("retry request:{}, retry times:{}", call.request().url().toString(), retryCount);
            // The same Call object is passed again. doExecute clones it, because a Retrofit Call
            // can be executed only once.
            return this.execute(call, retryCount);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns null both for error status codes and for successful responses without a body, so
     * callers cannot tell these apart from I/O failures.
     */
    private <T> T doExecute(Call<T> call) throws IOException {
        if (call.isExecuted()){
            call = call.clone();
        }
        Response<T> resp = call.execute();
        if (LOGGER.isDebugEnabled()){
            LOGGER.debug("the response code is {}", resp.code());
        }
        if (resp.isSuccessful()){
            return resp.body();
        } else {
            // Reading errorBody().string() consumes the error body, so it can be read only once
            // per response.
            LOGGER.error("The response is error, and the error body is {}", resp.errorBody().string());
        }
        return null;
    }
}
