/*
 * Builds one routing DataSource from the configured named sources and registers two advisors whose
 * advice uses the same properties to pick a source. One advisor matches the DynamicDs annotation,
 * the other an AspectJ expression from the properties, and both take the same order value. All of
 * it is active only when easy-boot.db.enabled is true and AbstractRoutingDataSource is on the
 * classpath.
 */
package vip.justlive.easyboot.db;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import org.springframework.aop.aspectj.AspectJExpressionPointcutAdvisor;
import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;

/**
 * 动态数据源配置
 */
@RequiredArgsConstructor
@ConditionalOnProperty(value = "easy-boot.db.enabled", havingValue = "true")
@ConditionalOnClass(AbstractRoutingDataSource.class)
public class DynamicDataSourceConfiguration {

  private final EasyBootProperties properties;

  @Bean
  public DataSource dynamicDataSource() {
    // Each configured wrapper is initialized before the map is handed to the routing source.
    properties.getDb().getSources().values().forEach(DataSourceWrapper::initialize);
    // The PRIMARY entry goes first, alongside the full map of sources.
    return new DynamicDataSource(properties.getDb().getSources().get(EasyBootProperties.PRIMARY),
        properties.getDb().getSources());
  }

  @Bean
  public DefaultPointcutAdvisor dbAnnotationAdvisor() {
    DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
    advisor.setAdvice(new DynamicAnnotationAdvice(properties));
    // The union matches a method annotated itself or declared in an annotated class, with the
    // class check also looking at superclasses and interfaces.
    advisor.setPointcut(
        new ComposablePointcut(new AnnotationMatchingPointcut(DynamicDs.class, true))
            .union(AnnotationMatchingPointcut.forMethodAnnotation(DynamicDs.class)));
    advisor.setOrder(properties.getDb().getOrder());
    return advisor;
  }

  @Bean
  public AspectJExpressionPointcutAdvisor dbMatcherAdvisor() {
    AspectJExpressionPointcutAdvisor advisor = new AspectJExpressionPointcutAdvisor();
    advisor.setAdvice(new DynamicMatcherAdvice(properties));
    // The expression comes from the properties.
    advisor.setExpression(properties.getDb().getPointcut());
    advisor.setOrder(properties.getDb().getOrder());
    return advisor;
  }
}
