package vip.justlive.easyboot.lock;

import java.util.concurrent.TimeUnit;

/**
 * key锁
 */
public interface KeyLock {

  /**
   * try to lock the given keyName
   *
   * @param keyName keyName
   * @return lock success
   */
  boolean tryLock(String keyName);

  /**
   * try to lock the given keyName
   *
   * @param keyName  keyName
   * @param waitTime 等待时间 毫秒
   * @return lock success
   */
  boolean tryLock(String keyName, long waitTime);

  /**
   * try to lock the given keyName
   *
   * @param keyName  keyName
   * @param waitTime 等待时间
   * @param unit     时间单位
   * @return lock success
   */
  boolean tryLock(String keyName, long waitTime, TimeUnit unit);

  /**
   * try to lock the given keyName
   *
   * @param keyName   keyName
   * @param leaseTime 持续时间
   * @param waitTime  等待时间
   * @param unit      时间单位
   * @return lock success
   */
  boolean tryLock(String keyName, long leaseTime, long waitTime, TimeUnit unit);

  /**
   * lock the given keyName
   *
   * @param keyName keyName
   */
  void lock(String keyName);

  /**
   * lock the given keyName
   *
   * @param keyName   keyName
   * @param leaseTime leaseTime 毫秒
   */
  void lock(String keyName, long leaseTime);

  /**
   * unlock the lock or interrupt it if it is blocked
   *
   * @param keyName keyName
   */
  void unlock(String keyName);

}
