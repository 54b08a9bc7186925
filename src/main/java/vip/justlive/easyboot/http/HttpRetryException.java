/*
 * Coded exception whose message is "http retry failed", built through Exceptions.errorMessage.
 */
package vip.justlive.easyboot.http;

import vip.justlive.oxygen.core.exception.CodedException;
import vip.justlive.oxygen.core.exception.Exceptions;

/**
 * http重试异常
 *
 */
public class HttpRetryException extends CodedException {

  public HttpRetryException() {
    super(Exceptions.errorMessage("http retry failed"));
  }
}
