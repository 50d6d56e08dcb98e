/*
 * Records log4j rolling file appender settings in tb_rolling_file_appender.
 * clearRollingFileAppender deletes every row, and insertRollingFileAppender adds one row holding
 * the file name, the file pattern and a maximum file count.
 */
package com.fenmera.elocker.console.core.dao.impl;

import com.fenmera.elocker.console.core.dao.IRollingFileAppenderDAO;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RollingFileAppenderDAOImpl implements IRollingFileAppenderDAO {

    @Resource
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * 清除tb_rolling_file_appender所有配置信息
     */
    @Override
    public void clearRollingFileAppender() {
        jdbcTemplate.update("delete from tb_rolling_file_appender", new HashMap<>());
    }

    /**
     * 保存RollingFileAppender的配置信息
     *
     * @param appender
     */
    @Override
    public void insertRollingFileAppender(RollingFileAppender appender) {
        // fileName and filePattern are stored exactly as the appender reports them.
        String sql = "insert into tb_rolling_file_appender (file_name, file_pattern, store_max) VALUES (:fileName, :filePattern, :storeMax)";
        Map<String, Object> map = new HashMap<>();
        map.put("fileName", appender.getFileName());
        map.put("filePattern", appender.getFilePattern());
        // The file count comes from the appender's rollover strategy. A DefaultRolloverStrategy
        // supplies its max index, so a max index of 30 is stored as 30, and any other strategy
        // type is stored as 60.
        RollingFileManager fileManager = appender.getManager();
        RolloverStrategy rolloverStrategy = fileManager.getRolloverStrategy();
        if (rolloverStrategy instanceof DefaultRolloverStrategy) {
            map.put("storeMax", ((DefaultRolloverStrategy) rolloverStrategy).getMaxIndex());
        }
        else {
            map.put("storeMax", 60);
        }
        jdbcTemplate.update(sql, map);
    }
}
