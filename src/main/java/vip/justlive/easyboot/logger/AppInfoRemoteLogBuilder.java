/*
 * Appends the application name, the active profiles and the host name to a remote log line under
 * the key "app-info". The logging event itself is not used.
 */
package vip.justlive.easyboot.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import vip.justlive.easyboot.config.EnvConfig;

/**
 * 应用信息
 *
 */
@RequiredArgsConstructor
public class AppInfoRemoteLogBuilder implements RemoteLogBuilder {

  private final EnvConfig envConfig;

  @Override
  public void append(StringBuilder sb, ILoggingEvent event) {
    sb.append("[").append(envConfig.getApplication()).append("]");
    // Arrays.toString already wraps the profiles in brackets (for example, [dev, test]), so no
    // extra brackets are added here.
    sb.append(Arrays.toString(envConfig.getProfiles()));
    sb.append("[").append(envConfig.getAddress().getHostName()).append("]");
  }

  @Override
  public String name() {
    return "app-info";
  }
}
