/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.exception;

import lombok.Getter;

/**
 * 包装异常，持有原异常
 */
@Getter
public class WrappedException extends RuntimeException {

  private final Throwable exception;

  public WrappedException(Throwable exception, String message) {
    super(message, exception);
    this.exception = exception;
  }
}
