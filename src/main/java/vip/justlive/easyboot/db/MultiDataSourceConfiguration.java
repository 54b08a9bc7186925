/*
 * Registers several beans only when easy-boot.db.enabled is "true" and AbstractRoutingDataSource
 * is on the classpath. These are a primary DynamicDataSource built from the configured sources, a
 * health indicator over the injected data source, and the switching advice bound to the configured
 * pointcut expression and order.
 */
package vip.justlive.easyboot.db;

import javax.sql.DataSource;

import lombok.AllArgsConstructor;
import org.springframework.aop.aspectj.AspectJExpressionPointcutAdvisor;
import org.springframework.boot.actuate.jdbc.DataSourceHealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;

/**
 * 动态数据源配置
 */
@ConditionalOnProperty(value = "easy-boot.db.enabled", havingValue = "true")
@ConditionalOnClass(AbstractRoutingDataSource.class)
@AllArgsConstructor
public class MultiDataSourceConfiguration {

  private final EasyBootProperties properties;

  @Bean
  @Primary
  public DataSource dynamicDataSource() {
    // The PRIMARY entry goes first as the default and the whole map second; if the map has no
    // PRIMARY key, the first argument is null.
    return new DynamicDataSource(
        properties.getDb().getSources().get(EasyBootProperties.PRIMARY),
        properties.getDb().getSources());
  }

  @Bean
  public DataSourceHealthIndicator dbHealthIndicator(DataSource dataSource) {
    return new DataSourceHealthIndicator(dataSource);
  }

  @Bean
  public MultiDataSourceAdvice multiDataSourceAdvice() {
    return new MultiDataSourceAdvice(properties);
  }

  @Bean
  public AspectJExpressionPointcutAdvisor dbPointcutAdvisor(MultiDataSourceAdvice advice) {
    AspectJExpressionPointcutAdvisor advisor = new AspectJExpressionPointcutAdvisor();
    advisor.setAdvice(advice);
    advisor.setExpression(properties.getDb().getPointcut());
    // A lower order value places this advice outside higher-ordered advisors on the same method,
    // so its before step runs earlier.
    advisor.setOrder(properties.getDb().getOrder());
    return advisor;
  }
}
