// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.messages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in: delivers messages on topics to the handlers subscribed through connections. */
public class MessageBus {

	private final Map<Topic<?>, List<Object>> handlers = new ConcurrentHashMap<>();

	/** Opens a connection to subscribe handlers with. */
	public MessageBusConnection connect() {
		return new MessageBusConnection(this);
	}

	/** Returns a publisher that calls all handlers of the topic on the calling thread. */
	public <L> L syncPublisher(Topic<L> topic) {
		Object publisher = Proxy.newProxyInstance(topic.getListenerClass().getClassLoader(),
				new Class<?>[] { topic.getListenerClass() }, (proxy, method, arguments) -> {
					for (Object handler : handlers.getOrDefault(topic, List.of())) {
						try {
							method.invoke(handler, arguments);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
					return null;
				});
		return topic.getListenerClass().cast(publisher);
	}

	/** Adds a handler of the topic. */
	void subscribe(Topic<?> topic, Object handler) {
		handlers.computeIfAbsent(topic, key -> new CopyOnWriteArrayList<>()).add(handler);
	}

	/** Removes a handler from all topics. */
	void unsubscribe(Object handler) {
		handlers.values().forEach(topicHandlers -> topicHandlers.remove(handler));
	}
}
