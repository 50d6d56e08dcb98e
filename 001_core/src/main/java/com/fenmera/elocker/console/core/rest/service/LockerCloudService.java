/*
 * Declares the locker cloud's HTTP endpoints as a Retrofit interface. Each method returns an
 * unexecuted Call, and paths are relative to the Retrofit base URL. LockerCloudServiceWrapper in
 * the same package builds a proxy from this interface, then runs the calls and unwraps their
 * results.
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

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface LockerCloudService {

    @GET("latest/sdk")
    Call<SdkVersion> latestSdkVersion();

    @POST("authorization/{macAddress}")
    Call<LockerAuthorization> authorization(@Path("macAddress") String macAddress);

    @GET("lockers/{lockerId}")
    Call<Locker> lockerInfo(@Path("lockerId")String lockerId);

    @GET("lockers/{lockerId}/boxes")
    Call<List<LockerBox>> listLockerBoxes(@Path("lockerId")String lockerId);

    @GET("certificates/{certificateId}")
    Call<LockerCertificate> lockerCertificate(@Path("certificateId")String certificateId);

    @PATCH("parcels/{parcelId}")
    Call<Parcel> updateParcel(@Path("parcelId")String parcelId, @Body ParcelDTO parcel);

    /**
     * parcelIds is one query value. The wrapper joins the ids with commas before passing them
     * here.
     */
    @GET("parcels")
    Call<List<Parcel>> parcelsInfo(@Query("parcelIds") String parcelIds);

    /**
     * POST that sends the given courier as the JSON body under the username path and returns the
     * courier the server replies with.
     */
    @POST("couriers/{username}")
    Call<Courier> courierInfo(@Path("username")String username, @Body Courier courier);

    @GET("lockers/boxes/sizes")
    Call<List<LockerBoxSize>> listLockerBoxSizes();

}
