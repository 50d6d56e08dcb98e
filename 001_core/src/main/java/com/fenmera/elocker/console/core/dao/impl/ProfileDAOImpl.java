/*
 * Saves and loads the locker's machine settings as key/value rows in tb_locker_profile.
 * resetProfile replaces the table contents with five rows keyed lockerBoard, lockerHost,
 * lockerPort, scannerHost and scannerPort. queryProfile reads those keys back into a new
 * LockerProfile.
 */
package com.fenmera.elocker.console.core.dao.impl;

import com.fenmera.elocker.console.core.dao.IProfileDAO;
import com.fenmera.elocker.console.core.model.LockerProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class ProfileDAOImpl implements IProfileDAO {

    @Resource
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * 重置机器信息
     *
     * @param profile
     */
    @Override
    public void resetProfile(LockerProfile profile) {
        // Every existing row is removed first, so no key outside the five written below remains in
        // the table.
        jdbcTemplate.update("delete from tb_locker_profile", new HashMap<>());
        String sql = "insert into tb_locker_profile (key ,value) VALUES (:key, :value)";
        Map<String, Object>[] maps = new HashMap[5];
        maps[0] = new HashMap<>(2);
        maps[0].put("key", "lockerBoard");
        maps[0].put("value", profile.getLockerBoard());
        maps[1] = new HashMap<>(2);
        maps[1].put("key", "lockerHost");
        maps[1].put("value", profile.getLockerHost());
        maps[2] = new HashMap<>(2);
        maps[2].put("key", "lockerPort");
        // Ports and the board number are bound as the getters return them and are read back as
        // text by queryProfile.
        maps[2].put("value", profile.getLockerPort());
        maps[3] = new HashMap<>(2);
        maps[3].put("key", "scannerHost");
        maps[3].put("value", profile.getScannerHost());
        maps[4] = new HashMap<>(2);
        maps[4].put("key", "scannerPort");
        maps[4].put("value", profile.getScannerPort());
        jdbcTemplate.batchUpdate(sql, maps);
    }

    /**
     * 查询tb_locker_profile表中存储的机器信息
     *
     * @return
     */
    @Override
    public LockerProfile queryProfile() {
        LockerProfile profile = new LockerProfile();
        jdbcTemplate.query("select * from tb_locker_profile", new HashMap<>(1), new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // The do-while handles the current row before it advances the cursor itself, so
                // every row is processed within this callback.
                do {
                    String key = rs.getString("key");
                    String value = rs.getString("value");
                    processProfileKey(key, value);
                } while (rs.next());
            }

            // Unknown keys are ignored, and missing keys leave the profile field at its default.
            // lockerBoard and both ports go through Integer.parseInt, which throws
            // NumberFormatException for a null or non-numeric value.
            private void processProfileKey(String key, String value) {
                // 根据键设置当前机器的相关配置
                if ("lockerBoard".equals(key)) {
                    profile.setLockerBoard(Integer.parseInt(value));
                }
                else if ("lockerHost".equals(key)) {
                    profile.setLockerHost(value);
                }
                else if ("lockerPort".equals(key)) {
                    profile.setLockerPort(Integer.parseInt(value));
                }
                else if ("scannerHost".equals(key)) {
                    profile.setScannerHost(value);
                }
                else if ("scannerPort".equals(key)) {
                    profile.setScannerPort(Integer.parseInt(value));
                }
            }
        });
        // When the table is empty, the returned LockerProfile has no field set by this method.
        return profile;
    }
}
