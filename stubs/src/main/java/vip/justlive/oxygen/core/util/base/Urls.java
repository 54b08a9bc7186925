/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.base;

import java.net.URLEncoder;
import java.util.StringJoiner;

import vip.justlive.oxygen.core.util.net.http.HttpRequest;

/**
 * url工具
 */
public final class Urls {

  private Urls() {
  }

  /**
   * 请求url拼接编码后的查询参数
   */
  public static String urlWithQueryString(HttpRequest request) {
    if (request.getQueryParams().isEmpty()) {
      return request.getUrl();
    }
    StringJoiner joiner = new StringJoiner("&");
    request.getQueryParams().forEach((k, v) -> joiner.add(
        URLEncoder.encode(k, request.getCharset()) + "=" + URLEncoder
            .encode(v, request.getCharset())));
    return request.getUrl() + (request.getUrl().contains("?") ? "&" : "?") + joiner;
  }
}
