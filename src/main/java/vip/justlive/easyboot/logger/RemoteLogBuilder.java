package vip.justlive.easyboot.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;

import vip.justlive.oxygen.core.util.base.Naming;

/**
 * 远程日志拼接
 *
 */
public interface RemoteLogBuilder extends Naming {

  /**
   * 拼接消息
   *
   * @param sb    sb
   * @param event event
   */
  void append(StringBuilder sb, ILoggingEvent event);
}
