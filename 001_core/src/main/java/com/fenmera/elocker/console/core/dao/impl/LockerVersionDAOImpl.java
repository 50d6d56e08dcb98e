/*
 * Keeps the version code of the "sdk" entry in tb_locker_version. findLatestVersion reads it,
 * insertCurrentVersion creates the row and updateCurrentVersion changes it, and every method works
 * only on rows named "sdk".
 */
package com.fenmera.elocker.console.core.dao.impl;

import com.fenmera.elocker.console.core.dao.ILockerVersionDAO;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class LockerVersionDAOImpl implements ILockerVersionDAO{

    private static final String NAME = "sdk";

    @Resource
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public Integer findLatestVersion() {
        // The literal 'sdk' equals NAME. Only the first matching row is read, and null is returned
        // when no row exists.
        return jdbcTemplate.query("select * from tb_locker_version WHERE name='sdk' ", new HashMap<>(0), (ResultSetExtractor<Integer>) rs -> {
            if (rs.next()) {
                return rs.getInt("version_code");
            }
            return null;
        });
    }

    @Override
    public void insertCurrentVersion(Integer versionCode) {
        String sql = "insert into tb_locker_version (name, version_code) VALUES (:name, :versionCode)";
        Map<String, Object> map = new HashMap<>(2);
        map.put("name", NAME);
        map.put("versionCode", versionCode);
        jdbcTemplate.update(sql, map);
    }

    /**
     * This UPDATE changes no row when the sdk entry is absent, so that entry must first be created
     * with insertCurrentVersion.
     */
    @Override
    public void updateCurrentVersion(Integer versionCode) {
        String sql = "update tb_locker_version set version_code = :versionCode WHERE name = :name";
        Map<String, Object> map = new HashMap<>(2);
        map.put("name", NAME);
        map.put("versionCode", versionCode);
        jdbcTemplate.update(sql, map);
    }
}
