/*
 * Holds one request's record: id, time, client address, path, headers, parameters, body, response,
 * status, response time and user. Setters are Lombok-generated and chained.
 */
package vip.justlive.easyboot.logger;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 请求日志
 *
 */
@Data
@Accessors(chain = true)
public class RequestLog {

  private String requestId;
  private Date time;
  private String ip;
  private String path;
  private Map<String, String> headers;
  private Map<String, String> params;
  private String body;
  private String response;
  private int status;
  private long responseTime;
  private LoginUser loginUser;
}
