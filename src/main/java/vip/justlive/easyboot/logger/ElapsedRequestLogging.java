/*
 * Debug-logs each request's URI and its elapsed milliseconds. The time is measured from the start
 * time that RequestLoggingFilter stores under WATCH_KEY.
 */
package vip.justlive.easyboot.logger;

import static vip.justlive.easyboot.logger.LoggerConstant.WATCH_KEY;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

/**
 * 记录耗时日志
 *
 */
@Slf4j
public class ElapsedRequestLogging implements RequestLogging {

  @Override
  public int order() {
    return Integer.MIN_VALUE;
  }

  @Override
  public void after(HttpServletRequest request, HttpServletResponse response) {

    // started is unboxed only when debug is enabled. The filter sets it before the chain runs and
    // removes it after every after() call.
    Long started = (Long) request.getAttribute(WATCH_KEY);
    if (log.isDebugEnabled()) {
      log.debug("uri [{}] elapsed {}ms", request.getRequestURI(),
          System.currentTimeMillis() - started);
    }
  }
}
