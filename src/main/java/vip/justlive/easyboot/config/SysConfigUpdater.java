/*
 * Keeps beans marked with SysConfigRefresh in step with a database table of settings. init
 * collects those beans by their prefix. A one-shot timer task then refreshes them and reschedules
 * itself, forming a loop with a delay of interval seconds. Each refresh rereads the table through
 * getProps, which SysConfigProcessor also uses at startup, and rebinds the rows onto the existing
 * bean instances.
 */
package vip.justlive.easyboot.config;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

import vip.justlive.easyboot.autoconfigure.EasyBootProperties;
import vip.justlive.oxygen.core.util.concurrent.ThreadUtils;
import vip.justlive.oxygen.jdbc.Jdbc;

/**
 * 系统配置参数二次更新，用于更新带有{@link SysConfigRefresh}的bean
 *
 */
@RequiredArgsConstructor
@Slf4j
public class SysConfigUpdater {

  private final EasyBootProperties properties;
  private final ApplicationContext ctx;
  private Map<String, Object> beans;

  /**
   * Turns each row into one property, taking the name from the configured key column and the value
   * from the value column; clearAll runs even when the query throws.
   */
  static Properties getProps(EasyBootProperties properties) {
    EasyBootProperties.SysConfig sys = properties.getSys();
    Properties props = new Properties();
    try {
      List<Map<String, Object>> list = Jdbc.queryForMapList(sys.getQuery());
      if (list != null) {
        // A row whose value is null sets nothing.
        list.stream().filter(map -> map.get(sys.getValue()) != null)
            .forEach(map -> props.setProperty(map.get(sys.getKey()).toString(),
                map.get(sys.getValue()).toString()));
      }
    } finally {
      Jdbc.clearAll();
    }
    return props;
  }

  /**
   * 初始化执行，获取所有{@link SysConfigRefresh}的bean,然后定时更新
   */
  @PostConstruct
  public void init() {
    Map<String, Object> map = ctx.getBeansWithAnnotation(SysConfigRefresh.class);
    //如果map为空，则不处理
    if (map.isEmpty()) {
      return;
    }
    beans = new HashMap<>(4);
    for (Object bean : map.values()) {
      SysConfigRefresh refresh = AnnotationUtils.findAnnotation(bean.getClass(), SysConfigRefresh.class);
      if (refresh != null) {
        // Beans sharing a prefix overwrite each other, so only one bean per prefix is refreshed;
        // the annotation is looked up on the bean's class.
        beans.put(refresh.prefix(), bean);
      }
    }
    start();
  }

  private void start() {
    ThreadUtils.globalTimer()
        .schedule(this::refresh, properties.getSys().getInterval(), TimeUnit.SECONDS);
  }

  private void refresh() {
    if (log.isDebugEnabled()) {
      log.debug("refresh sys config.");
    }
    try {
      Binder binder = new Binder(new MapConfigurationPropertySource(getProps(properties)));
      beans.forEach((k, v) -> binder.bind(k, Bindable.ofInstance(v)));
    } finally {
      // Rescheduling in finally keeps the loop alive when a query or bind fails, although the
      // exception still ends this run.
      start();
    }
  }
}
