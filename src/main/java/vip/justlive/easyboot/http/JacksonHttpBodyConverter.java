/*
 * Jackson-based JSON converter with order -100. write serializes the request body, keeping a
 * String unchanged, and encodes it with the request charset. canRead rejects a non-JSON
 * Content-Type, then asks the ObjectMapper whether the target type can be deserialized. read
 * parses the whole body text into that type and rethrows an IOException through Exceptions.wrap.
 */
package vip.justlive.easyboot.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.StringUtils;

import vip.justlive.oxygen.core.exception.Exceptions;
import vip.justlive.oxygen.core.util.base.HttpHeaders;
import vip.justlive.oxygen.core.util.net.http.HttpRequest;
import vip.justlive.oxygen.core.util.net.http.HttpResponse;
import vip.justlive.oxygen.core.util.net.http.JsonHttpBodyConverter;

/**
 * jackson实现
 *
 */
@Slf4j
@AllArgsConstructor
public class JacksonHttpBodyConverter extends JsonHttpBodyConverter {

  private final ObjectMapper objectMapper;

  @Override
  public int order() {
    return -100;
  }

  @Override
  public void write(HttpRequest request, OutputStream out) throws IOException {
    // A null body leaves the output stream empty.
    if (request.getBody() == null) {
      return;
    }
    String res;
    // A String is sent raw rather than as a quoted JSON string, so {"a":1} goes out as-is.
    if (request.getBody() instanceof String) {
      res = (String) request.getBody();
    } else {
      res = objectMapper.writeValueAsString(request.getBody());
    }
    out.write(res.getBytes(request.getCharset()));
  }

  @Override
  public boolean canRead(HttpResponse response, Type type) {
    String contentType = HttpHeaders.getSimpleHeader("Content-Type", response.getHeaders());
    // A missing Content-Type passes. "application/json;charset=UTF-8" passes the prefix check,
    // while "text/plain" is rejected.
    if (StringUtils.hasText(contentType) && !contentType.startsWith("application/json")) {
      return false;
    }
    TypeFactory typeFactory = objectMapper.getTypeFactory();
    AtomicReference<Throwable> causeRef = new AtomicReference<>();
    // causeRef receives the reason if the type cannot be handled; only the type is logged, at
    // debug level, and the cause itself is dropped.
    if (objectMapper.canDeserialize(typeFactory.constructType(type), causeRef)) {
      return true;
    }
    Throwable throwable = causeRef.get();
    if (throwable != null && log.isDebugEnabled()) {
      log.debug("Failed to evaluate Jackson serialization for type [{}]", type);
    }
    return false;
  }

  @Override
  public <T> T read(HttpResponse response, Type type) {
    try {
      TypeFactory typeFactory = objectMapper.getTypeFactory();
      // The full body is first read into a String with bodyAsString, then mapped to the
      // constructed JavaType.
      return objectMapper
          .readValue(response.bodyAsString(), typeFactory.constructType(type));
    } catch (IOException e) {
      throw Exceptions.wrap(e);
    }
  }
}
