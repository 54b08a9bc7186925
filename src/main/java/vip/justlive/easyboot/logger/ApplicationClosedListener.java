/*
 * When the Spring context closes, logs a stop notice with the active profiles and the host IP. The
 * message begins with the DING- prefix, so DingTalkAppender can also forward it to DingTalk.
 */
package vip.justlive.easyboot.logger;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

import vip.justlive.easyboot.config.EnvConfig;

/**
 * 关闭监听
 *
 */
@RequiredArgsConstructor
@Slf4j
public class ApplicationClosedListener implements ApplicationListener<ContextClosedEvent> {

  private final EnvConfig envConfig;

  @Override
  public void onApplicationEvent(ContextClosedEvent event) {
    // The profiles come from the closing context's environment, not from EnvConfig. Only the host
    // address is taken from EnvConfig.
    log.info("DING-major stopped with env {} ip [{}]",
        Arrays.toString(event.getApplicationContext().getEnvironment().getActiveProfiles()),
        envConfig.getAddress().getHostAddress());
  }
}
