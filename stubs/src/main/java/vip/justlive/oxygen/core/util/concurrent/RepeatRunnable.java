/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.concurrent;

import lombok.RequiredArgsConstructor;

/**
 * 重复执行任务，直到线程被中断
 */
@RequiredArgsConstructor
public class RepeatRunnable implements Runnable {

  private final String name;
  private final Runnable task;

  @Override
  public void run() {
    Thread.currentThread().setName(name);
    while (!Thread.currentThread().isInterrupted()) {
      task.run();
    }
  }
}
