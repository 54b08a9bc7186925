/*
 * A mutable, chainable request description that HttpClientMethod fills and interceptors and
 * executions read or change.
 */
package vip.justlive.easyboot.http;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import vip.justlive.oxygen.core.util.net.http.HttpMethod;

/**
 * http 请求内容
 *
 */
@Data
@Accessors(chain = true)
public class Request {

  private String url;
  /**
   * GET unless a method is set.
   */
  private HttpMethod method = HttpMethod.GET;
  /**
   * The header and query maps are final and get no Lombok setters, so callers add entries through
   * the getters; insertion order is kept.
   */
  private final Map<String, Object> headers = new LinkedHashMap<>();
  private final Map<String, Object> query = new LinkedHashMap<>();
  private boolean multipart;
  private boolean jsonBody;
  private Object body;
}
