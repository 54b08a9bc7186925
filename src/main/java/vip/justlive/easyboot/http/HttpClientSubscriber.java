/*
 * Hooks around an HTTP client call; every method defaults to a no-op, so implementers override
 * only what they need.
 */
package vip.justlive.easyboot.http;

import vip.justlive.oxygen.core.util.net.http.HttpRequest;

/**
 * 订阅者
 *
 */
public interface HttpClientSubscriber {

  default void onInvoke() {
  }

  default void onInvoke(HttpRequest request) {
  }


  default void onReturn(Object data) {
  }

  default void onThrow(Exception e) {
  }

  default void onCompleted() {
  }
}
