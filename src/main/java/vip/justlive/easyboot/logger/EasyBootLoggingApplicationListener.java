/*
 * When the environment is prepared, this points Spring Boot's logging.config property at the
 * bundled easy-boot Logback file, but only if the environment does not already set it. It does
 * this by writing a JVM system property. The order HIGHEST_PRECEDENCE + 11 runs it ahead of
 * LoggingApplicationListener (HIGHEST_PRECEDENCE + 20), so the value is in place before logging is
 * configured.
 */
package vip.justlive.easyboot.logger;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.logging.LoggingApplicationListener;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * easyboot 日志
 *
 */
public class EasyBootLoggingApplicationListener implements
    ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

  private static final String DEFAULT_EASY_BOOT_LOGBACK_LOCATION = "classpath:META-INF/logback/easy-boot.xml";

  @Override
  public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
    if (!event.getEnvironment().containsProperty(LoggingApplicationListener.CONFIG_PROPERTY)) {
      // As a system property, this value is visible to anything else in the JVM that reads
      // logging.config.
      System.setProperty(LoggingApplicationListener.CONFIG_PROPERTY, DEFAULT_EASY_BOOT_LOGBACK_LOCATION);
      // The notice is printed with System.out because logging is not configured yet at this point.
      System.out.printf(
          "There is no property named [%s] in Spring Boot Environment, and whose value is [%s] will be set into System's Properties%n",
          LoggingApplicationListener.CONFIG_PROPERTY, DEFAULT_EASY_BOOT_LOGBACK_LOCATION);
    }
  }

  @Override
  public int getOrder() {
    return Ordered.HIGHEST_PRECEDENCE + 11;
  }
}
