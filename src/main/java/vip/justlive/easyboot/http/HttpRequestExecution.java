/*
 * Turns a Request into an HttpRequest, executes it, and copies the response code, message and body
 * text into a Response. Headers are sent as strings, query entries become multipart parts, GET
 * query parameters or a form body, and a JSON body is serialized with fastjson. When
 * HttpClientMeta.get() is non-null, the built request and the received response are recorded on
 * it.
 */
package vip.justlive.easyboot.http;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

import vip.justlive.oxygen.core.exception.Exceptions;
import vip.justlive.oxygen.core.util.base.MoreObjects;
import vip.justlive.oxygen.core.util.base.SnowflakeId;
import vip.justlive.oxygen.core.util.io.FileCleaner;
import vip.justlive.oxygen.core.util.io.FileUtils;
import vip.justlive.oxygen.core.util.net.http.HttpMethod;
import vip.justlive.oxygen.core.util.net.http.HttpRequest;
import vip.justlive.oxygen.core.util.net.http.HttpResponse;
import vip.justlive.oxygen.core.util.net.http.Multipart;

/**
 * 默认实现
 *
 */
public class HttpRequestExecution implements RequestExecution {

  private static final String EMPTY_JSON = "{}";

  @Override
  public Response execute(Request request) throws IOException {
    // Resources close in reverse order, response first and then the cleaner, so temporary upload
    // files stay on disk until the body has been read.
    try (FileCleaner cleaner = new FileCleaner();
        HttpResponse response = buildRequest(cleaner, request).execute()) {
      if (HttpClientMeta.get() != null) {
        HttpClientMeta.get().setResponse(response);
      }
      return new Response().setCode(response.getCode())
          .setMessage(response.getMessage())
          .setBody(response.bodyAsString());
    }
  }

  private HttpRequest buildRequest(FileCleaner cleaner, Request request) {
    HttpRequest req = HttpRequest.url(request.getUrl())
        .method(request.getMethod())
        .followRedirects(true);
    request.getHeaders().forEach((k, v) -> req.addHeader(k, MoreObjects.safeToString(v)));
    // With an empty query nothing is added, and the multipart flag has no effect.
    if (!request.getQuery().isEmpty()) {
      if (request.isMultipart()) {
        Multipart part = req.multipart();
        request.getQuery().forEach((k, v) -> handleMultipart(cleaner, part, k, v));
      } else {
        Map<String, String> qs = new HashMap<>(2);
        request.getQuery().forEach((k, v) -> qs.put(k, MoreObjects.safeToString(v)));
        // Only GET puts the map in the query string; any other method, such as POST or DELETE,
        // sends it as a form body.
        if (req.getMethod() == HttpMethod.GET) {
          req.queryParam(qs);
        } else {
          req.formBody(qs);
        }
      }
    }
    if (request.isJsonBody()) {
      Object body = request.getBody();
      String json;
      if (body != null) {
        json = JSON.toJSONString(body);
      } else {
        // A JSON request with a null body still sends an empty object.
        json = EMPTY_JSON;
      }
      req.jsonBody(json);
    }
    if (HttpClientMeta.get() != null) {
      HttpClientMeta.get().setRequest(req);
    }
    return req;
  }

  private void handleMultipart(FileCleaner cleaner, Multipart part, String key, Object value) {
    if (value instanceof MultipartFile) {
      MultipartFile mf = (MultipartFile) value;
      // copy the upload to a temp file that is removed when the cleaner closes
      String filename = mf.getOriginalFilename();
      // The id prefix keeps names distinct, and getName drops directories, so "a/b.txt" becomes
      // the id followed by "b.txt".
      File tempFile = new File(FileUtils.tempBaseDir(),
          SnowflakeId.defaultNextId() + (filename == null ? null : new File(filename).getName()));
      FileUtils.mkdirsForFile(tempFile);
      // The file is tracked before the transfer, so it is deleted even if transferTo fails.
      cleaner.track(tempFile);
      try {
        mf.transferTo(tempFile);
      } catch (IOException e) {
        // The checked exception is wrapped because this runs inside a forEach lambda.
        throw Exceptions.wrap(e);
      }
      part.add(key, tempFile, mf.getOriginalFilename());
    } else if (value instanceof File) {
      part.add(key, (File) value);
    } else {
      part.add(key, MoreObjects.safeToString(value));
    }
  }
}
