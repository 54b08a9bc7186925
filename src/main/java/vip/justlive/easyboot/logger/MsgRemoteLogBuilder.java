/*
 * Appends the event's formatted message, with its arguments filled in, as the part named msg of a
 * remote log line.
 */
package vip.justlive.easyboot.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * 日志内容
 *
 */
public class MsgRemoteLogBuilder implements RemoteLogBuilder {

  @Override
  public void append(StringBuilder sb, ILoggingEvent event) {
    sb.append(event.getFormattedMessage());
  }

  @Override
  public String name() {
    return "msg";
  }
}
