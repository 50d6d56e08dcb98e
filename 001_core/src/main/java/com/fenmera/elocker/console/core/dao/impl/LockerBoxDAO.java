/*
 * Reads and writes locker compartments in tb_locker_box, where each row is identified by its
 * bay_num and box_num pair, through a Spring named-parameter JDBC template. Queries turn rows into
 * LockerBox objects with the shared LockerBoxRowMapper, which converts stored integer codes back
 * into status and size values. Writes go the other way, storing each enum's status code or the
 * size id. Batch methods build one parameter map per box and send them in a single batchUpdate,
 * while updateLocker builds its SET clause only from the fields the caller filled in.
 */
package com.fenmera.elocker.console.core.dao.impl;

import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.LockerBoxSize;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;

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
public class LockerBoxDAO implements ILockerBoxDAO {

    @Resource
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * 查询所有柜格的具体信息
     *
     * @return
     */
    @Override
    public List<LockerBox> queryAllBoxes() {
        String sql = "select * from tb_locker_box";
        return jdbcTemplate.query(sql, new HashMap<>(1), new LockerBoxRowMapper());
    }

    /**
     * 查询当前可用柜格
     *
     * @return
     */
    @Override
    public List<LockerBox> queryAvailableBoxes(String companyId, LockerBoxStatus...boxStatuses) {
        // Builds one placeholder per requested status, so two statuses give "box_status in
        // (:status0, :status1)" with status0 and status1 mapped to their codes; at least one
        // status is needed for the IN list to hold a value.
        Map<String, Object> map = new HashMap<>(2 + boxStatuses.length);
        // 根据传入的柜格状态，拼接sql查询语句
        StringBuffer subSql = new StringBuffer();
        for (int i = 0; i < boxStatuses.length; i++) {
            subSql.append((":status" + i));
            if (i + 1 != boxStatuses.length) {
                subSql.append(", ");
            }
            map.put(("status"+i), boxStatuses[i].status);
        }
        // A box counts as available only when its status matches, its door is not in the Error
        // state, it holds no parcel and it belongs to the company. The separate IS NULL test keeps
        // boxes whose door state was never recorded, because a != comparison with NULL is not true
        // in SQL.
        String sql = "select * from tb_locker_box where box_status in (" + subSql + ") " +
                "and (door_status != :doorStatus or door_status is null) " +
                "and parcel_id IS NULL AND owner = :companyId";
        map.put("companyId", companyId);
        map.put("doorStatus", LockerDoorStatus.Error.status);
        return jdbcTemplate.query(sql, map, new LockerBoxRowMapper());
    }

    @Override
    public void batchInsertBoxes(List<LockerBox> list) {
        // pending_update is not among the inserted columns, so new rows take the table's default
        // for it; size and box status must be non-null because their id and code are read
        // directly.
        String sql = "insert into tb_locker_box (bay_num, box_num, box_size, box_status, owner, parcel_id, door_status) VALUES (:bayNum, :boxNum, :boxSize, :boxStatus, :owner, :parcelId ,:doorStatus)";
        Map<String, Object>[] maps = new HashMap[list.size()];
        for (int i = 0; i < list.size(); i++) {
            LockerBox lockerBox = list.get(i);
            Map<String, Object> map = new HashMap<>(6);
            map.put("bayNum", lockerBox.getBayNum());
            map.put("boxNum", lockerBox.getBoxNum());
            map.put("boxSize", lockerBox.getSize().getId());
            map.put("boxStatus", lockerBox.getBoxStatus().status);
            map.put("parcelId", lockerBox.getParcelId());
            map.put("owner", lockerBox.getOwner());
            // A missing door state is stored as SQL NULL, which queryAvailableBoxes still accepts
            // as available.
            if (null != lockerBox.getDoorStatus()) {
                map.put("doorStatus", lockerBox.getDoorStatus().status);
            }
            else {
                map.put("doorStatus", null);
            }
            maps[i] = map;
        }
        jdbcTemplate.batchUpdate(sql, maps);
    }

    /**
     * 批量更新柜格
     *
     * @param list
     */
    @Override
    public void batchUpdateBoxes(List<LockerBox> list) {
        // Rewrites every listed column of the row matched by bay_num and box_num, setting
        // parcel_id and door_status to NULL when the box has none; pending_update is left as it
        // is, and a box with no matching row changes nothing.
        String sql = "update tb_locker_box set owner = :owner, box_status = :boxStatus, box_size = :boxSize, parcel_id = :parcelId, door_status = :doorStatus where bay_num = :bayNum and box_num = :boxNum";
        Map<String, Object>[] maps = new HashMap[list.size()];
        for (int i = 0; i < list.size(); i++) {
            LockerBox lockerBox = list.get(i);
            Map<String, Object> map = new HashMap<>(3);
            map.put("bayNum", lockerBox.getBayNum());
            map.put("boxNum", lockerBox.getBoxNum());
            map.put("owner", lockerBox.getOwner());
            map.put("boxSize", lockerBox.getSize().getId());
            map.put("boxStatus", lockerBox.getBoxStatus().status);
            map.put("doorStatus", lockerBox.getDoorStatus() == null ? null : lockerBox.getDoorStatus().status);
            map.put("parcelId", lockerBox.getParcelId());
            maps[i] = map;
        }
        jdbcTemplate.batchUpdate(sql, maps);
    }

    /**
     * 批量删除柜格
     *
     * @param list
     */
    @Override
    public void batchDeleteBoxes(List<LockerBox> list) {
        // Only the bay and box numbers of each item are used to pick the row to delete.
        String sql = "delete from tb_locker_box where box_num = :boxNum and bay_num = :bayNum";
        Map<String, Object>[] maps = new HashMap[list.size()];
        for (int i = 0; i < list.size(); i++) {
            LockerBox lockerBox = list.get(i);
            Map<String, Object> map = new HashMap<>(3);
            map.put("bayNum", lockerBox.getBayNum());
            map.put("boxNum", lockerBox.getBoxNum());
            maps[i] = map;
        }
        jdbcTemplate.batchUpdate(sql, maps);
    }

    /**
     * 更新柜格的状态信息
     *
     * @param box
     */
    @Override
    public void updateLocker(LockerBox box) {
        Map<String, Object> map = new HashMap<>(4);
        // Each optional clause ends with ", " and the fixed pending_update clause closes the list,
        // so the statement stays valid when no optional field is set; with only a status it
        // becomes "update tb_locker_box SET  box_status = :boxStatus,  pending_update = :pending
        // where ...".
        String sql = "update tb_locker_box SET ";
        // 如果柜格状态不为空时，更新柜格状态
        if (null != box.getBoxStatus()) {
            sql += " box_status = :boxStatus, ";
            map.put("boxStatus", box.getBoxStatus().status);
        }
        // 如果柜门状态不为空时，更新柜门状态
        if (null != box.getDoorStatus()) {
            sql += " door_status = :doorStatus, ";
            map.put("doorStatus", box.getDoorStatus().status);
        }
        // 如果快递编号不为空时，更新快递编号
        if (null != box.getParcelId()) {
            // A null parcel id leaves the column untouched, so clearing a box's parcel takes an
            // empty or blank string, which is then written as NULL.
            sql += " parcel_id = :parcelId, ";
            // 如果快递编号是空字符串，设置为null
            if ("".equals(box.getParcelId().trim())) {
                // The caller's LockerBox is changed as well, so after the call it holds null
                // instead of the blank string.
                box.setParcelId(null);
            }
            map.put("parcelId", box.getParcelId());
        }
        sql += " pending_update = :pending where bay_num = :bayNum and box_num = :boxNum";
        map.put("bayNum", box.getBayNum());
        map.put("boxNum", box.getBoxNum());
        map.put("pending", box.isPendingUpdate() ? 1 : 0);
        jdbcTemplate.update(sql, map);
    }

    /**
     * 通过快递ID查询柜格
     *
     * @param parcelId
     * @return
     */
    @Override
    public LockerBox findLockerBoxByParcelId(String parcelId) {
        String sql = "select * from tb_locker_box where parcel_id = :parcelId";
        Map<String, Object> map = new HashMap<>(1);
        map.put("parcelId", parcelId);
        List<LockerBox> list = jdbcTemplate.query(sql, map, new LockerBoxRowMapper());
        // Returns the first matching row, or null when no box holds that parcel.
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 通过主键查询柜格
     *
     * @param bayNum
     * @param boxNum
     * @return
     */
    @Override
    public LockerBox findLockerBoxByPrimaryKey(Integer bayNum, Integer boxNum) {
        String sql = "select * from tb_locker_box where bay_num = :bayNum and box_num = :boxNum";
        Map<String, Object> map = new HashMap<>(2);
        map.put("bayNum", bayNum);
        map.put("boxNum", boxNum);
        List<LockerBox> list = jdbcTemplate.query(sql, map, new LockerBoxRowMapper());
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public static class LockerBoxRowMapper implements RowMapper<LockerBox> {

        @Override
        public LockerBox mapRow(ResultSet rs, int rowNum) throws SQLException {
            LockerBox lockerBox = new LockerBox();
            lockerBox.setBayNum(rs.getInt("bay_num"));
            lockerBox.setBoxNum(rs.getInt("box_num"));
            lockerBox.setBoxStatus(LockerBoxStatus.parse(rs.getInt("box_status")));
            // rs.getInt returns 0 for SQL NULL, so an unset door_status reaches
            // LockerDoorStatus.parse as 0.
            lockerBox.setDoorStatus(LockerDoorStatus.parse(rs.getInt("door_status")));
            lockerBox.setSize(LockerBoxSize.parse(rs.getInt("box_size")));
            lockerBox.setOwner(rs.getString("owner"));
            lockerBox.setParcelId(rs.getString("parcel_id"));
            // Any non-zero pending_update maps to true; 0 or NULL maps to false.
            int pending = rs.getInt("pending_update");
            if (0 == pending) {
                lockerBox.setPendingUpdate(false);
            }
            else {
                lockerBox.setPendingUpdate(true);
            }
            return lockerBox;
        }
    }
}
