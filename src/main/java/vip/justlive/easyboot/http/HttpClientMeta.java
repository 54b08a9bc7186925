/*
 * Holds the state of one HTTP client call: the HttpClient annotation, url, group, response type,
 * request, response, a rewritten url and the failed retry attempt. Lombok generates chained
 * setters. The static ThreadLocal lets code on the same thread reach the current call's instance
 * through get.
 */
package vip.justlive.easyboot.http;

import java.lang.reflect.Type;

import lombok.Data;
import lombok.experimental.Accessors;

import vip.justlive.oxygen.core.util.net.http.HttpRequest;
import vip.justlive.oxygen.core.util.net.http.HttpResponse;
import vip.justlive.oxygen.core.util.retry.Attempt;

/**
 * http客户端元数据
 *
 */
@Data
@Accessors(chain = true)
public class HttpClientMeta {

  private static final ThreadLocal<HttpClientMeta> LOCAL = new ThreadLocal<>();

  public static HttpClientMeta get() {
    return LOCAL.get();
  }

  public static void set(HttpClientMeta meta) {
    LOCAL.set(meta);
  }

  /**
   * Without this call the instance stays bound to the thread, and a pooled thread would expose it
   * to its next task.
   */
  public static void remove() {
    LOCAL.remove();
  }

  private final HttpClient httpClient;
  private String url;
  private String group;
  private Type responseType;
  private HttpRequest request;
  private HttpResponse response;
  private String rewriteUrl;
  private Attempt<HttpClientMethod.RetryResult> failedAttempt;

  public HttpClientMeta(HttpClient httpClient) {
    this.httpClient = httpClient;
  }
}
