/*
 * Captures the application name, active profiles and local host address once, at construction.
 */
package vip.justlive.easyboot.config;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.Getter;

import org.springframework.core.env.Environment;

/**
 * 应用环境信息
 */
@Getter
public class EnvConfig {

  private final String application;
  private final String[] profiles;
  private final InetAddress address;

  public EnvConfig(Environment environment) {
    // Null when spring.application.name is not set.
    this.application = environment.getProperty("spring.application.name");
    // An empty array when no profile is active.
    this.profiles = environment.getActiveProfiles();
    this.address = localAddress();
  }

  private static InetAddress localAddress() {
    try {
      return InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      // If the local host name cannot be resolved, the loopback address is used instead of failing
      // startup.
      return InetAddress.getLoopbackAddress();
    }
  }
}
