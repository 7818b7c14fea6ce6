package com.melnevo.service.framework.impl.sse;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.sse.OutboundSseEvent;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseBroadcaster;
import jakarta.ws.rs.sse.SseEventSink;

import java.time.Duration;
import java.util.concurrent.ThreadFactory;

/**
 * Collection of open Server Sent event streams.
 * Periodically sends out a heartbeat message to refresh the stream.
 */
@ApplicationScoped
class SseHeartbeatManager {

	/** Factory of worker threads. */
	private static final ThreadFactory FACTORY = Thread.ofVirtual()
			.name("sse-heartbeat-manager-", 0)
			.factory();

	/** Interval between two heartbeats. */
	private static final Duration INTERVAL = Duration.ofSeconds(1);

	private final SseBroadcaster broadcaster;
	private final OutboundSseEvent heartbeatEvent;

	/** If true, the loop in {@link #run} stops. */
	private volatile boolean closed;

	@Inject
	public SseHeartbeatManager(Sse sse) {
		broadcaster = sse.newBroadcaster();
		heartbeatEvent = sse.newEventBuilder()
				.name("meta")
				.mediaType(MediaType.TEXT_PLAIN_TYPE)
				.data("heartbeat")
				.build();

		// One virtual thread per manager instance is started right away; it runs until close is
		// called.
		FACTORY.newThread(this::run).start();
	}

	/**
	 * Do not send out any further messages.
	 * Intended to be only invoked exactly once when the container shuts down.
	 * Note: the worker thread could still linger due to concurrency.
	 */
	@PreDestroy
	/* package */ void close() {
		closed = true;
		// The flag is set first so the loop stops; broadcasting after the broadcaster is closed
		// may still occur once in a race.
		broadcaster.close();
	}

	/**
	 * Periodically broadcast heartbeat message to all open streams, see also {@link #INTERVAL}.
	 * Aborts after {@link #close()} was called.
	 */
	private void run() {
		while (!closed) {
			broadcaster.broadcast(heartbeatEvent);
			try {
				// An interrupt ends the loop for good and restores the interrupt flag.
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Add recipient to the broadcaster.
	 */
	public void register(SseEventSink sink) {
		broadcaster.register(sink);
	}
}
