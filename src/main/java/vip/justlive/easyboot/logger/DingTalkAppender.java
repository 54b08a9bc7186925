/*
 * A Logback appender that attaches itself to the root logger after bean construction. It picks out
 * messages that start with DING- and forwards them to DingTalk. append only queues a Msg; a
 * repeating task on the shared pool drains the queue and submits one send task per enabled target,
 * primary and secondaries. Each pass sleeps for the configured interval. Each target gets only the
 * messages it accepts, joined by the separator and capped at maxTextLength.
 */
package vip.justlive.easyboot.logger;

import static vip.justlive.easyboot.logger.LoggerConstant.DING_PREFIX;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import jakarta.annotation.PostConstruct;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;
import vip.justlive.easyboot.util.DingTalk;
import vip.justlive.oxygen.core.util.base.Strings;
import vip.justlive.oxygen.core.util.concurrent.RepeatRunnable;
import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;

/**
 * 钉钉日志上报
 *
 */
@Slf4j
@RequiredArgsConstructor
public class DingTalkAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

  private static final String ELLIPSIS = "...";

  /**
   * A static pool shared by every instance. It runs the repeating sender and each per-target send
   * task.
   */
  private static final ThreadPoolExecutor POOL = ThreadUtils
      .newThreadPool("ding-log-pool", 2, 10, 100, 10000, "DING-LOG-%d");
  private final EasyBootProperties properties;
  private final RemoteLogBuilders remoteLogBuilders;

  /**
   * An unbounded LinkedBlockingQueue, so offer fails only once Integer.MAX_VALUE entries are
   * waiting.
   */
  private final BlockingQueue<Msg> queue = new LinkedBlockingQueue<>();

  @PostConstruct
  private void init() {
    // start() must come first, because UnsynchronizedAppenderBase ignores events while the
    // appender is not started.
    start();
    LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
    ctx.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(this);
    POOL.submit(new RepeatRunnable("DingTalk-Sender", this::send));
  }

  @Override
  protected void append(ILoggingEvent event) {
    // Nothing is queued unless the primary target has a non-blank token, so secondaries receive
    // nothing in that case either.
    if (properties.getLogger().getDing().getPrimary() == null
        || !Strings.hasText(properties.getLogger().getDing().getPrimary().getToken())) {
      return;
    }
    String msg = event.getFormattedMessage();
    // The formatted message, with its arguments already substituted, is what must begin with
    // DING-.
    if (!Strings.hasText(msg) || !msg.startsWith(DING_PREFIX)) {
      return;
    }
    String fullMsg = remoteLogBuilders.buildLogMsg(event);
    if (!queue.offer(new Msg(msg, fullMsg))) {
      log.warn("msg '{}' was not added to DingTalk queue", fullMsg);
    }
  }

  private void send() {
    try {
      List<Msg> list = new LinkedList<>();
      // drainTo moves every queued message into one batch list. Every target task then reads this
      // same list.
      queue.drainTo(list);
      if (list.isEmpty()) {
        return;
      }

      if (properties.getLogger().getDing().getPrimary().isEnabled()) {
        POOL.submit(() -> apply(list, properties.getLogger().getDing().getPrimary()));
      }

      Map<String, DingTalk> secondaries = properties.getLogger().getDing().getSecondaries();
      if (secondaries == null) {
        return;
      }
      for (DingTalk dingTalk : secondaries.values()) {
        if (dingTalk.isEnabled()) {
          POOL.submit(() -> apply(list, dingTalk));
        }
      }
    } catch (Exception e) {
      log.error("DingTalk send error", e);
    } finally {
      // Sleeping in finally paces each pass, including passes that return early on an empty queue
      // or that fail.
      ThreadUtils.sleep(properties.getLogger().getDing().getInterval());
    }
  }

  /**
   * Every kept part is prefixed with the separator, so the leading separator is removed before
   * sending. For example, separator "\n" with parts a and b gives "\na\nb", which becomes "a\nb".
   * A target that accepts nothing sends nothing.
   */
  private void apply(List<Msg> list, DingTalk dingTalk) {
    StringBuilder sb = new StringBuilder();
    for (Msg msg : list) {
      if (dingTalk.apply(msg.source)) {
        apply(sb, msg);
      }
    }
    sb.delete(0, properties.getLogger().getDing().getSeparator().length());
    if (sb.isEmpty()) {
      return;
    }
    dingTalk.send(sb.toString());
  }

  private void apply(StringBuilder sb, Msg msg) {
    // A part that would make the text reach maxTextLength is left out, and one ellipsis stands for
    // a run of such parts; the text is cut so it stays within maxTextLength. An oversized first part
    // is cut to maxTextLength - 3 chars (at least 1), e.g. max 100 with a 150-char target gives 97
    // chars plus "...".
    if (sb.length() + msg.target.length() >= properties.getLogger().getDing().getMaxTextLength()) {
      if (sb.isEmpty()) {
        // 前置分隔符会在发送前被统一删除
        sb.append(properties.getLogger().getDing().getSeparator()).append(msg.target, 0,
            Math.max(1, properties.getLogger().getDing().getMaxTextLength() - ELLIPSIS.length()));
      } else if (sb.toString().endsWith(ELLIPSIS)) {
        // This part is dropped. The ellipsis already at the end stands for it.
        return;
      } else {
        // The length is capped at maxTextLength - 3 plus the separator length, so the ellipsis
        // still fits after the leading separator is removed. For example, with a max of 100, a
        // 1-char separator and a 60-char sb, min(60, 98) keeps all 60 chars.
        sb.setLength(Math.min(sb.length(), properties.getLogger().getDing().getMaxTextLength()
            - ELLIPSIS.length() + properties.getLogger().getDing().getSeparator().length()));
      }
      sb.append(ELLIPSIS);
    } else {
      sb.append(properties.getLogger().getDing().getSeparator()).append(msg.target);
    }
  }

  @RequiredArgsConstructor
  static class Msg {

    final String source;
    final String target;
  }
}
