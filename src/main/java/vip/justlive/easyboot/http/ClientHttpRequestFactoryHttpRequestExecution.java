/*
 * Runs oxygen HTTP requests through a Spring ClientHttpRequestFactory. The constructor applies the
 * configured connect and read timeouts to the factory through reflection. execute maps the method,
 * builds the URL with its query string and copies the headers. When the request needs a body, it
 * writes one with a matching HttpBodyConverter, then executes the request. The Spring response is
 * wrapped in HttpClientHttpResponse, which builds headers on demand and closes the underlying
 * response along with itself.
 */
package vip.justlive.easyboot.http;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.ReflectionUtils;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;
import vip.justlive.oxygen.core.exception.Exceptions;
import vip.justlive.oxygen.core.util.base.Urls;
import vip.justlive.oxygen.core.util.net.http.HttpBody;
import vip.justlive.oxygen.core.util.net.http.HttpBodyConverter;
import vip.justlive.oxygen.core.util.net.http.HttpBodyConverters;
import vip.justlive.oxygen.core.util.net.http.HttpRequest;
import vip.justlive.oxygen.core.util.net.http.HttpRequestExecution;
import vip.justlive.oxygen.core.util.net.http.HttpResponse;

/**
 * ClientHttpRequestFactory 请求执行器
 *
 */
@Slf4j
public class ClientHttpRequestFactoryHttpRequestExecution implements HttpRequestExecution {

  private final ClientHttpRequestFactory requestFactory;

  public ClientHttpRequestFactoryHttpRequestExecution(EasyBootProperties properties,
      ClientHttpRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
    // Each setter is looked up on the factory's runtime class with a single int parameter; a
    // factory without one keeps its own timeout and only an info line is logged.
    setConnectTimeout(this.requestFactory, properties.getHttp().getConnectTimeout());
    setReadTimeout(this.requestFactory, properties.getHttp().getReadTimeout());
  }

  @Override
  public HttpResponse execute(HttpRequest request) throws IOException {
    // Maps between the two HttpMethod types by constant name.
    HttpMethod method = HttpMethod.valueOf(request.getMethod().name());
    String httpUrl = Urls.urlWithQueryString(request);
    ClientHttpRequest httpRequest = requestFactory.createRequest(URI.create(httpUrl), method);
    // Headers are added rather than set, so each value is appended to whatever the created request
    // already holds.
    request.getHeaders().forEach(httpRequest.getHeaders()::add);
    // No body is written for GET, nor for other methods whose body is null unless the body kind is
    // MULTIPART. For example, a POST with a null body and a non-multipart kind sends nothing,
    // while the same POST marked MULTIPART still goes through a converter.
    boolean nonOutput = request.getMethod() == vip.justlive.oxygen.core.util.net.http.HttpMethod.GET
        || (request.getBody() == null && request.getHttpBody() != HttpBody.MULTIPART);
    if (!nonOutput) {
      HttpBodyConverter converter = HttpBodyConverters.findCanWrite(request);
      // With no converter able to write, the call fails here, before anything is sent.
      if (converter == null) {
        log.error("No HttpBodyConverter for Request {}", request);
        throw Exceptions.fail("No HttpBodyConverter for HttpRequest");
      }
      converter.write(request, httpRequest.getBody());
    }
    ClientHttpResponse httpResponse = httpRequest.execute();

    // The response body stream is decoded later with the request's charset, not a charset taken
    // from the response.
    return new HttpClientHttpResponse(httpResponse, httpResponse.getStatusCode().value(),
        httpResponse.getStatusText(), httpResponse.getBody(), request.getCharset());
  }

  /**
   * ClientHttpResponse 响应
   *
   */
  @EqualsAndHashCode(callSuper = true)
  public static class HttpClientHttpResponse extends HttpResponse {

    @Getter
    private final ClientHttpResponse response;

    public HttpClientHttpResponse(ClientHttpResponse response, int code, String message,
        InputStream body, Charset charset) {
      super(code, message, body, charset);
      this.response = response;
    }

    /**
     * Built only on the first call and then cached through setHeaders. For a name with several
     * values only the first is kept, so two Set-Cookie headers yield just the first one.
     */
    @Override
    public Map<String, String> getHeaders() {
      if (super.getHeaders() == null) {
        Map<String, String> map = new HashMap<>(4);
        for (String key : response.getHeaders().keySet()) {
          map.put(key, response.getHeaders().getFirst(key));
        }
        setHeaders(map);
      }
      return super.getHeaders();
    }

    @Override
    public void close() throws IOException {
      // The parent stream is closed first, then the Spring response is released too.
      super.close();
      response.close();
    }
  }

  private void setConnectTimeout(ClientHttpRequestFactory factory, int timeout) {
    Method method = findMethod(factory, "setConnectTimeout", int.class);
    invoke(factory, method, timeout);
  }

  private void setReadTimeout(ClientHttpRequestFactory factory, int timeout) {
    Method method = findMethod(factory, "setReadTimeout", int.class);
    invoke(factory, method, timeout);
  }

  /**
   * Returns null when no matching method exists; invoke treats a null method as a no-op, so a
   * missing setter never throws.
   */
  private Method findMethod(ClientHttpRequestFactory requestFactory, String methodName,
                            Class<?>... parameters) {
    Method method = ReflectionUtils.findMethod(requestFactory.getClass(), methodName, parameters);
    if (method != null) {
      return method;
    }
    log.info("Request factory {} does not have a suitable {} method", requestFactory.getClass(),
        methodName);
    return null;
  }

  private void invoke(ClientHttpRequestFactory requestFactory, Method method, Object... parameters) {
    if (method != null) {
      ReflectionUtils.invokeMethod(method, requestFactory, parameters);
    }
  }
}
