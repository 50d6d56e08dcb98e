/*
 * Saves compartment size definitions into tb_locker_box_size in one JDBC batch, with one parameter
 * map per LockerBoxSize carrying its id, name and three dimensions. The id stored here is the same
 * value that LockerBoxDAO and ParcelDAOImpl write into their box_size and size columns.
 */
package com.fenmera.elocker.console.core.dao.impl;

import com.fenmera.elocker.console.core.dao.ILockerBoxSizeDAO;
import com.fenmera.elocker.console.core.model.LockerBoxSize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class LockerBoxSizeDAO implements ILockerBoxSizeDAO {

    @Resource
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public void batchInsertBoxSizes(List<LockerBoxSize> list) {
        // An empty list sends an empty batch; a null element fails on its first getter.
        String sql = "insert into tb_locker_box_size (id, name, height, width, deep) VALUES (:id, :name, :height, :width, :deep)";
        Map<String, Object>[] maps = new HashMap[list.size()];
        for (int i = 0; i < list.size(); i++) {
            LockerBoxSize lockerBoxSize = list.get(i);
            Map<String, Object> map = new HashMap<>(5);
            map.put("id", lockerBoxSize.getId());
            map.put("name", lockerBoxSize.getName());
            map.put("height", lockerBoxSize.getHeight());
            map.put("width", lockerBoxSize.getWidth());
            map.put("deep", lockerBoxSize.getDeep());
            maps[i] = map;
        }
        jdbcTemplate.batchUpdate(sql, maps);
    }
}
