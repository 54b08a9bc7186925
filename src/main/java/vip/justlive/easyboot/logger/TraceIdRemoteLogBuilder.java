/*
 * Appends the current trace id from WebUtils in brackets under the key "trace-id". If getTraceId
 * returns null, the text is [null].
 */
package vip.justlive.easyboot.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;

import vip.justlive.easyboot.util.WebUtils;

/**
 * TraceId
 *
 */
public class TraceIdRemoteLogBuilder implements RemoteLogBuilder {

  @Override
  public void append(StringBuilder sb, ILoggingEvent event) {
    sb.append("[").append(WebUtils.getTraceId()).append("]");
  }

  @Override
  public String name() {
    return "trace-id";
  }
}
