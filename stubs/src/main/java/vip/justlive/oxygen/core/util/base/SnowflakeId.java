/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.base;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 递增唯一id：毫秒时间戳左移12位，同一毫秒内递增
 */
public final class SnowflakeId {

  private static final AtomicLong LAST = new AtomicLong();

  private SnowflakeId() {
  }

  public static long defaultNextId() {
    return LAST.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis() << 12));
  }
}
