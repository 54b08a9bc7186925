/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;

import vip.justlive.oxygen.core.Order;

/**
 * 请求体写入与响应体读取
 */
public interface HttpBodyConverter extends Order {

  boolean canWrite(HttpRequest request);

  void write(HttpRequest request, OutputStream out) throws IOException;

  boolean canRead(HttpResponse response, Type type);

  <T> T read(HttpResponse response, Type type);
}
