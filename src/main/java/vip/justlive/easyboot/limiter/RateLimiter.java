package vip.justlive.easyboot.limiter;

import java.util.concurrent.TimeUnit;

/**
 * 频率限制
 */
public interface RateLimiter {

  /**
   * 设置频率
   *
   * @param key       key
   * @param rate      速率数
   * @param rateInSec 秒数
   */
  void setRate(String key, long rate, long rateInSec);

  /**
   * try to acquire the configured amount from the given key
   *
   * @param key key
   * @return is acquired
   */
  default boolean tryAcquire(String key) {
    // Fixed at one permit, so implementations only supply the two-argument version.
    return tryAcquire(key, 1);
  }

  /**
   * try to acquire the configured amount from the given key
   *
   * @param key     key
   * @param permits permits
   * @return is acquired
   */
  boolean tryAcquire(String key, long permits);

  /**
   * try to acquire the configured amount from the given key
   *
   * @param key     key
   * @param timeout timeout
   * @param unit    unit
   * @return is acquired
   */
  default boolean tryAcquire(String key, long timeout, TimeUnit unit) {
    // The timed single-permit form passes 1 as permits and forwards timeout and unit unchanged, so
    // what happens on timeout is whatever the four-argument method does.
    return tryAcquire(key, 1, timeout, unit);
  }

  /**
   * try to acquire the configured amount from the given key
   *
   * @param key     key
   * @param permits permits
   * @param timeout timeout
   * @param unit    unit
   * @return is acquired
   */
  boolean tryAcquire(String key, long permits, long timeout, TimeUnit unit);

  /**
   * acquire the configured amount from the given key
   *
   * @param key key
   */
  default void acquire(String key) {
    // Blocking form with one permit; it returns nothing.
    acquire(key, 1);
  }

  /**
   * acquire the configured amount from the given key
   *
   * @param key     key
   * @param permits permits
   */
  void acquire(String key, long permits);

}
