/*
 * Exercises WebUtils against Spring mock requests. It covers which header wins when resolving the
 * client IP and when cached request and response bodies can be read back as text. It also covers
 * how a form content type is recognised.
 */
package vip.justlive.easyboot.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import vip.justlive.easyboot.logger.CachingRequestWrapper;
import vip.justlive.easyboot.logger.CachingResponseWrapper;

class WebUtilsTest {

  @Test
  void ipAddrHeaderOrder() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setRemoteAddr("127.0.0.9");
    assertThat(WebUtils.getIpAddr(request)).isEqualTo("127.0.0.9");
    request.addHeader("X-Real-IP", "127.0.0.4");
    assertThat(WebUtils.getIpAddr(request)).isEqualTo("127.0.0.4");
    request.addHeader("Proxy-Client-IP", "127.0.0.2");
    request.addHeader("X-Forwarded-For", "Unknown");
    assertThat(WebUtils.getIpAddr(request)).isEqualTo("127.0.0.2");
    request.removeHeader("X-Forwarded-For");
    request.addHeader("X-Forwarded-For", "unknown, 127.0.0.1, 127.0.0.3");
    assertThat(WebUtils.getIpAddr(request)).isEqualTo("127.0.0.1");
    assertThat(WebUtils.getIpAddr(null)).isEqualTo("unknown");
  }

  @Test
  void wrappersToString() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setCharacterEncoding("UTF-8");
    request.setContent("{\"a\":\"中\"}".getBytes(StandardCharsets.UTF_8));
    CachingRequestWrapper wrapper = new CachingRequestWrapper(request, null);
    // The wrapper only has text once the body has been read through it. So it gives null before
    // the readLine and the decoded UTF-8 afterwards, while the unwrapped request gives null.
    assertThat(WebUtils.requestToString(wrapper)).isNull();
    assertThat(wrapper.getReader().readLine()).isEqualTo("{\"a\":\"中\"}");
    assertThat(WebUtils.requestToString(wrapper)).isEqualTo("{\"a\":\"中\"}");
    assertThat(WebUtils.requestToString(request)).isNull();

    MockHttpServletResponse response = new MockHttpServletResponse();
    response.setCharacterEncoding("UTF-8");
    CachingResponseWrapper responseWrapper = new CachingResponseWrapper(response);
    responseWrapper.getWriter().print("ok 中");
    // Writes go through to the wrapped response and are also kept for responseToString, so both
    // hold the same text.
    assertThat(response.getContentAsString()).isEqualTo("ok 中");
    assertThat(WebUtils.responseToString(responseWrapper)).isEqualTo("ok 中");
    assertThat(WebUtils.responseToString(response)).isNull();
  }

  @Test
  void formContent() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    assertThat(WebUtils.isFormContent(request)).isFalse();
    request.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
    assertThat(WebUtils.isFormContent(request)).isTrue();
    request.setContentType("application/json");
    assertThat(WebUtils.isFormContent(request)).isFalse();
    // A content type that cannot be parsed yields false rather than an exception.
    request.setContentType("not a type");
    assertThat(WebUtils.isFormContent(request)).isFalse();
  }
}
