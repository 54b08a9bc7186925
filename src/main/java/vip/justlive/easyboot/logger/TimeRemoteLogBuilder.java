/*
 * Appends the event's timestamp in brackets, rendered in the JVM's default zone, as the part named
 * time of a remote log line.
 */
package vip.justlive.easyboot.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 日志时间
 *
 */
public class TimeRemoteLogBuilder implements RemoteLogBuilder {

  /**
   * A DateTimeFormatter is immutable, so one static instance serves every event. The zone is
   * required because an Instant has no date fields of its own; in UTC, for example, 0 ms prints as
   * 1970-01-01 00:00:00.000.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter
      .ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

  @Override
  public void append(StringBuilder sb, ILoggingEvent event) {
    sb.append("[").append(FORMATTER.format(Instant.ofEpochMilli(event.getTimeStamp()))).append("]");
  }

  @Override
  public String name() {
    return "time";
  }
}
