/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.exception;

/**
 * 带错误信息的异常
 */
public class CodedException extends RuntimeException {

  public CodedException(String errorMessage) {
    super(errorMessage);
  }
}
