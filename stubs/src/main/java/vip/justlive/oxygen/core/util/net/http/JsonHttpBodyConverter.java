/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;

import vip.justlive.oxygen.core.util.base.HttpHeaders;

/**
 * json转换器，基于fastjson
 */
public class JsonHttpBodyConverter implements HttpBodyConverter {

  @Override
  public boolean canWrite(HttpRequest request) {
    return request.getHttpBody() == HttpBody.JSON;
  }

  @Override
  public void write(HttpRequest request, OutputStream out) throws IOException {
    Object body = request.getBody();
    if (body != null) {
      String json = body instanceof String ? (String) body : JSON.toJSONString(body);
      out.write(json.getBytes(request.getCharset()));
    }
  }

  @Override
  public boolean canRead(HttpResponse response, Type type) {
    String contentType = HttpHeaders.getSimpleHeader("Content-Type", response.getHeaders());
    return contentType != null && contentType.contains("json");
  }

  @Override
  public <T> T read(HttpResponse response, Type type) {
    return JSON.parseObject(response.bodyAsString(), type);
  }
}
