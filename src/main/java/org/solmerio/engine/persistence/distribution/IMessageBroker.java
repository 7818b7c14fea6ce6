package org.solmerio.engine.persistence.distribution;

import java.util.function.Consumer;

/**
 * Delivers messages sent on a channel to the listeners registered for the channel, and keeps counters shared by all
 * servers.
 */
public interface IMessageBroker {

	/** Sends the message to all listeners of the channel. */
	void sendMessage(String channel, String message);

	/** Increments the counter of the given name (starting at 0) and returns its value before. */
	long getAndIncrementCounterValue(String counterName);

	/** Registers a listener for the messages of the channel. */
	void registerListener(String channel, Consumer<String> listener);
}
