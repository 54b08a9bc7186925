/*
 * Boots the test application on a random port with web request logging and MongoDB storage on, and
 * points Spring Data at an in-memory mongo-java-server. Each test calls the nested controller
 * through TestRestTemplate. It then polls the stored RequestLog documents by path rather than
 * assuming a log exists when the response returns. The properties make /ignored an ignored URL and
 * x-secret an ignored header, and the assertions check both against the stored documents.
 */
package vip.justlive.easyboot.logger;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import vip.justlive.easyboot.TestApplication;

@SpringBootTest(classes = TestApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
    properties = {"easy-boot.logger.web.enabled=true", "easy-boot.logger.web.mongo-enabled=true",
        "easy-boot.logger.web.ignore.urls=/ignored", "easy-boot.logger.web.ignore.headers=x-secret"})
@Import(RequestLoggingFilterTest.Controller.class)
class RequestLoggingFilterTest {

  @Autowired
  private TestRestTemplate rest;
  @Autowired
  private MongoTemplate mongo;

  @DynamicPropertySource
  static void mongo(DynamicPropertyRegistry registry) {
    // Runs before the context starts; bind() with no arguments takes a free port on localhost, so
    // the port is only known here and the URI has to be built from it.
    InetSocketAddress address = new MongoServer(new MemoryBackend()).bind();
    registry.add("spring.data.mongodb.uri",
        () -> "mongodb://localhost:" + address.getPort() + "/test");
  }

  // Retries findOne by path until it returns a document, failing with an Awaitility timeout after
  // 10 seconds; the stored path excludes the query string, as the /json?lang=en call is found
  // under /json.
  private RequestLog awaitLog(String path) {
    return await().atMost(Duration.ofSeconds(10)).until(() -> mongo.findOne(
        Query.query(Criteria.where("path").is(path)), RequestLog.class), log -> log != null);
  }

  @Test
  void jsonPostIsLogged() {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    headers.set("trace-id", "trace-1");
    headers.set("X-Forwarded-For", "unknown, 192.0.2.7");
    headers.set("x-secret", "s3cret");
    String body = rest.postForObject("/json?lang=en",
        new HttpEntity<>("{\"name\":\"tom\"}", headers), String.class);
    assertThat(body).isEqualTo("{\"echo\":{\"name\":\"tom\"}}");

    RequestLog log = awaitLog("/json");
    assertThat(log.getRequestId()).isEqualTo("trace-1");
    assertThat(log.getIp()).isEqualTo("192.0.2.7");
    assertThat(log.getParams()).isEqualTo(Map.of("lang", "en"));
    assertThat(log.getBody()).isEqualTo("{\"name\":\"tom\"}");
    assertThat(log.getResponse()).isEqualTo(body);
    assertThat(log.getStatus()).isEqualTo(200);
    // The user comes from the attribute the controller sets under LoggerConstant.USER_KEY, so the
    // filter must read it after the handler has run.
    assertThat(log.getLoginUser().getName()).isEqualTo("tom");
    assertThat(log.getHeaders()).containsKey("content-type").doesNotContainKey("x-secret");
  }

  @Test
  void formPostIsLogged() {
    LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("name", "tom");
    form.add("city", "a b");
    // A null value is encoded as the bare name, so the logged body ends in "&flag" with no equals
    // sign; "a b" travels as "a+b" and is decoded back in params.
    form.add("flag", null);
    assertThat(rest.postForObject("/form", form, String.class)).isEqualTo("tom@a b");

    RequestLog log = awaitLog("/form");
    assertThat(log.getParams()).containsEntry("name", "tom").containsEntry("city", "a b");
    assertThat(log.getBody()).isEqualTo("name=tom&city=a+b&flag");
    assertThat(log.getRequestId()).hasSize(32);
  }

  @Test
  void ignoredUrlStoresNothing() {
    assertThat(rest.getForObject("/ignored", String.class)).isEqualTo("ok");
    // An ignored request leaves nothing to wait for, so the test waits for a later request's log
    // before checking that /ignored was never stored; @RequestParam reads name and city from the
    // query string here.
    rest.postForObject("/form-after-ignored?name=a&city=b", null, String.class);
    awaitLog("/form-after-ignored");
    assertThat(mongo.exists(Query.query(Criteria.where("path").is("/ignored")), RequestLog.class))
        .isFalse();
  }

  @RestController
  static class Controller {

    @PostMapping("/json")
    Map<String, Object> json(@RequestBody Map<String, Object> body, HttpServletRequest request) {
      request.setAttribute(LoggerConstant.USER_KEY, new LoginUser().setId("7").setName("tom"));
      return Map.of("echo", body);
    }

    @PostMapping({"/form", "/form-after-ignored"})
    String form(@RequestParam String name, @RequestParam String city) {
      return name + "@" + city;
    }

    @GetMapping("/ignored")
    String ignored() {
      return "ok";
    }
  }
}
