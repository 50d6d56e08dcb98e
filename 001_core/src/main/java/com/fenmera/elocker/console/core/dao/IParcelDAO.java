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
     * Returns one company's parcels that match any of the given statuses.
     */
    List<Parcel> findParcels(String companyId, ParcelStatus[] status);

    /**
     * Returns one company's parcels that are still pending an update.
     */
    List<Parcel> findPendingUpdateParcels(String companyId);
}
