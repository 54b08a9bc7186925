/*
 * Appends the caller's class and line number as [Class#line] under the key "call-data". Both are
 * taken from the first caller stack frame of the logging event.
 */
package vip.justlive.easyboot.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * 调用方数据
 *
 */
public class CallDataRemoteLogBuilder implements RemoteLogBuilder {

  @Override
  public void append(StringBuilder sb, ILoggingEvent event) {
    StackTraceElement[] stacks = event.getCallerData();
    // Nothing is appended when the caller data is null or empty.
    if (stacks != null && stacks.length > 0) {
      sb.append("[").append(stacks[0].getClassName()).append("#").append(stacks[0].getLineNumber())
          .append("]");
    }
  }

  @Override
  public String name() {
    return "call-data";
  }
}
