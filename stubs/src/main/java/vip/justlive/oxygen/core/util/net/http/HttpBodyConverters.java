/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import vip.justlive.oxygen.core.util.base.Urls;

/**
 * 转换器注册，按order排序
 */
public final class HttpBodyConverters {

  private static final List<HttpBodyConverter> CONVERTERS = new CopyOnWriteArrayList<>();

  static {
    register(new FormConverter());
    register(new MultipartConverter());
    register(new JsonHttpBodyConverter());
  }

  private HttpBodyConverters() {
  }

  public static synchronized void register(HttpBodyConverter converter) {
    CONVERTERS.add(converter);
    CONVERTERS.sort(null);
  }

  public static HttpBodyConverter findCanWrite(HttpRequest request) {
    return CONVERTERS.stream().filter(c -> c.canWrite(request)).findFirst().orElse(null);
  }

  public static HttpBodyConverter findCanRead(HttpResponse response, Type type) {
    return CONVERTERS.stream().filter(c -> c.canRead(response, type)).findFirst().orElse(null);
  }

  /**
   * 只写不读的转换器
   */
  private abstract static class Writer implements HttpBodyConverter {

    @Override
    public boolean canRead(HttpResponse response, Type type) {
      return false;
    }

    @Override
    public <T> T read(HttpResponse response, Type type) {
      throw new UnsupportedOperationException();
    }
  }

  private static class FormConverter extends Writer {

    @Override
    public boolean canWrite(HttpRequest request) {
      return request.getHttpBody() == HttpBody.FORM;
    }

    @Override
    public void write(HttpRequest request, OutputStream out) throws IOException {
      @SuppressWarnings("unchecked")
      Map<String, String> form = (Map<String, String>) request.getBody();
      out.write(Urls.encode(form, request.getCharset()).getBytes(request.getCharset()));
    }
  }

  private static class MultipartConverter extends Writer {

    @Override
    public boolean canWrite(HttpRequest request) {
      return request.getHttpBody() == HttpBody.MULTIPART;
    }

    @Override
    public void write(HttpRequest request, OutputStream out) throws IOException {
      Multipart multipart = (Multipart) request.getBody();
      for (Multipart.Part part : multipart.getParts()) {
        StringBuilder head = new StringBuilder("--").append(multipart.getBoundary())
            .append("\r\nContent-Disposition: form-data; name=\"").append(part.name()).append('"');
        if (part.file() != null) {
          head.append("; filename=\"").append(part.filename())
              .append("\"\r\nContent-Type: application/octet-stream");
        }
        out.write(head.append("\r\n\r\n").toString().getBytes(request.getCharset()));
        if (part.file() != null) {
          Files.copy(part.file().toPath(), out);
        } else {
          out.write(part.value().getBytes(request.getCharset()));
        }
        out.write("\r\n".getBytes(request.getCharset()));
      }
      out.write(("--" + multipart.getBoundary() + "--\r\n").getBytes(request.getCharset()));
    }
  }
}
