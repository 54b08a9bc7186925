/*
 * Checks that log lines prefixed DING- are forwarded to chat robots, with one primary robot and
 * one keyword-filtered secondary. A local HTTP server stands in for both robot endpoints and
 * records each token and text it receives. Tests then poll those records for the part that holds a
 * marker.
 */
package vip.justlive.easyboot.logger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import vip.justlive.easyboot.TestApplication;

@Slf4j
@SpringBootTest(classes = TestApplication.class, properties = {
    "spring.application.name=ding-test", "easy-boot.logger.ding.enabled=true",
    "easy-boot.logger.ding.interval=100", "easy-boot.logger.ding.max-text-length=400",
    "easy-boot.logger.ding.primary.token=primary",
    "easy-boot.logger.ding.secondaries.sec.token=secondary",
    "easy-boot.logger.ding.secondaries.sec.keywords=DING-sec,*wanted"})
class DingTalkAppenderTest {

  // One received text may hold several log lines joined by this separator; part splits on it.
  private static final String SEPARATOR = "\n---\n";
  /**
   * What the robot received: token, then text.
   */
  private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();

  @DynamicPropertySource
  static void robot(DynamicPropertyRegistry registry) throws IOException {
    // Port 0 picks a free port. The server starts before the context, so both robot URLs can point
    // at it.
    HttpServer robot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    robot.createContext("/", exchange -> {
      // The token is whatever follows access_token= in the query.
      String token = exchange.getRequestURI().getQuery().substring("access_token=".length());
      String text = JSON.parseObject(exchange.getRequestBody().readAllBytes()).getJSONObject("text")
          .getString("content");
      RECEIVED.add(new String[]{token, text});
      // A length of -1 sends the 200 status with no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    robot.start();
    String url = "http://127.0.0.1:" + robot.getAddress().getPort() + "/send?access_token=";
    registry.add("easy-boot.logger.ding.primary.url", () -> url);
    registry.add("easy-boot.logger.ding.secondaries.sec.url", () -> url);
  }

  // Polls for up to 10 seconds until part finds a match, then returns that part.
  private static String awaitPart(String token, String marker) {
    return await().atMost(Duration.ofSeconds(10)).until(() -> part(token, marker),
        part -> part != null);
  }

  // Returns the first part sent with the given token that contains the marker, or null if none has
  // arrived yet.
  private static String part(String token, String marker) {
    for (String[] received : RECEIVED) {
      if (received[0].equals(token)) {
        for (String part : received[1].split(SEPARATOR)) {
          if (part.contains(marker)) {
            return part;
          }
        }
      }
    }
    return null;
  }

  @BeforeEach
  void startNoticeArrives() {
    // Every test first waits for the start notice sent to the primary, tagged with the application
    // name.
    assertThat(awaitPart("primary", "DING-major started")).contains("[ding-test]");
  }

  @Test
  void forwardsDingLinesWithTheirParts() {
    log.info("plain line");
    log.info("DING-hello");
    String part = awaitPart("primary", "DING-hello");
    // A part reads as the bracketed millisecond timestamp, then the application name, then the
    // logger class followed by #, and finally the message.
    assertThat(part).matches("^\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}]\\[ding-test].*")
        .contains("[" + getClass().getName() + "#").endsWith("]DING-hello");
    // Without the DING- prefix a line is not forwarded. By this point DING-hello, which was logged
    // later, has already arrived.
    assertThat(part("primary", "plain line")).isNull();
    // The starter points logging.config at its own logback file.
    assertThat(System.getProperty("logging.config"))
        .isEqualTo("classpath:META-INF/logback/easy-boot.xml");
  }

  @Test
  void secondaryGetsOnlyKeywordLines() {
    log.info("DING-sec one");
    log.info("DING-other two");
    log.info("DING-x wanted three");
    // Waiting for this line at the primary first makes the later check that the secondary lacks it
    // meaningful.
    awaitPart("primary", "DING-other two");
    awaitPart("secondary", "DING-sec one");
    // DING-x wanted three matches the secondary through the *wanted keyword, because it contains
    // wanted.
    awaitPart("secondary", "wanted three");
    assertThat(part("secondary", "DING-other two")).isNull();
  }

  @Test
  void longTextIsCut() {
    log.info("DING-long {}", "x".repeat(500));
    // The message alone is over 500 characters. The part is cut to 400 characters, ending in x...
    // .
    assertThat(awaitPart("primary", "DING-long")).hasSize(400).endsWith("x...");
    log.info("DING-fill {}", "y".repeat(200));
    log.info("DING-over {}", "z".repeat(150));
    log.info("DING-over {}", "z".repeat(150));
    // Two 150-character lines follow the 200-character fill line. The fill part is expected to end
    // in y..., so its text is cut rather than kept whole.
    assertThat(awaitPart("primary", "DING-fill")).endsWith("y...");
  }
}
