/*
 * Starts a web server on a random port with the declarative HTTP client enabled. The client scans
 * this package for @HttpClient interfaces and points group local at the running server, with a
 * 1000 ms read timeout. Controller serves the endpoints. Beans supplies two subscribers, an
 * exception handler and a request interceptor. Tests call the client proxies and check either the
 * returned values or the EVENTS list that those callbacks append to. The last test calls the
 * server through WebUtils' static helpers instead.
 */
package vip.justlive.easyboot.http;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import vip.justlive.easyboot.TestApplication;
import vip.justlive.easyboot.util.WebUtils;
import vip.justlive.oxygen.core.exception.WrappedException;
import vip.justlive.oxygen.core.util.retry.Attempt;

@SpringBootTest(classes = TestApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT,
    properties = {"easy-boot.http.enabled=true", "easy-boot.http.base-packages=vip.justlive.easyboot.http",
        "easy-boot.http.read-timeout=1000",
        "easy-boot.http.domain.local.domain=http://localhost:${local.server.port}"})
@Import({HttpClientTest.Controller.class, HttpClientTest.Beans.class})
class HttpClientTest {

  // Static so the callback beans, which are not test instances, can write to it. Tests that check
  // exact order clear it first.
  private static final List<String> EVENTS = new CopyOnWriteArrayList<>();

  @Autowired
  private Api api;
  @Autowired
  private QuietApi quietApi;
  @Autowired
  private OtherApi otherApi;
  @LocalServerPort
  private int port;

  @Test
  void getWithQueryPathVariableAndHeaders() {
    // The token t-1 gains /intercepted from the interceptor, then the controller turns each / into
    // /static/, which gives t-1/static/intercepted.
    User user = api.user(7, "tom", "t-1");
    assertThat(user.getId()).isEqualTo(7);
    assertThat(user.getName()).isEqualTo("tom");
    assertThat(user.getToken()).isEqualTo("t-1/static/intercepted");
  }

  @Test
  void postBodies() throws Exception {
    User user = new User();
    user.setName("ann");
    // The controller sets id 100 on the user it receives.
    assertThat(api.create(user).getId()).isEqualTo(100);
    // The city value a b arrives intact as a form field.
    assertThat(api.form("tom", "a b")).isEqualTo("tom@a b");
    File file = File.createTempFile("upload", ".txt");
    Files.writeString(file.toPath(), "file content");
    // The File parameter is sent as a multipart part carrying its own file name, which the
    // controller echoes along with the content and the note.
    assertThat(api.upload(file, "n1")).isEqualTo(file.getName() + ":file content:n1");
  }

  @Test
  void subscriberSeesCallbacksInOrder() {
    // Other tests share the list, so it is emptied before the exact-order check.
    EVENTS.clear();
    api.form("a", "b");
    assertThat(EVENTS).containsExactly("invoke", "return:a@b", "completed");
  }

  @Test
  void retry() {
    // The flaky counter starts at 0: calls 1 and 2 get 500, which the retry condition retries, and
    // call 3 gets 200 with ok after 3.
    assertThat(api.flaky().getBody()).isEqualTo("ok after 3");
    EVENTS.clear();
    assertThatThrownBy(() -> api.boom()).isInstanceOf(HttpRetryException.class);
    // boom always answers 500, so both attempts fail. onThrow sees attempt 2 with code 500, and
    // onReturn is never called.
    assertThat(EVENTS).containsExactly("invoke", "throw 2 500", "completed");
  }

  @Test
  void subscriberRewritesUrl() {
    // There is no /moved endpoint; the subscriber rewrites the URL to /text before sending, so the
    // call returns plain.
    assertThat(otherApi.moved()).isEqualTo("plain");
  }

  @Test
  void retryIfReadsWrappedException() {
    // The connection to localhost port 1 is expected to be refused. The retry condition reads that
    // from the exception's cause, and after 2 attempts the call fails with HttpRetryException.
    assertThatThrownBy(() -> otherApi.refused()).isInstanceOf(HttpRetryException.class);
  }

  @Test
  void handlerReturningFalseGivesNull() {
    // /text returns plain text, which cannot become a map. The handler records the URL and returns
    // false, and the proxy then returns null.
    assertThat(quietApi.notJson()).isNull();
    assertThat(EVENTS).contains("handled http://localhost:" + port + "/text");
  }

  @Test
  void webUtils() {
    String base = "http://localhost:" + port;
    // WebUtils' request has no /intercepted suffix, so the client interceptor does not apply. The
    // controller turns a/b with s into a/s/b.
    User user = WebUtils.get(base + "/users/5", Map.of("X-Token", "a/b", "X-Static", "s"),
        Map.of("name", "tom"), User.class);
    assertThat(user.getName()).isEqualTo("tom");
    assertThat(user.getToken()).isEqualTo("a/s/b");
    assertThat(WebUtils.<User>postJson(base + "/users", user, User.class).getId()).isEqualTo(100);
    assertThat((String) WebUtils.get(base + "/text", String.class)).isEqualTo("plain");
    // /slow sleeps 1300 ms, past the 1000 ms read timeout set above. The failure comes back as a
    // WrappedException that isTimeoutException recognises.
    assertThatThrownBy(() -> WebUtils.get(base + "/slow", String.class))
        .isInstanceOf(WrappedException.class)
        .satisfies(e -> assertThat(WebUtils.isTimeoutException((Exception) e)).isTrue());
  }

  @HttpClient(group = "local", subscriber = "recordingSubscriber")
  interface Api {

    /**
     * The headers attribute adds the fixed header X-Static=static to every call of this method.
     */
    @GetMapping(path = "/users/{id}", headers = "X-Static=static")
    User user(@PathVariable long id, @RequestParam String name, @RequestHeader("X-Token") String token);

    @PostMapping("/users")
    User create(@RequestBody User user);

    @PostMapping("/form")
    String form(@RequestParam String name, @RequestParam("city") String city);

    @PostMapping(path = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    String upload(@RequestParam File file, @RequestParam String note);

    /**
     * #return is the response of each attempt, so only a 500 answer triggers another try, up to 3
     * attempts.
     */
    @HttpRetry(maxAttempt = 3, waitBlock = 10, retryIf = "#return.code == 500")
    @GetMapping("/flaky")
    Response flaky();

    @HttpRetry(maxAttempt = 2, waitBlock = 10, retryIf = "#return.code == 500")
    @GetMapping("/boom")
    Response boom();
  }

  @HttpClient(group = "local", exceptionHandler = "quietHandler")
  interface QuietApi {

    @GetMapping("/text")
    Map<String, Object> notJson();
  }

  @HttpClient(group = "local", subscriber = "rewritingSubscriber")
  interface OtherApi {

    @GetMapping("/moved")
    String moved();

    /**
     * An absolute URL is used in place of the group's domain. #exception is the failure of an
     * attempt.
     */
    @HttpRetry(maxAttempt = 2, waitBlock = 10,
        retryIf = "#exception.getCause().getMessage().contains('refused')")
    @GetMapping("http://localhost:1/refused")
    String refused();
  }

  @Data
  public static class User {

    private long id;
    private String name;
    private String token;
  }

  static class Beans {

    @Bean
    HttpClientSubscriber recordingSubscriber() {
      return new HttpClientSubscriber() {
        @Override
        public void onInvoke() {
          EVENTS.add("invoke");
        }

        @Override
        public void onReturn(Object data) {
          EVENTS.add("return:" + data);
        }

        @Override
        public void onThrow(Exception e) {
          // The failed attempt's result wraps the Response, so the last code and attempt number
          // can be recorded.
          Attempt<HttpClientMethod.RetryResult> failed = HttpClientMeta.get().getFailedAttempt();
          EVENTS.add("throw " + failed.getAttemptNumber() + " "
              + ((Response) failed.getResult().getResult()).getCode());
        }

        @Override
        public void onCompleted() {
          EVENTS.add("completed");
        }
      };
    }

    @Bean
    HttpClientSubscriber rewritingSubscriber() {
      return new HttpClientSubscriber() {
        @Override
        public void onInvoke() {
          HttpClientMeta meta = HttpClientMeta.get();
          // A URL set here replaces the one the call would have used.
          meta.setRewriteUrl(meta.getUrl().replace("/moved", "/text"));
        }
      };
    }

    @Bean
    HttpClientExceptionHandler quietHandler() {
      return new HttpClientExceptionHandler() {
        @Override
        public boolean handle(vip.justlive.oxygen.core.util.net.http.HttpRequest request,
            Exception e, java.lang.reflect.Type type) {
          EVENTS.add("handled " + request.getUrl());
          // Returning false makes the proxy return null for this call.
          return false;
        }
      };
    }

    @Bean
    RequestInterceptor tokenInterceptor() {
      return (request, execution) -> {
        // computeIfPresent changes only requests that already carry X-Token and leaves all others
        // untouched.
        request.getHeaders().computeIfPresent("X-Token", (k, v) -> v + "/intercepted");
        return execution.execute(request);
      };
    }
  }

  @RestController
  static class Controller {

    /**
     * Shared by every call to /flaky, so the status depends on how many calls came before.
     */
    private final AtomicInteger flaky = new AtomicInteger();

    @GetMapping("/users/{id}")
    User user(@PathVariable long id, @RequestParam String name,
        @RequestHeader("X-Token") String token, @RequestHeader("X-Static") String fixed) {
      User user = new User();
      user.setId(id);
      user.setName(name);
      user.setToken(token.replace("/", "/" + fixed + "/"));
      return user;
    }

    @PostMapping("/users")
    User create(@RequestBody User user) {
      user.setId(100);
      return user;
    }

    @PostMapping("/form")
    String form(@RequestParam String name, @RequestParam String city) {
      return name + "@" + city;
    }

    @PostMapping("/upload")
    String upload(@RequestParam MultipartFile file, @RequestParam String note) throws Exception {
      return file.getOriginalFilename() + ":" + new String(file.getBytes()) + ":" + note;
    }

    @GetMapping("/flaky")
    org.springframework.http.ResponseEntity<String> flaky() {
      int n = flaky.incrementAndGet();
      // Every third call, such as n = 3, gets 200; all others get 500.
      return org.springframework.http.ResponseEntity.status(n % 3 == 0 ? 200 : 500)
          .body("ok after " + n);
    }

    @GetMapping("/boom")
    org.springframework.http.ResponseEntity<String> boom() {
      return org.springframework.http.ResponseEntity.status(500).body("boom");
    }

    @GetMapping("/text")
    String text() {
      return "plain";
    }

    @GetMapping("/slow")
    String slow() throws InterruptedException {
      Thread.sleep(1300);
      return "late";
    }
  }
}
