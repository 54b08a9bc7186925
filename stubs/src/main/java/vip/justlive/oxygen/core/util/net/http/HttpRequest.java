/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

import vip.justlive.oxygen.core.util.base.MoreObjects;

/**
 * http请求，由当前的 {@link HttpRequestExecution} 执行
 */
@Getter
public class HttpRequest {

  private static final AtomicReference<HttpRequestExecution> EXECUTION = new AtomicReference<>(
      new DefaultHttpRequestExecution());

  private final String url;
  private final Charset charset = StandardCharsets.UTF_8;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private final Map<String, String> queryParams = new LinkedHashMap<>();
  private HttpMethod method = HttpMethod.GET;
  private boolean followRedirects = true;
  private int connectTimeout;
  private int readTimeout;
  private Object body;
  private HttpBody httpBody;

  private HttpRequest(String url) {
    this.url = url;
  }

  /**
   * 设置所有请求使用的执行器
   */
  public static void setExecution(HttpRequestExecution execution) {
    EXECUTION.set(execution);
  }

  public static HttpRequest url(String url) {
    return new HttpRequest(url);
  }

  public static HttpRequest get(String url) {
    return url(url);
  }

  public static HttpRequest post(String url) {
    return url(url).method(HttpMethod.POST);
  }

  public HttpRequest method(HttpMethod method) {
    this.method = method;
    return this;
  }

  public HttpRequest followRedirects(boolean followRedirects) {
    this.followRedirects = followRedirects;
    return this;
  }

  public HttpRequest connectTimeout(int connectTimeout) {
    this.connectTimeout = connectTimeout;
    return this;
  }

  public HttpRequest readTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
    return this;
  }

  public HttpRequest addHeader(String name, String value) {
    headers.put(name, value);
    return this;
  }

  /**
   * 查询参数，支持Map或bean
   */
  public HttpRequest queryParam(Object data) {
    queryParams.putAll(toMap(data));
    return this;
  }

  public HttpRequest formBody(Object data) {
    return body(toMap(data), HttpBody.FORM, "application/x-www-form-urlencoded; charset=UTF-8");
  }

  public HttpRequest jsonBody(Object data) {
    return body(data, HttpBody.JSON, "application/json; charset=UTF-8");
  }

  public Multipart multipart() {
    Multipart multipart = new Multipart();
    body(multipart, HttpBody.MULTIPART, "multipart/form-data; boundary=" + multipart.getBoundary());
    return multipart;
  }

  public HttpResponse execute() throws IOException {
    return EXECUTION.get().execute(this);
  }

  private HttpRequest body(Object body, HttpBody httpBody, String contentType) {
    this.body = body;
    this.httpBody = httpBody;
    return addHeader("Content-Type", contentType);
  }

  private static Map<String, String> toMap(Object data) {
    Map<String, String> map = new LinkedHashMap<>();
    if (data != null) {
      Map<?, ?> source = data instanceof Map ? (Map<?, ?>) data : (Map<?, ?>) JSON.toJSON(data);
      source.forEach((k, v) -> map.put(k.toString(), MoreObjects.safeToString(v)));
    }
    return map;
  }
}
