package vip.justlive.easyboot.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * 系统配置刷新
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
@ConfigurationProperties
public @interface SysConfigRefresh {

  /**
   * 配置前缀，等同于{@link ConfigurationProperties#prefix()}
   *
   * @return 前缀
   */
  @AliasFor(annotation = ConfigurationProperties.class)
  String prefix() default "";
}
