/*
 * Stand-in for the library that the imports name (vip.justlive.oxygen): a small working replacement,
 * written from its callers in this project.
 */
package vip.justlive.oxygen.core.util.net.http;

import java.io.IOException;

/**
 * http请求执行器
 */
public interface HttpRequestExecution {

  HttpResponse execute(HttpRequest request) throws IOException;
}
