/*
 * Holds the URL, body and timestamps of one request and its response, with setters that return the
 * same instance so the fields can be filled in one chain.
 */
package vip.justlive.easyboot.util;

import java.time.LocalDateTime;
import lombok.Data;

/**
 * 请求记录
 */
@Data
public class RequestHolder {

  private String url;
  private String requestContent;
  private LocalDateTime requestTime;
  private String responseContent;
  private LocalDateTime responseTime;

  public RequestHolder setUrl(String url) {
    this.url = url;
    return this;
  }

  public RequestHolder setRequestContent(String requestContent) {
    this.requestContent = requestContent;
    return this;
  }

  public RequestHolder setRequestTime(LocalDateTime requestTime) {
    this.requestTime = requestTime;
    return this;
  }

  public RequestHolder setResponseContent(String responseContent) {
    this.responseContent = responseContent;
    return this;
  }

  public RequestHolder setResponseTime(LocalDateTime responseTime) {
    this.responseTime = responseTime;
    return this;
  }
}
