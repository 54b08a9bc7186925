/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.base;

import java.util.Map;

/**
 * http头工具
 */
public final class HttpHeaders {

  private HttpHeaders() {
  }

  /**
   * 忽略大小写获取头的值
   */
  public static String getSimpleHeader(String name, Map<String, String> headers) {
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        if (name.equalsIgnoreCase(entry.getKey())) {
          return entry.getValue();
        }
      }
    }
    return null;
  }
}
