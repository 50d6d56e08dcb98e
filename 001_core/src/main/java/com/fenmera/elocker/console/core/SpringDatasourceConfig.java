/*
 * Sets up persistence for the console core: a pooled connection source for a SQLite file named
 * locker.db in the user's home folder, a transaction manager over it, and a named-parameter JDBC
 * template. Transactions are applied by an advisor rather than by annotations. Every method in the
 * core service package or its subpackages, except those of HardwareService, runs under attributes
 * chosen by method name.
 */
package com.fenmera.elocker.console.core;

import com.amazonaws.services.iot.client.AWSIotException;
import com.fenmera.elocker.console.core.exception.ServiceException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

@Configuration
@EnableAspectJAutoProxy
public class SpringDatasourceConfig {
    /**
     * Read from the JVM system property, which Spring exposes through its environment.
     */
    @Value("${user.home}")
    private String userHome;

    @Bean(name = "dataSource", destroyMethod = "close")
    public BasicDataSource dbcpDatasource() {
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("org.sqlite.JDBC");
        dataSource.setUrl("jdbc:sqlite:" + userHome + "/locker.db");
        // With no idle connections allowed, a returned connection is closed instead of kept, so
        // each borrow opens the database file again; one connection is still made at startup.
        dataSource.setMaxIdle(0);
        dataSource.setMinIdle(0);
        dataSource.setInitialSize(1);
        dataSource.setTimeBetweenEvictionRunsMillis(60000L);
        // Prepared statements are pooled per connection, with at most one open at a time.
        dataSource.setPoolPreparedStatements(true);
        dataSource.setMaxOpenPreparedStatements(1);
        dataSource.setRemoveAbandonedTimeout(180);
        dataSource.setTestWhileIdle(true);
        dataSource.setTestOnBorrow(false);
        dataSource.setTestOnReturn(false);
        return dataSource;
    }

    @Bean(name = "transactionManager")
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean(name = "txAdvice")
    public TransactionInterceptor transactionInterceptor(PlatformTransactionManager transactionManager) {
        RuleBasedTransactionAttribute commonAttr = new RuleBasedTransactionAttribute();
        // These rules roll back on the listed types and their subclasses, checked ones included.
        // Any other exception falls back to Spring's default of rolling back only on unchecked
        // exceptions and errors.
        commonAttr.getRollbackRules().add(new RollbackRuleAttribute(ServiceException.class));
        commonAttr.getRollbackRules().add(new RollbackRuleAttribute(AWSIotException.class));
        commonAttr.getRollbackRules().add(new RollbackRuleAttribute(NullPointerException.class));
        commonAttr.getRollbackRules().add(new RollbackRuleAttribute(LockerHardwareException.class));
        // REQUIRED joins a transaction already open on the thread, so nested service calls commit
        // or roll back together.
        commonAttr.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        RuleBasedTransactionAttribute readOnlyAttr = new RuleBasedTransactionAttribute();
        readOnlyAttr.setReadOnly(true);
        NameMatchTransactionAttributeSource attributeSource = new NameMatchTransactionAttributeSource();
        // When several patterns match, the longer one wins. For example, getParcel matches both *
        // and get*, so it runs read-only, while saveParcel gets only the common attribute.
        attributeSource.addTransactionalMethod("*", commonAttr);
        attributeSource.addTransactionalMethod("get*", readOnlyAttr);
        attributeSource.addTransactionalMethod("find*", readOnlyAttr);
        return new TransactionInterceptor(transactionManager, attributeSource);
    }

    @Bean
    public Advisor transactionAdvisor(TransactionInterceptor txAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Covers any method of any type under the service package; HardwareService methods run
        // without a transaction.
        pointcut.setExpression("execution(* com.fenmera.elocker.console.core.service..*(..)) && !execution(* com.fenmera.elocker.console.core.service..HardwareService.*(..))");
        return new DefaultPointcutAdvisor(pointcut, txAdvice);
    }

    @Bean(name = "jdbcTemplate")
    public NamedParameterJdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }
}
