/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.retry;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 一次尝试的结果
 *
 * @param <T> 结果类型
 */
@Data
@AllArgsConstructor
public class Attempt<T> {

  private final long attemptNumber;
  private final T result;
  private final Throwable exception;
}
