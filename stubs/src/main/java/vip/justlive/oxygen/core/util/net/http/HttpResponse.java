/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import vip.justlive.oxygen.core.exception.Exceptions;

/**
 * http响应，响应体只读取一次
 */
public class HttpResponse implements Closeable {

  @Getter
  private final int code;
  @Getter
  private final String message;
  private final InputStream body;
  private final Charset charset;
  @Getter
  @Setter
  private Map<String, String> headers;
  private String bodyString;
  private boolean read;

  public HttpResponse(int code, String message, InputStream body, Charset charset) {
    this.code = code;
    this.message = message;
    this.body = body;
    this.charset = charset;
  }

  public synchronized String bodyAsString() {
    if (!read && body != null) {
      try {
        bodyString = new String(body.readAllBytes(), charset);
      } catch (IOException e) {
        throw Exceptions.wrap(e);
      }
    }
    read = true;
    return bodyString;
  }

  public <T> T bodyAsObject(Type type) {
    HttpBodyConverter converter = HttpBodyConverters.findCanRead(this, type);
    if (converter == null) {
      throw Exceptions.fail("No HttpBodyConverter can read " + type);
    }
    return converter.read(this, type);
  }

  @Override
  public void close() throws IOException {
    if (body != null) {
      body.close();
    }
  }
}
