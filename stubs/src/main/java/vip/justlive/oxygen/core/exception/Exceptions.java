/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.exception;

/**
 * 异常工具
 */
public final class Exceptions {

  private Exceptions() {
  }

  public static String errorMessage(String message) {
    return message;
  }

  public static CodedException fail(String message) {
    return new CodedException(errorMessage(message));
  }

  public static WrappedException wrap(Throwable e) {
    return wrap(e, e.getMessage());
  }

  public static WrappedException wrap(Throwable e, String message) {
    return new WrappedException(e, message);
  }
}
