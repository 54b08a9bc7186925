/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.concurrent;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工具
 */
public final class ThreadUtils {

  private static final ScheduledExecutorService GLOBAL_TIMER = Executors
      .newSingleThreadScheduledExecutor(daemonFactory("global-timer-%d"));

  private ThreadUtils() {
  }

  public static ScheduledExecutorService globalTimer() {
    return GLOBAL_TIMER;
  }

  /**
   * 创建线程池，线程名按 threadNameFormat 中的 %d 编号
   */
  public static ThreadPoolExecutor newThreadPool(String poolName, int corePoolSize,
      int maxPoolSize, int keepAliveSeconds, int queueCapacity, String threadNameFormat) {
    return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(queueCapacity), daemonFactory(threadNameFormat));
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static String nextTraceId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  public static String nextSpanId() {
    return Long.toHexString(ThreadLocalRandom.current().nextLong());
  }

  private static ThreadFactory daemonFactory(String nameFormat) {
    AtomicInteger index = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, String.format(nameFormat, index.incrementAndGet()));
      thread.setDaemon(true);
      return thread;
    };
  }
}
