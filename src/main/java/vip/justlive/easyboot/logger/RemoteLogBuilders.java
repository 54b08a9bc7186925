/*
 * Builds the decorated text for a remote log message. It runs the builders in the order listed in
 * remoteLogs, looking each one up by its name().
 */
package vip.justlive.easyboot.logger;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 远程日志构造
 *
 */
public class RemoteLogBuilders {

  private final List<String> remoteLogs;

  private final Map<String, RemoteLogBuilder> builders = new HashMap<>(4);

  public RemoteLogBuilders(List<RemoteLogBuilder> remoteLogBuilderList, List<String> remoteLogs) {
    this.remoteLogs = remoteLogs;
    for (RemoteLogBuilder remoteLogBuilder : remoteLogBuilderList) {
      // A builder with a name already in the map replaces the earlier one, so the last one in the
      // list wins.
      builders.put(remoteLogBuilder.name(), remoteLogBuilder);
    }
  }

  /**
   * 构建消息
   *
   * @param event event
   * @return 返回消息
   */
  public String buildLogMsg(ILoggingEvent event) {
    StringBuilder sb = new StringBuilder();
    for (String key : remoteLogs) {
      RemoteLogBuilder builder = builders.get(key);
      // Names in remoteLogs with no matching builder are skipped. For example, [trace-id,
      // call-data] could give [abc][Foo#12].
      if (builder != null) {
        builder.append(sb, event);
      }
    }
    return sb.toString();
  }
}
