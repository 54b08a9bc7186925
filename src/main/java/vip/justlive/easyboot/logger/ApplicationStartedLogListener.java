/*
 * Runs once after the application starts and logs the host IP and the raw startup arguments. The
 * DING- prefix makes the message eligible for forwarding by DingTalkAppender.
 */
package vip.justlive.easyboot.logger;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

import vip.justlive.easyboot.config.EnvConfig;

/**
 * 启动监听
 *
 */
@RequiredArgsConstructor
@Slf4j
public class ApplicationStartedLogListener implements ApplicationRunner {

  private final EnvConfig envConfig;

  @Override
  public void run(ApplicationArguments args) {
    // getSourceArgs gives the arguments as they were passed to main, before any option parsing.
    log.info("DING-major started ip [{}] options {}", envConfig.getAddress().getHostAddress(),
        Arrays.toString(args.getSourceArgs()));
  }
}
