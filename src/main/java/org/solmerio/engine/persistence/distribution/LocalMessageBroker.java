package org.solmerio.engine.persistence.distribution;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;

/**
 * Message broker for a single server: delivers messages directly to the listeners registered in this process and keeps
 * the counters in memory.
 */
public class LocalMessageBroker implements IMessageBroker {

	/** The listeners by channel. */
	private final Map<String, List<Consumer<String>>> listeners = new ConcurrentHashMap<>();

	/** The counters by name. */
	private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

	@Override
	public void sendMessage(String channel, String message) {
		for (Consumer<String> listener : listeners.getOrDefault(channel, List.of())) {
			try {
				listener.accept(message);
			} catch (RuntimeException e) {
				LogManager.getLogger().error("Listener of channel " + channel + " failed: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public long getAndIncrementCounterValue(String counterName) {
		return counters.computeIfAbsent(counterName, x -> new AtomicLong()).getAndIncrement();
	}

	@Override
	public void registerListener(String channel, Consumer<String> listener) {
		listeners.computeIfAbsent(channel, x -> new CopyOnWriteArrayList<>()).add(listener);
	}
}
