/*
 * Wraps a servlet response so every byte the application writes, through either the output stream
 * or the writer, goes to the real response and also into an in-memory copy. Each wrapper is
 * created on first request and then reused, and both feed one shared content buffer. reset and
 * resetBuffer empty that buffer along with the response's own. getContentAsByteArray returns
 * whatever has been copied up to that point.
 */
package vip.justlive.easyboot.logger;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * 写入response的同时保留一份副本
 *
 */
public class CachingResponseWrapper extends HttpServletResponseWrapper {

  /**
   * Copy of the body, filled by both the stream wrapper and the writer wrapper and read back only
   * through getContentAsByteArray.
   */
  private final ByteArrayOutputStream content = new ByteArrayOutputStream();
  private ServletOutputStream outputStream;
  private PrintWriter writer;

  public CachingResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    // Created once, so repeated calls return the same stream. Flush, readiness and write listeners
    // pass straight to the underlying stream.
    if (outputStream == null) {
      ServletOutputStream target = super.getOutputStream();
      outputStream = new ServletOutputStream() {
        @Override
        public void write(int b) throws IOException {
          target.write(b);
          content.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          target.write(b, off, len);
          content.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
          target.flush();
        }

        @Override
        public boolean isReady() {
          return target.isReady();
        }

        @Override
        public void setWriteListener(WriteListener listener) {
          target.setWriteListener(listener);
        }
      };
    }
    return outputStream;
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    if (writer == null) {
      PrintWriter target = super.getWriter();
      // The copy encodes chars with the response's encoding as it is on the first getWriter call.
      // A later change of encoding therefore reaches the real writer but not the copy.
      Charset charset = Charset.forName(getCharacterEncoding());
      writer = new PrintWriter(new Writer() {
        @Override
        public void write(char[] buf, int off, int len) {
          target.write(buf, off, len);
          content.writeBytes(new String(buf, off, len).getBytes(charset));
        }

        @Override
        public void flush() {
          target.flush();
        }

        @Override
        public void close() {
          target.close();
        }
      });
    }
    return writer;
  }

  @Override
  public void resetBuffer() {
    super.resetBuffer();
    content.reset();
  }

  @Override
  public void reset() {
    super.reset();
    content.reset();
  }

  /**
   * 已写入的响应体
   *
   * @return 响应体
   */
  public byte[] getContentAsByteArray() {
    return content.toByteArray();
  }
}
