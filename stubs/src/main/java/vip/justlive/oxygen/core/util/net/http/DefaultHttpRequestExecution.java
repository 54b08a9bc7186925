/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import vip.justlive.oxygen.core.exception.Exceptions;
import vip.justlive.oxygen.core.util.base.Urls;

/**
 * 基于HttpURLConnection的执行器，错误响应的响应体同样可读
 */
public class DefaultHttpRequestExecution implements HttpRequestExecution {

  @Override
  public HttpResponse execute(HttpRequest request) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) URI.create(Urls.urlWithQueryString(request))
        .toURL().openConnection();
    conn.setRequestMethod(request.getMethod().name());
    conn.setInstanceFollowRedirects(request.isFollowRedirects());
    conn.setConnectTimeout(request.getConnectTimeout());
    conn.setReadTimeout(request.getReadTimeout());
    request.getHeaders().forEach(conn::setRequestProperty);
    if (request.getMethod() != HttpMethod.GET && request.getHttpBody() != null) {
      HttpBodyConverter converter = HttpBodyConverters.findCanWrite(request);
      if (converter == null) {
        throw Exceptions.fail("No HttpBodyConverter for HttpRequest");
      }
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        converter.write(request, out);
      }
    }
    int code = conn.getResponseCode();
    InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
    HttpResponse response = new HttpResponse(code, conn.getResponseMessage(), body,
        request.getCharset());
    Map<String, String> headers = new HashMap<>(8);
    conn.getHeaderFields().forEach((k, v) -> {
      if (k != null && !v.isEmpty()) {
        headers.put(k, v.get(0));
      }
    });
    response.setHeaders(headers);
    return response;
  }
}
