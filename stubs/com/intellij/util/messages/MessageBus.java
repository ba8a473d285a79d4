// Stand-in for the host IDE's message bus: a topic's publisher calls every listener subscribed to the topic.
package com.intellij.util.messages;

import com.jetbrains.rd.util.lifetime.Lifetime;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageBus {
  private final Map<Topic<?>, List<Object>> listeners = new ConcurrentHashMap<>();

  public <L> void subscribe(Lifetime lifetime, Topic<L> topic, L listener) {
    List<Object> list = listeners.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
    list.add(listener);
    lifetime.onTermination(() -> { list.remove(listener); return kotlin.Unit.INSTANCE; });
  }

  @SuppressWarnings("unchecked")
  public <L> L syncPublisher(Topic<L> topic) {
    // This stub builds a new proxy on each call, while the IDE's bus keeps one publisher per
    // topic.
    return (L)Proxy.newProxyInstance(topic.getListenerClass().getClassLoader(), new Class<?>[]{topic.getListenerClass()}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      for (Object listener : listeners.getOrDefault(topic, List.of())) method.invoke(listener, args);
      return null;
    });
  }
}
