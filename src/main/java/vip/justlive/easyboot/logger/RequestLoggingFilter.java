/*
 * A servlet filter that sets up trace and span ids and records a RequestLog for the RequestLogging
 * hooks. On the first dispatch of a non-ignored request, it wraps the request and response in
 * caching wrappers and runs every hook's before() in sorted order. It then stores the start time
 * under WATCH_KEY and the RequestLog under REQUEST_LOG, and passes the request down the chain.
 * Afterwards it runs after() in reverse order, unless async processing has started, then clears
 * the attributes and the ids. The hooks are sorted once, in afterPropertiesSet.
 */
package vip.justlive.easyboot.logger;

import static vip.justlive.easyboot.logger.LoggerConstant.REQUEST_LOG;
import static vip.justlive.easyboot.logger.LoggerConstant.WATCH_KEY;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.web.servlet.filter.OrderedRequestContextFilter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.support.AllEncompassingFormHttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.MultiValueMap;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;
import vip.justlive.easyboot.util.WebUtils;
import vip.justlive.oxygen.core.util.base.Strings;
import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;

/**
 * web日志filter
 *
 */
@RequiredArgsConstructor
public class RequestLoggingFilter extends OrderedRequestContextFilter {

  private final EasyBootProperties properties;
  private final List<RequestLogging> logging;
  /**
   * Matches the configured ignore urls as Ant-style patterns.
   */
  private final AntPathMatcher matcher = new AntPathMatcher();

  /**
   * Parses form bodies before the request is wrapped, so the wrapper receives the parameters read
   * from the stream.
   */
  private final FormHttpMessageConverter formConverter = new AllEncompassingFormHttpMessageConverter();

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws ServletException, IOException {

    long started = System.currentTimeMillis();
    // This is false on an async re-dispatch, so wrapping and before() happen only once per
    // request.
    boolean isFirstRequest = !isAsyncDispatch(request);
    final boolean ignored = ignore(request.getRequestURI());

    HttpServletRequest currentRequest = request;
    HttpServletResponse currentResponse = response;
    // 处理request中的数据流，避免数据被拿走后丢失的情况
    if (!ignored && isFirstRequest && !(request instanceof CachingRequestWrapper)) {
      currentRequest = new CachingRequestWrapper(request, parseFormContent(request));
    }
    if (!ignored && isFirstRequest && !(response instanceof CachingResponseWrapper)) {
      currentResponse = new CachingResponseWrapper(response);
    }
    // 初始化traceId
    if (WebUtils.getTraceId() == null) {
      String traceId = currentRequest.getHeader("trace-id");
      if (!Strings.hasText(traceId)) {
        traceId = ThreadUtils.nextTraceId();
      }
      WebUtils.setTraceId(traceId);
    }
    // A fresh span id is set on every pass, including async dispatches and ignored paths.
    WebUtils.setSpanId(ThreadUtils.nextSpanId());

    // before 日志
    if (!ignored && isFirstRequest && logging != null) {
      for (RequestLogging requestLogging : logging) {
        requestLogging.before(currentRequest);
      }
    }

    // These attributes are set even for ignored paths. On an async re-dispatch they are set again,
    // so the elapsed time counts from that dispatch.
    currentRequest.setAttribute(WATCH_KEY, started);
    buildRequestLog(currentRequest, started);
    try {
      filterChain.doFilter(currentRequest, currentResponse);
    } finally {
      // after 日志
      if (!ignored && !isAsyncStarted(currentRequest) && logging != null) {
        for (int i = logging.size() - 1; i >= 0; i--) {
          logging.get(i).after(currentRequest, currentResponse);
        }
      }

      // This cleanup runs even when the chain throws, so the attributes and the ids are always
      // cleared.
      currentRequest.removeAttribute(WATCH_KEY);
      currentRequest.removeAttribute(REQUEST_LOG);
      WebUtils.removeTraceId();
      WebUtils.removeSpanId();
    }
  }

  @Override
  public void afterPropertiesSet() throws ServletException {
    super.afterPropertiesSet();
    // Sorts the hooks by their Order once at startup. before() uses this order, and after() uses
    // the reverse.
    Collections.sort(logging);
  }

  private MultiValueMap<String, String> parseFormContent(HttpServletRequest request)
      throws IOException {
    // Non-form requests get null, which leaves the wrapper without pre-parsed form data.
    if (!WebUtils.isFormContent(request)) {
      return null;
    }
    // getBody is overridden to read the raw servlet input stream directly, in place of
    // ServletServerHttpRequest's own body handling.
    return formConverter.read(null, new ServletServerHttpRequest(request) {
      @Override
      public InputStream getBody() throws IOException {
        return request.getInputStream();
      }
    });
  }

  private void buildRequestLog(HttpServletRequest request, long started) {
    Map<String, String> headers = new HashMap<>(4);
    Enumeration<String> names = request.getHeaderNames();
    while (names.hasMoreElements()) {
      String headerName = names.nextElement();
      // Headers on the ignore list are left out. Repeated headers are joined with ";", so two
      // values a and b give "a;b".
      if (!properties.getLogger().getWeb().getIgnore().getHeaders().contains(headerName)) {
        headers.put(headerName, String.join(";", Collections.list(request.getHeaders(headerName))));
      }
    }
    Map<String, String> params = new HashMap<>(4);
    Enumeration<String> paramNames = request.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String paramName = paramNames.nextElement();
      // Repeated parameters are joined with ";" in the same way.
      params.put(paramName, String.join(";", request.getParameterValues(paramName)));
    }

    // 记录request log数据
    request.setAttribute(REQUEST_LOG, new RequestLog().setRequestId(WebUtils.getTraceId())
        .setTime(new Date(started)).setIp(WebUtils.getIpAddr(request))
        .setPath(request.getRequestURI()).setHeaders(headers).setParams(params));
  }

  private boolean ignore(String path) {
    for (String url : properties.getLogger().getWeb().getIgnore().getUrls()) {
      if (path.startsWith(url) || matcher.match(url, path)) {
        return true;
      }
    }
    return false;
  }
}
