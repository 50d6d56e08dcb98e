/*
 * Clears stored rolling file appenders and inserts a Log4j2 RollingFileAppender.
 */
package com.fenmera.elocker.console.core.dao;

import org.apache.logging.log4j.core.appender.RollingFileAppender;

public interface IRollingFileAppenderDAO {

    public void clearRollingFileAppender();

    public void insertRollingFileAppender(RollingFileAppender rollingFileAppender);

}
