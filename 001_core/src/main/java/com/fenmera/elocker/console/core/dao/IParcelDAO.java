package com.fenmera.elocker.console.core.dao;

import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.model.Parcel;

import java.util.List;

public interface IParcelDAO {

    void clearParcels();

    List<Parcel> queryAllParcels();

    List<String> queryAllFetchCode();

    void batchInsertParcels(List<Parcel> parcels);

    void insertParcel(Parcel parcel);

    Parcel findParcel(String parcelId);

    void updateParcel(Parcel parcel);

    /**
     * Returns one receiver's parcels that match any of the given statuses.
     */
    List<Parcel> findParcels(String receiverId, ParcelStatus[] status);

    /**
     * Returns one receiver's parcels that are still pending an update.
     */
    List<Parcel> findPendingUpdateParcels(String receiverId);
}
