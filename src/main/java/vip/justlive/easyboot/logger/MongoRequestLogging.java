/*
 * Saves each request's RequestLog to MongoDB once the request finishes. It runs only when
 * easy-boot.logger.web.mongo-enabled is true and MongoTemplate is on the classpath. It completes
 * the log built by RequestLoggingFilter with the status, the request and response bodies, the
 * elapsed time and the login user. The insert then runs asynchronously through AsyncUtils.
 */
package vip.justlive.easyboot.logger;

import static vip.justlive.easyboot.logger.LoggerConstant.REQUEST_LOG;
import static vip.justlive.easyboot.logger.LoggerConstant.USER_KEY;
import static vip.justlive.easyboot.logger.LoggerConstant.WATCH_KEY;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.mongodb.core.MongoTemplate;

import vip.justlive.easyboot.util.AsyncUtils;
import vip.justlive.easyboot.util.WebUtils;

/**
 * mongo 日志入库
 *
 */
@ConditionalOnClass(MongoTemplate.class)
@ConditionalOnProperty(name = "easy-boot.logger.web.mongo-enabled", havingValue = "true")
@RequiredArgsConstructor
@Slf4j
public class MongoRequestLogging implements RequestLogging {

  private final MongoTemplate template;
  private final AsyncUtils asyncUtils;

  @Override
  public void after(HttpServletRequest request, HttpServletResponse response) {
    try {
      // If the REQUEST_LOG attribute is missing, nothing is saved. The filter removes this
      // attribute right after the after() calls.
      RequestLog requestLog = (RequestLog) request.getAttribute(REQUEST_LOG);
      if (requestLog != null) {
        Long started = (Long) request.getAttribute(WATCH_KEY);
        // All fields are read here on the request thread, while the request and response are still
        // in scope. The async task then only uses the finished requestLog.
        requestLog.setStatus(response.getStatus()).setBody(WebUtils.requestToString(request))
            .setResponse(WebUtils.responseToString(response))
            .setResponseTime(System.currentTimeMillis() - started)
            .setLoginUser((LoginUser) request.getAttribute(USER_KEY));

        // The insert and its debug log run outside this call, so a failed insert is not caught by
        // the catch below.
        asyncUtils.execute(() -> {
          template.insert(requestLog);
          if (log.isDebugEnabled()) {
            log.debug("[{}] log info: {} user: {}", requestLog.getPath(),
                requestLog.getRequestId(), requestLog.getLoginUser());
          }
        });
      }
    } catch (Exception e) {
      // Any failure while building the log is logged and swallowed, so the response is not
      // affected.
      log.error("log request error", e);
    }
  }

}
