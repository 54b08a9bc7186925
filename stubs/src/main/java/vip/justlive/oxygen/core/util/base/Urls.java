/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.base;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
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
    return request.getUrl() + (request.getUrl().contains("?") ? "&" : "?") + encode(
        request.getQueryParams(), request.getCharset());
  }

  /**
   * 参数编码为 a=1&amp;b=2 形式，查询串与表单共用
   */
  public static String encode(Map<String, String> params, Charset charset) {
    StringJoiner joiner = new StringJoiner("&");
    params.forEach((k, v) -> joiner
        .add(URLEncoder.encode(k, charset) + "=" + URLEncoder.encode(v, charset)));
    return joiner.toString();
  }
}
