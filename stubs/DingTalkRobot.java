/*
 * Stand-in for DingTalk's robot webhook (which can't be had here): a single-file JDK program,
 * `java stubs/DingTalkRobot.java [port]` (8099 by default). It accepts the robot posts, prints each
 * one's access token and text, and answers {"errcode":0,"errmsg":"ok"}.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DingTalkRobot {

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      String token = query == null ? "" : URLDecoder
          .decode(query.replaceFirst(".*access_token=([^&]*).*", "$1"), StandardCharsets.UTF_8);
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      System.out.printf("[%s] %s%n", token, content(body));
      System.out.flush();
      byte[] answer = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    System.out.println("DingTalk robot stand-in on port " + port);
  }

  /**
   * The text.content string of the posted JSON, with its escapes undone.
   */
  private static String content(String json) {
    int start = json.indexOf("\"content\"");
    start = json.indexOf('"', json.indexOf(':', start) + 1) + 1;
    StringBuilder sb = new StringBuilder();
    for (int i = start; i < json.length() && json.charAt(i) != '"'; i++) {
      char c = json.charAt(i);
      if (c == '\\') {
        c = json.charAt(++i);
        switch (c) {
          case 'n' -> sb.append('\n');
          case 't' -> sb.append('\t');
          case 'r' -> sb.append('\r');
          case 'u' -> {
            sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
            i += 4;
          }
          default -> sb.append(c);
        }
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
