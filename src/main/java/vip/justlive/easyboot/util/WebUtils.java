package vip.justlive.easyboot.util;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.MDC;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vip.justlive.easyboot.logger.CachingRequestWrapper;
import vip.justlive.easyboot.logger.CachingResponseWrapper;
import vip.justlive.oxygen.core.exception.Exceptions;
import vip.justlive.oxygen.core.exception.WrappedException;
import vip.justlive.oxygen.core.util.net.http.HttpRequest;
import vip.justlive.oxygen.core.util.net.http.HttpResponse;

/**
 * 网络常用方法
 */
@Slf4j
@UtilityClass
public class WebUtils {

  private static final AtomicInteger CONNECT_TIMEOUT = new AtomicInteger(30000);
  private static final AtomicInteger READ_TIMEOUT = new AtomicInteger(30000);

  /**
   * 获取HttpServletRequest
   *
   * @return HttpServletRequest
   */
  public static HttpServletRequest getRequest() {
    // Returns null when the current thread has no request bound, for example in background tasks.
    // Callers must handle null.
    ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    if (attrs == null) {
      return null;
    }
    return attrs.getRequest();
  }

  /**
   * 获取HttpServletResponse
   *
   * @return HttpServletResponse
   */
  public static HttpServletResponse getResponse() {
    ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
    if (attrs == null) {
      return null;
    }
    return attrs.getResponse();
  }

  /**
   * 添加cookie
   *
   * @param name  name
   * @param value value
   */
  public static void addCookie(String name, String value) {
    HttpServletResponse response = getResponse();
    // Does nothing when no response is bound to the thread.
    if (response != null) {
      response.addCookie(new Cookie(name, value));
    }
  }

  /**
   * request转换成字符串
   *
   * @param request request
   * @return 字符串
   */
  public static String requestToString(HttpServletRequest request) {
    if (request instanceof CachingRequestWrapper) {
      byte[] buf = ((CachingRequestWrapper) request).getContentAsByteArray();
      // An empty buffer gives null, the same as a request that is not a CachingRequestWrapper. An
      // unsupported charset gives "unknown" instead of throwing.
      if (buf.length > 0) {
        try {
          return new String(buf, request.getCharacterEncoding());
        } catch (UnsupportedEncodingException ex) {
          return "unknown";
        }
      }
    }
    return null;
  }

  /**
   * response转换成字符串
   *
   * @param response response
   * @return 字符串
   */
  public static String responseToString(HttpServletResponse response) {
    if (response instanceof CachingResponseWrapper) {
      byte[] buf = ((CachingResponseWrapper) response).getContentAsByteArray();
      // Same rules as requestToString: an empty buffer gives null, and an unsupported charset
      // gives "unknown".
      if (buf.length > 0) {
        try {
          return new String(buf, response.getCharacterEncoding());
        } catch (UnsupportedEncodingException ex) {
          return "unknown";
        }
      }
    }
    return null;
  }

  /**
   * 是否表单请求
   *
   * @param request request
   * @return true/false
   */
  public static boolean isFormContent(HttpServletRequest request) {
    String contentType = request.getContentType();
    if (StringUtils.hasLength(contentType)) {
      try {
        // An unparseable Content-Type gives false instead of propagating the parse error.
        // Parameters such as charset do not affect the match.
        MediaType mediaType = MediaType.parseMediaType(contentType);
        return MediaType.APPLICATION_FORM_URLENCODED.includes(mediaType);
      } catch (IllegalArgumentException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * 获取真实ip
   *
   * @param request HttpServletRequest
   * @return ip
   */
  public static String getIpAddr(HttpServletRequest request) {
    // A null request yields "unknown", the same value checkIp treats as absent.
    if (request == null) {
      return "unknown";
    }
    // Headers are tried in a fixed order, and the first value that checkIp accepts wins.
    // X-Forwarded-For may hold a comma-separated list, so its first entry that passes checkIp
    // after trimming is returned. If no entry passes, the header is returned as received.
    String ip = request.getHeader("X-Forwarded-For");
    if (checkIp(ip)) {
      if (ip.contains(",")) {
        for (String addr : ip.split(",")) {
          if (checkIp(addr.trim())) {
            return addr.trim();
          }
        }
      }
      return ip;
    }
    ip = request.getHeader("Proxy-Client-IP");
    if (checkIp(ip)) {
      return ip;
    }
    ip = request.getHeader("WL-Proxy-Client-IP");
    if (checkIp(ip)) {
      return ip;
    }
    ip = request.getHeader("X-Real-IP");
    if (checkIp(ip)) {
      return ip;
    }
    // Used only when no proxy header holds a usable value.
    return request.getRemoteAddr();
  }

  /**
   * 获取trace id
   *
   * @return trace id
   */
  public static String getTraceId() {
    return MDC.get("trace-id");
  }

  /**
   * 设置trace-id
   *
   * @param traceId 链路id
   */
  public static void setTraceId(String traceId) {
    MDC.put("trace-id", traceId);
  }

  /**
   * 移除trace-id
   */
  public static void removeTraceId() {
    MDC.remove("trace-id");
  }

  /**
   * 获取span id
   *
   * @return span id
   */
  public static String getSpanId() {
    return MDC.get("span-id");
  }

  /**
   * 设置span-id
   *
   * @param spanId 链路id
   */
  public static void setSpanId(String spanId) {
    MDC.put("span-id", spanId);
  }

  /**
   * 移除span-id
   */
  public static void removeSpanId() {
    MDC.remove("span-id");
  }

  /**
   * 设置http连接超时时间
   *
   * @param connectTimeout 超时时间
   */
  public static void setHttpConnectTimeout(int connectTimeout) {
    CONNECT_TIMEOUT.set(connectTimeout);
  }

  /**
   * 设置http读取超时时间
   *
   * @param readTimeout 超时时间
   */
  public static void setHttpReadTimeout(int readTimeout) {
    READ_TIMEOUT.set(readTimeout);
  }

  /**
   * get请求
   *
   * @param url  url
   * @param type 返回类型
   * @param <T>  T
   * @return 返回对象
   */
  public static <T> T get(String url, Type type) {
    return get(url, null, type);
  }

  /**
   * get请求
   *
   * @param url  url
   * @param data 请求对象
   * @param type 返回类型
   * @param <T>  T
   * @return 返回对象
   */
  public static <T> T get(String url, Object data, Type type) {
    return get(url, null, data, type);
  }

  /**
   * get请求
   *
   * @param url     url
   * @param headers 请求头
   * @param data    请求对象
   * @param type    返回类型
   * @param <T>     T
   * @return 返回对象
   */
  public static <T> T get(String url, Map<String, String> headers, Object data, Type type) {
    HttpRequest request = HttpRequest.get(url).queryParam(data);
    if (headers != null) {
      headers.forEach(request::addHeader);
    }
    return execute(request, type);
  }

  /**
   * post请求
   *
   * @param url  url
   * @param data 请求对象
   * @param type 返回类型
   * @param <T>  T
   * @return 返回对象
   */
  public static <T> T post(String url, Object data, Type type) {
    return post(url, null, data, type);
  }

  /**
   * post请求
   *
   * @param url     url
   * @param headers 请求头
   * @param data    请求对象
   * @param type    返回类型
   * @param <T>     T
   * @return 返回对象
   */
  public static <T> T post(String url, Map<String, String> headers, Object data, Type type) {
    HttpRequest request = HttpRequest.post(url).formBody(data);
    if (headers != null) {
      headers.forEach(request::addHeader);
    }
    return execute(request, type);
  }

  /**
   * post请求
   *
   * @param url  url
   * @param data 请求对象
   * @param type 返回类型
   * @param <T>  T
   * @return 返回对象
   */
  public static <T> T postJson(String url, Object data, Type type) {
    return postJson(url, null, data, type);
  }

  /**
   * post请求
   *
   * @param url     url
   * @param headers 请求头
   * @param data    请求对象
   * @param type    返回类型
   * @param <T>     T
   * @return 返回对象
   */
  public static <T> T postJson(String url, Map<String, String> headers, Object data, Type type) {
    HttpRequest request = HttpRequest.post(url).jsonBody(data);
    if (headers != null) {
      headers.forEach(request::addHeader);
    }
    return execute(request, type);
  }

  /**
   * 执行http请求
   *
   * @param request http请求
   * @param type    返回类型
   * @param <T>     T
   * @return T
   */
  @SuppressWarnings("unchecked")
  public static <T> T execute(HttpRequest request, Type type) {
    // Declared outside the try so the catch block can log whatever body was already read, for
    // example when the body arrived but converting it to the type failed.
    String res = null;
    // The MDC trace id is forwarded as a "trace-id" header, the same key used for MDC, so the
    // downstream call can join the same trace.
    String traceId = getTraceId();
    if (traceId != null) {
      request.addHeader("trace-id", traceId);
    }
    // Timeouts are read on every call, so setHttpConnectTimeout and setHttpReadTimeout affect all
    // later requests from any thread. Both default to 30000.
    try (HttpResponse response = request.connectTimeout(CONNECT_TIMEOUT.get())
        .readTimeout(READ_TIMEOUT.get()).execute()) {
      res = response.bodyAsString();
      // A null body returns null rather than being converted.
      if (res == null) {
        return null;
      }
      // A String target gets the raw body with no conversion.
      if (type == String.class) {
        return (T) res;
      }
      return response.bodyAsObject(type);
    } catch (Exception e) {
      log.error("DING-http {} error {}", request.getUrl(), res, e);
      // Every failure is rethrown wrapped, which is why isTimeoutException has to unwrap before
      // checking.
      throw Exceptions.wrap(e, e.getMessage());
    }
  }

  /**
   * 是否超时异常
   *
   * @param e ex
   * @return true/false
   */
  public static boolean isTimeoutException(Exception e) {
    Exception ex = e;
    // Unwraps nested WrappedException layers so a SocketTimeoutException wrapped by execute is
    // still recognised.
    while (ex instanceof WrappedException) {
      ex = (Exception) ((WrappedException) ex).getException();
    }
    return ex instanceof SocketTimeoutException;
  }

  private static boolean checkIp(String ip) {
    // "unknown" in any letter case counts as missing, as do null and empty.
    return ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip);
  }
}
