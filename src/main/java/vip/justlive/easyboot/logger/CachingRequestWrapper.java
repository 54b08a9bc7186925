/*
 * Wraps a servlet request so its body can be read by the application and read again for logging.
 * For ordinary requests, bytes are copied into a buffer as the input stream is read, so the buffer
 * holds only what has actually been consumed. When a filter has already parsed form parameters,
 * the body is rebuilt by re-encoding those parameters, served from the buffer, and the parameters
 * are merged into the request's parameter views.
 */
package vip.justlive.easyboot.logger;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * 缓存请求体的request，请求体读取一次后仍可用于日志
 *
 */
public class CachingRequestWrapper extends HttpServletRequestWrapper {

  private final MultiValueMap<String, String> formParams;
  /**
   * The buffer is either the prebuilt form body or a copy of the bytes read so far.
   */
  private final ByteArrayOutputStream content = new ByteArrayOutputStream();
  private ServletInputStream inputStream;
  private BufferedReader reader;

  /**
   * 表单参数已被读取时由filter传入，此时请求体为表单重新编码后的内容
   *
   * @param request    request
   * @param formParams 表单参数，非表单请求为null
   */
  public CachingRequestWrapper(HttpServletRequest request,
      MultiValueMap<String, String> formParams) {
    super(request);
    this.formParams = formParams;
    if (formParams != null) {
      StringJoiner joiner = new StringJoiner("&");
      formParams.forEach((k, values) -> values.forEach(
          v -> joiner.add(URLEncoder.encode(k, charset()) + (v == null ? ""
              : "=" + URLEncoder.encode(v, charset())))));
      content.writeBytes(joiner.toString().getBytes(charset()));
    }
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    if (inputStream == null) {
      // The form body is replayed with no copy target, so the prebuilt buffer is not written
      // twice.
      inputStream = formParams != null ? new CachingInputStream(
          new ByteArrayInputStream(content.toByteArray()), null)
          : new CachingInputStream(super.getInputStream(), content);
    }
    return inputStream;
  }

  @Override
  public BufferedReader getReader() throws IOException {
    if (reader == null) {
      // The reader is built on the same caching stream, so bytes read through it are captured too;
      // it and the stream are each created once.
      reader = new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }
    return reader;
  }

  @Override
  public String getParameter(String name) {
    // Every parameter accessor goes through getParameterMap, so all of them see the same merged
    // values.
    String[] values = getParameterValues(name);
    return values == null || values.length == 0 ? null : values[0];
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    if (formParams == null) {
      return super.getParameterMap();
    }
    Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
    // Form values are appended after values the container already has for the same name; for
    // example, query a=[x] and form a=[y] give a=[x,y].
    formParams.forEach(
        (k, v) -> map.merge(k, v.toArray(new String[0]), StringUtils::concatenateStringArrays));
    return map;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(getParameterMap().keySet());
  }

  @Override
  public String[] getParameterValues(String name) {
    return getParameterMap().get(name);
  }

  /**
   * 已读取的请求体
   *
   * @return 请求体
   */
  public byte[] getContentAsByteArray() {
    // Only the bytes read so far are returned; an unread body gives an empty array for non-form
    // requests.
    return content.toByteArray();
  }

  private Charset charset() {
    String encoding = getCharacterEncoding();
    // Falls back to UTF-8 when the request declares no encoding.
    return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
  }

  private static class CachingInputStream extends ServletInputStream {

    private final InputStream source;
    private final ByteArrayOutputStream copy;
    private boolean finished;

    CachingInputStream(InputStream source, ByteArrayOutputStream copy) {
      this.source = source;
      this.copy = copy;
    }

    @Override
    public int read() throws IOException {
      int b = source.read();
      if (b == -1) {
        // isFinished becomes true only once a read has returned end of stream.
        finished = true;
      } else if (copy != null) {
        copy.write(b);
      }
      return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = source.read(b, off, len);
      if (n == -1) {
        finished = true;
      } else if (copy != null) {
        copy.write(b, off, n);
      }
      return n;
    }

    @Override
    public boolean isFinished() {
      return finished;
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setReadListener(ReadListener listener) {
      // Only blocking reads are supported; asynchronous listeners are refused.
      throw new UnsupportedOperationException();
    }
  }
}
