package vip.justlive.easyboot.util;

import java.util.concurrent.Executor;

import lombok.RequiredArgsConstructor;

/**
 * 异步执行，使用 easy-boot.async 配置的线程池
 */
@RequiredArgsConstructor
public class AsyncUtils {

  private final Executor executor;

  /**
   * 异步执行任务
   *
   * @param runnable 任务
   */
  public void execute(Runnable runnable) {
    executor.execute(runnable);
  }
}
