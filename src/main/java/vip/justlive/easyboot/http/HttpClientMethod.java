/*
 * Turns one method of an @HttpClient interface into an http call. The constructor reads the merged
 * @RequestMapping and optional @HttpRetry once. Each invoke resolves the url against the group's
 * configured domain, publishes an HttpClientMeta for the duration of the call and notifies the
 * optional subscriber. It then builds a Request from the annotated arguments, passes it through
 * the ordered RequestInterceptor beans to the RequestExecution bean, and converts the Response to
 * the method's return type. With @HttpRetry the attempt repeats according to its settings;
 * failures go to a named or default exception handler, which decides whether to rethrow or return
 * null.
 */
package vip.justlive.easyboot.http;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

import vip.justlive.oxygen.core.exception.Exceptions;
import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;
import vip.justlive.oxygen.core.util.net.http.HttpMethod;
import vip.justlive.oxygen.core.util.retry.Attempt;

/**
 * {@link HttpClient} 接口的一个方法，按Spring的映射注解发起http请求
 *
 */
public class HttpClientMethod {

  private static final SpelExpressionParser PARSER = new SpelExpressionParser();
  /**
   * The default handler uses the interface's default behaviour and is shared by every client
   * without an exceptionHandler name.
   */
  private static final HttpClientExceptionHandler DEFAULT_HANDLER = new HttpClientExceptionHandler() {
  };

  private final ApplicationContext ctx;
  private final HttpClient httpClient;
  private final Method method;
  private final Type returnType;
  private final String path;
  private final HttpMethod httpMethod;
  private final boolean multipart;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private final HttpRetry retry;
  private final Expression retryIf;

  public HttpClientMethod(ApplicationContext ctx, Class<?> clientType, Method method) {
    this.ctx = ctx;
    this.httpClient = clientType.getAnnotation(HttpClient.class);
    this.method = method;
    this.returnType = method.getGenericReturnType();
    RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(method,
        RequestMapping.class);
    if (mapping == null) {
      // Without a mapping, a synthesized annotation supplies the defaults: empty path, GET, no
      // consumes and no headers.
      mapping = AnnotationUtils.synthesizeAnnotation(RequestMapping.class);
    }
    // Only the first path and the first method are used; any further values are ignored.
    this.path = mapping.path().length == 0 ? "" : mapping.path()[0];
    this.httpMethod = mapping.method().length == 0 ? HttpMethod.GET
        : HttpMethod.valueOf(mapping.method()[0].name());
    this.multipart = Arrays.asList(mapping.consumes())
        .contains(MediaType.MULTIPART_FORM_DATA_VALUE);
    for (String header : mapping.headers()) {
      // For example, "X-A = 1" becomes header X-A with value 1. Entries with no '=' or a leading
      // '=' are skipped.
      int index = header.indexOf('=');
      if (index > 0) {
        headers.put(header.substring(0, index).trim(), header.substring(index + 1).trim());
      }
    }
    this.retry = method.getAnnotation(HttpRetry.class);
    // The SpEL condition is parsed once here and evaluated after each attempt.
    this.retryIf = retry == null || !StringUtils.hasText(retry.retryIf()) ? null
        : PARSER.parseExpression(retry.retryIf());
  }

  /**
   * 执行调用
   *
   * @param args 方法参数
   * @return 方法返回值
   */
  public Object invoke(Object[] args) {
    String group = httpClient.group();
    String url = path;
    // A relative path is prefixed with the property easy-boot.http.domain.<group>.domain, or with
    // nothing if that is unset; for example, path /orders/{id} with domain D becomes
    // D/orders/{id}.
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = ctx.getEnvironment().getProperty("easy-boot.http.domain." + group + ".domain", "")
          + url;
    }
    HttpClientMeta meta = new HttpClientMeta(httpClient).setUrl(url).setGroup(group)
        .setResponseType(returnType);
    // The meta stays published until the finally block removes it, so the subscriber, interceptors
    // and handler can read or change it during the call.
    HttpClientMeta.set(meta);
    // The subscriber is looked up by bean name on every call; an empty name means no subscriber.
    HttpClientSubscriber subscriber = bean(httpClient.subscriber(), HttpClientSubscriber.class,
        null);
    try {
      if (subscriber != null) {
        subscriber.onInvoke();
      }
      // This is read after onInvoke, so a subscriber can rewrite the target url before the request
      // is built.
      if (meta.getRewriteUrl() != null) {
        url = meta.getRewriteUrl();
      }
      Object data = retry == null ? convert(execute(url, args)) : retry(url, args, meta);
      if (subscriber != null) {
        subscriber.onReturn(data);
      }
      return data;
    } catch (Exception e) {
      if (subscriber != null) {
        subscriber.onThrow(e);
      }
      HttpClientExceptionHandler handler = bean(httpClient.exceptionHandler(),
          HttpClientExceptionHandler.class, DEFAULT_HANDLER);
      // A handler that returns true rethrows the exception, with checked exceptions wrapped; false
      // swallows it and the method returns null.
      if (handler.handle(meta.getRequest(), e, returnType)) {
        throw e instanceof RuntimeException ? (RuntimeException) e : Exceptions.wrap(e);
      }
      return null;
    } finally {
      if (subscriber != null) {
        // onCompleted runs after onReturn or onThrow on every path, including when the handler
        // rethrows.
        subscriber.onCompleted();
      }
      HttpClientMeta.remove();
    }
  }

  /**
   * Example: maxAttempt 3, timeLimit 250 and sleeps of about 100 ms give attempts near 0, 100 and
   * 200 ms. With timeLimit 150 the check after the second sleep (about 200 ms) stops after two
   * attempts. A maxAttempt below 1 makes no attempt at all and records a null attempt.
   */
  private Object retry(String url, Object[] args, HttpClientMeta meta) throws Exception {
    long started = System.currentTimeMillis();
    Attempt<RetryResult> attempt = null;
    for (int number = 1; number <= retry.maxAttempt(); number++) {
      if (number > 1) {
        // The time limit is checked only after sleeping, so the first attempt always runs and a
        // late attempt is skipped rather than cut short.
        ThreadUtils.sleep(retry.waitBlock());
        if (System.currentTimeMillis() - started >= retry.timeLimit()) {
          break;
        }
      }
      RetryResult result = new RetryResult();
      try {
        result.setResult(convert(execute(url, args)));
      } catch (Exception e) {
        result.setException(e);
      }
      attempt = new Attempt<>(number, result, result.getException());
      // An outcome that needs no retry ends the loop at once: its exception is rethrown as is, or
      // its result is returned.
      if (!shouldRetry(result)) {
        if (result.getException() != null) {
          throw result.getException();
        }
        return result.getResult();
      }
    }
    // When attempts run out or time runs out, the last attempt is kept on the meta for the
    // exception handler before HttpRetryException is thrown.
    meta.setFailedAttempt(attempt);
    throw new HttpRetryException();
  }

  private boolean shouldRetry(RetryResult result) {
    Exception e = result.getException();
    // An exception of any listed type forces a retry even when no retryIf expression is set.
    if (e != null && Arrays.stream(retry.retryIfException()).anyMatch(t -> t.isInstance(e))) {
      return true;
    }
    if (retryIf == null) {
      return false;
    }
    StandardEvaluationContext context = new StandardEvaluationContext();
    // The expression sees #return, the converted result (null after a failure), and #exception,
    // the error wrapped as unchecked or null.
    context.setVariable("return", result.getResult());
    context.setVariable("exception", e == null ? null : Exceptions.wrap(e));
    // A null or false result from the expression means no retry.
    return Boolean.TRUE.equals(retryIf.getValue(context, Boolean.class));
  }

  private Response execute(String url, Object[] args) throws IOException {
    // A fresh Request is built on each attempt, starting from the mapping's fixed headers.
    Request request = new Request().setMethod(httpMethod).setMultipart(multipart);
    request.getHeaders().putAll(headers);
    Parameter[] parameters = method.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      Parameter parameter = parameters[i];
      // Arguments are matched to parameters by position.
      Object value = args[i];
      RequestParam param = AnnotatedElementUtils.findMergedAnnotation(parameter,
          RequestParam.class);
      RequestHeader header = AnnotatedElementUtils.findMergedAnnotation(parameter,
          RequestHeader.class);
      PathVariable variable = AnnotatedElementUtils.findMergedAnnotation(parameter,
          PathVariable.class);
      // Each parameter uses only its first annotation, in the order param, header, path variable,
      // body; a parameter with none of these is not sent.
      if (param != null) {
        request.getQuery().put(name(param.name(), parameter), value);
        if (value instanceof File || value instanceof MultipartFile) {
          request.setMultipart(true);
        }
      } else if (header != null) {
        // A header parameter overwrites a fixed mapping header of the same name.
        request.getHeaders().put(name(header.name(), parameter), value);
      } else if (variable != null) {
        // Every {name} occurrence is replaced; a null argument becomes the text "null".
        url = url.replace("{" + name(variable.name(), parameter) + "}", String.valueOf(value));
      } else if (parameter.isAnnotationPresent(RequestBody.class)) {
        request.setJsonBody(true).setBody(value);
      }
    }
    request.setUrl(url);
    // The interceptors are ordered and fetched on every call, and the chain ends at the single
    // RequestExecution bean.
    Iterator<RequestInterceptor> interceptors = ctx.getBeanProvider(RequestInterceptor.class)
        .orderedStream().iterator();
    return new IteratorRequestInterceptor(ctx.getBean(RequestExecution.class), interceptors)
        .execute(request);
  }

  private Object convert(Response response) {
    if (returnType == void.class || returnType == Void.class) {
      return null;
    }
    if (returnType == Response.class) {
      return response;
    }
    if (returnType == String.class) {
      return response.getBody();
    }
    // Any other return type, generic ones included, is parsed from the body as JSON with fastjson.
    return JSON.parseObject(response.getBody(), returnType);
  }

  private <T> T bean(String name, Class<T> type, T defaultValue) {
    return StringUtils.hasText(name) ? ctx.getBean(name, type) : defaultValue;
  }

  private static String name(String name, Parameter parameter) {
    // Without an explicit name, the reflected parameter name is used, which is argN unless the
    // code was compiled with -parameters.
    return StringUtils.hasText(name) ? name : parameter.getName();
  }

  /**
   * 一次尝试的结果与异常
   */
  @Data
  public static class RetryResult {

    private Object result;
    private Exception exception;
  }
}
