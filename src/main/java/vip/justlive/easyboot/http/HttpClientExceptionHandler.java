package vip.justlive.easyboot.http;

import java.lang.reflect.Type;

import vip.justlive.oxygen.core.util.net.http.HttpRequest;

/**
 * http 异常处理器
 *
 */
public interface HttpClientExceptionHandler {

  /**
   * 异常处理
   *
   * @param request      request
   * @param e            e
   * @param responseType responseType
   * @return boolean
   */
  default boolean handle(HttpRequest request, Exception e, Type responseType) {
    // The default returns true for every request, exception and response type.
    return true;
  }
}
