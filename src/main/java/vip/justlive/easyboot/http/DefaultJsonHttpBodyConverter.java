/*
 * JSON converter with order 1000 that reports it can write every request and read every response.
 * The parent's checks still run, but their outcome only decides whether a debug line is logged.
 */
package vip.justlive.easyboot.http;

import java.lang.reflect.Type;

import lombok.extern.slf4j.Slf4j;

import vip.justlive.oxygen.core.util.net.http.HttpRequest;
import vip.justlive.oxygen.core.util.net.http.HttpResponse;
import vip.justlive.oxygen.core.util.net.http.JsonHttpBodyConverter;

/**
 * json转换器
 *
 */
@Slf4j
public class DefaultJsonHttpBodyConverter extends JsonHttpBodyConverter {

  @Override
  public int order() {
    return 1000;
  }

  @Override
  public boolean canWrite(HttpRequest request) {
    if (!super.canWrite(request) && log.isDebugEnabled()) {
      log.debug("request judge json converter failed: {}", request);
    }
    // Returns true even when super.canWrite said no.
    return true;
  }

  @Override
  public boolean canRead(HttpResponse response, Type type) {
    if (!super.canRead(response, type) && log.isDebugEnabled()) {
      log.debug("response judge json converter failed: {} {}", response.getHeaders(), type);
    }
    return true;
  }
}
