// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.messages;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in: subscribes handlers to a message bus until it is disconnected. */
public class MessageBusConnection {

	private final MessageBus bus;
	private final List<Object> handlers = new CopyOnWriteArrayList<>();

	/** Constructor. */
	MessageBusConnection(MessageBus bus) {
		this.bus = bus;
	}

	/** Subscribes the handler to the topic. */
	public <L> void subscribe(Topic<L> topic, L handler) {
		handlers.add(handler);
		bus.subscribe(topic, handler);
	}

	/** Unsubscribes all handlers of this connection. */
	public void disconnect() {
		handlers.forEach(bus::unsubscribe);
		handlers.clear();
	}
}
