/*
 * Stores the locker's access credentials in tb_credentials through a Spring named-parameter JDBC
 * template. clearCredential deletes every row and insertCredential adds one row from the identity
 * id, the thing name and the three credential values, so calling clear before insert leaves a
 * single credential row.
 */
package com.fenmera.elocker.console.core.dao.impl;

import com.fenmera.elocker.console.core.dao.ICredentialDAO;
import com.fenmera.elocker.console.core.model.LockerCredentials;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CredentialDAOImpl implements ICredentialDAO {

    @Resource
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * 清除原有凭证信息
     */
    @Override
    public void clearCredential() {
        jdbcTemplate.update("delete from tb_credentials", new HashMap<>());
    }

    /**
     * 插入凭证信息
     *
     * @param identityId
     * @param thingName
     * @param credentials
     */
    @Override
    public void insertCredential(String identityId, String thingName, LockerCredentials credentials) {
        // Each :name placeholder is filled from the map entry with the same key; a null
        // credentials argument fails on its first getter before any SQL runs.
        String sql = "insert into tb_credentials (identity_id, thing_name, access_key_id, secret_access_key, session_token) values (:identityId, :thingName, :accessKeyId, :secretAccessKey, :sessionToken)";
        Map<String, Object> map = new HashMap<>(4);
        map.put("identityId", identityId);
        map.put("thingName", thingName);
        map.put("accessKeyId", credentials.getAccessKeyId());
        map.put("secretAccessKey", credentials.getSecretAccessKey());
        map.put("sessionToken", credentials.getSessionToken());
        jdbcTemplate.update(sql, map);
    }
}
