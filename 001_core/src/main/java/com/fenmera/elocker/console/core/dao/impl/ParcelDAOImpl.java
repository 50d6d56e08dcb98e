/*
 * Persists parcels in tb_parcel through a Spring named-parameter JDBC template and maps rows back
 * to Parcel objects with ParcelRowMapper. Statuses and pending reasons are stored as enum names
 * and sizes as LockerBoxSize ids, and the mapper reverses both conversions. The next_status column
 * marks a parcel that is waiting on a pending update. clearParcels keeps such rows,
 * findPendingUpdateParcels returns only them, and findParcels with statuses leaves them out.
 * Optional filters and SET clauses are built from named placeholders, and values are never
 * inserted into the SQL text.
 */
package com.fenmera.elocker.console.core.dao.impl;

import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.enums.PendingReason;
import com.fenmera.elocker.console.core.model.LockerBoxSize;
import com.fenmera.elocker.console.core.model.Parcel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ParcelDAOImpl implements IParcelDAO {

    @Resource
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * 删除原有快递信息
     */
    @Override
    public void clearParcels() {
        // Deletes only parcels without a next_status, so rows still waiting on a pending update
        // survive the clear.
        jdbcTemplate.update("delete from tb_parcel WHERE next_status IS NULL ", new HashMap<>());
    }

    /**
     * 获取所有快递信息
     *
     * @return
     */
    @Override
    public List<Parcel> queryAllParcels() {
        String sql = "select * from tb_parcel";
        return jdbcTemplate.query(sql, new HashMap<>(1), new ParcelRowMapper());
    }

    @Override
    public List<String> queryAllFetchCode() {
        String sql = "select fetch_code from tb_parcel where fetch_code is not null";
        // Parcels without a fetch code are left out, so the list holds only assigned codes.
        return jdbcTemplate.query(sql, new HashMap<>(1), (rs, rowNum) -> rs.getString("fetch_code"));
    }

    @Override
    public void batchInsertParcels(List<Parcel> list) {
        // next_status is not written here, so batch-inserted rows take the column default, unlike
        // insertParcel; status and size must be non-null.
        String sql = "insert into tb_parcel (parcel_id, reference, customer_phone, fetch_code, status, size, company_id, pending_reason) VALUES (:parcelId, :reference, :customerPhone, :fetchCode, :status, :size, :companyId, :pendingReason)";
        Map<String, Object>[] maps = new HashMap[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Parcel parcel = list.get(i);
            Map<String, Object> map = new HashMap<>(6);
            map.put("parcelId", parcel.getId());
            map.put("reference", parcel.getReference());
            map.put("customerPhone", parcel.getCustomerPhone());
            map.put("fetchCode", parcel.getFetchCode());
            map.put("status", parcel.getStatus().name());
            map.put("size", parcel.getSize().getId());
            map.put("companyId", parcel.getCompanyId());
            map.put("pendingReason", null == parcel.getPendingReason() ? null : parcel.getPendingReason().name());
            maps[i] = map;
        }
        jdbcTemplate.batchUpdate(sql, maps);
    }

    @Override
    public void insertParcel(Parcel parcel) {
        String sql = "insert into tb_parcel (parcel_id, reference, customer_phone, fetch_code, status, size, company_id, next_status, pending_reason)  VALUES (:parcelId, :reference, :customerPhone, :fetchCode, :status, :size, :companyId, :nextStatus, :pendingReason)";
        Map<String, Object> map = new HashMap<>(6);
        map.put("parcelId", parcel.getId());
        map.put("reference", parcel.getReference());
        map.put("customerPhone", parcel.getCustomerPhone());
        map.put("fetchCode", parcel.getFetchCode());
        map.put("status", parcel.getStatus().name());
        map.put("size", parcel.getSize().getId());
        map.put("companyId", parcel.getCompanyId());
        map.put("pendingReason", null == parcel.getPendingReason() ? null : parcel.getPendingReason().name());
        // A null next status or pending reason is stored as SQL NULL.
        map.put("nextStatus", null == parcel.getNextStatus() ? null : parcel.getNextStatus().name());
        jdbcTemplate.update(sql, map);
    }

    /**
     * 获取某个快递的最新信息
     *
     * @param parcelId
     * @return
     */
    @Override
    public Parcel findParcel(String parcelId) {
        String sql = "select * from tb_parcel where parcel_id = :parcelId";
        Map<String, Object> map = new HashMap<>(2);
        map.put("parcelId", parcelId);
        List<Parcel> list = jdbcTemplate.query(sql, map, new ParcelRowMapper());
        // Returns the first row, or null when the id is unknown.
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 更新快递的最新信息
     *
     * @param parcel
     */
    @Override
    public void updateParcel(Parcel parcel) {
        // next_status and pending_reason are always written, so a null value clears them; the
        // other columns are set only when the parcel carries a non-null value.
        Map<String, Object> map = new HashMap<>(2);
        StringBuffer sb = new StringBuffer();
        // 如果快递状态不为空，设置则将快递状态加入语句中
        if (null != parcel.getStatus()) {
            sb.append(", status = :status");
            map.put("status", parcel.getStatus().name());
        }
        // 如果快递的派送时间不为空，设置则将快递派送时间加入语句中
        if (null != parcel.getDeliverTime()) {
            sb.append(", deliver_time = :deliverTime");
            map.put("deliverTime", parcel.getDeliverTime());
        }
        // 如果快递的实际尺寸不为空，设置则将快递的实际尺寸加入语句中
        if (null != parcel.getActualSize()) {
            sb.append(", actual_size = :actualSize");
            map.put("actualSize", parcel.getActualSize().getId());
        }
        // 如果快递取件码不为空，设置则将快递取件码加入语句中
        if (null != parcel.getFetchCode()) {
            sb.append(", fetch_code = :fetchCode");
            map.put("fetchCode", parcel.getFetchCode());
        }
        map.put("parcelId", parcel.getId());
        map.put("nextStatus", null == parcel.getNextStatus() ? null : parcel.getNextStatus().name());
        map.put("pendingReason", null == parcel.getPendingReason() ? null : parcel.getPendingReason().name());
        // Each optional fragment begins with ", " and follows pending_reason, so with a status and
        // fetch code set the statement is "update tb_parcel set next_status = :nextStatus,
        // pending_reason = :pendingReason , status = :status, fetch_code = :fetchCode where
        // parcel_id = :parcelId".
        jdbcTemplate.update("update tb_parcel set next_status = :nextStatus, pending_reason = :pendingReason " + sb + " where parcel_id = :parcelId", map);
    }

    @Override
    public List<Parcel> findParcels(String companyId, ParcelStatus[] parcelStatuses) {
        // Parcels are reached through the box that holds them, so the company filter uses the box
        // owner and a parcel that is in no box is never returned.
        String sql = "SELECT b.* FROM tb_locker_box a INNER JOIN tb_parcel b on a.parcel_id = b.parcel_id WHERE a.owner = :companyId";
        Map<String, Object> map = new HashMap<>(1);
        map.put("companyId", companyId);
        // A null array skips both the status filter and the next_status check. Otherwise two
        // statuses give "and b.status in ( :status0, :status1) and b.next_status is null", and at
        // least one status is needed for the IN list to hold a value.
        if (null != parcelStatuses) {
            // 根据传入的快递状态，拼接查询条件
            StringBuffer temp = new StringBuffer();
            for (int i = 0; i < parcelStatuses.length; i++) {
                temp.append(" :status" + i);
                if (i + 1 < parcelStatuses.length) {
                    temp.append(",");
                }
                map.put("status"+i, parcelStatuses[i].name());
            }
            sql += " and b.status in (" + temp + ") and b.next_status is null";
        }
        return jdbcTemplate.query(sql, map, new ParcelRowMapper());
    }

    @Override
    public List<Parcel> findPendingUpdateParcels(String companyId) {
        // "1=1" lets the optional company clause start with "and"; a null companyId returns
        // pending parcels of every company.
        String sql = "select * from tb_parcel where 1=1 and next_status IS NOT NULL";
        Map<String, Object> map = new HashMap<>(2);
        if (null != companyId) {
            // 如果存在公司ID，则将company_id加入到查询条件中
            sql += " and company_id = :companyId";
            map.put("companyId", companyId);
        }
        return jdbcTemplate.query(sql, map, new ParcelRowMapper());
    }

    public static class ParcelRowMapper implements RowMapper<Parcel> {
        @Override
        public Parcel mapRow(ResultSet rs, int rowNum) throws SQLException {
            Parcel parcel = new Parcel();
            parcel.setId(rs.getString("parcel_id"));
            parcel.setReference(rs.getString("reference"));
            parcel.setCustomerPhone(rs.getString("customer_phone"));
            parcel.setFetchCode(rs.getString("fetch_code"));
            parcel.setStatus(ParcelStatus.getParcelStatusByName(rs.getString("status")));
            // actual_size is written only by updateParcel, so rows not yet updated pass NULL to
            // LockerBoxSize.parse.
            parcel.setSize(LockerBoxSize.parse(rs.getString("size")));
            parcel.setNextStatus(ParcelStatus.getParcelStatusByName(rs.getString("next_status")));
            parcel.setActualSize(LockerBoxSize.parse(rs.getString("actual_size")));
            String pendingReason = rs.getString("pending_reason");
            if (null != pendingReason) {
                // Enum.valueOf throws IllegalArgumentException for a name with no matching
                // constant; a NULL column leaves the reason unset.
                parcel.setPendingReason(PendingReason.valueOf(pendingReason));
            }
            parcel.setCompanyId(rs.getString("company_id"));
            return parcel;
        }
    }

}
