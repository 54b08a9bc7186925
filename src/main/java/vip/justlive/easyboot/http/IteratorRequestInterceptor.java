/*
 * Each execute call passes the request to the next interceptor from the shared iterator, along
 * with itself so the chain can continue; once the iterator is null or exhausted, the wrapped
 * execution runs.
 */
package vip.justlive.easyboot.http;

import java.io.IOException;
import java.util.Iterator;

import lombok.RequiredArgsConstructor;

/**
 * 拦截器迭代器实现
 *
 */
@RequiredArgsConstructor
public class IteratorRequestInterceptor implements RequestExecution {

  private final RequestExecution execution;
  private final Iterator<RequestInterceptor> iterator;

  @Override
  public Response execute(Request request) throws IOException {
    if (iterator != null && iterator.hasNext()) {
      return iterator.next().intercept(request, this);
    } else {
      return execution.execute(request);
    }
  }
}
