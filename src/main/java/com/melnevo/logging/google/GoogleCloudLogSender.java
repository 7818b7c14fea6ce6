package com.melnevo.logging.google;

import com.google.auth.oauth2.GoogleCredentials;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.status.StatusLogger;
import org.solmerio.engine.commons.util.JsonUtils;

import tools.jackson.databind.SerializationFeature;

/**
 * A class that allows sending log messages to Google Cloud Logging. Supposed to be used in combination with a GKE
 * cluster or another Google platform resource.
 */
public class GoogleCloudLogSender implements AutoCloseable {

	/**
	 * The status logger is used because logging through a normal logger could route back into this
	 * appender and recurse.
	 */
	private static final Logger LOGGER = StatusLogger.getLogger();

	private final int maxBatchSize;
	private final long maxInterval;
	private final long minInterval;
	/**
	 * Synchronised because log4j calls send from many threads while the flushing thread drains the
	 * list.
	 */
	private final List<LogEvent> batchedEvents = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Shared with send, which reads it to throttle early flushes; only flush updates it.
	 */
	private final AtomicLong lastTimeFlushed;
	private final LogFlushingThread logFlushingThread;

	/**
	 * Constructor for the sender.
	 *
	 * @param maxBatchSize maximum number of events in a batch.
	 * @param maxInterval  maximum time to wait before sending a batch (in milliseconds).
	 * @param minInterval  minimum time between batch sends (in milliseconds).
	 * @throws IOException if the credentials or the resource information could not be loaded.
	 */
	public GoogleCloudLogSender(int maxBatchSize, long maxInterval, long minInterval) throws ServiceCallException, IOException {
		this.maxBatchSize = maxBatchSize;
		this.maxInterval = maxInterval;
		this.minInterval = minInterval;
		this.lastTimeFlushed = new AtomicLong(System.currentTimeMillis());

		logFlushingThread = new LogFlushingThread();
		// A daemon thread, so it never keeps the JVM alive on its own.
		logFlushingThread.setDaemon(true);
		logFlushingThread.start();
	}

	public void send(LogEvent event) {
		batchedEvents.add(event.toImmutable());

		// Flushes early only when both limits are met: with the defaults, 10 queued events and
		// more than 1000 ms since the last flush. Otherwise the events wait for the next 10000 ms
		// tick.
		if (batchedEvents.size() >= maxBatchSize &&
				System.currentTimeMillis() > lastTimeFlushed.get() + minInterval) {
			// The interrupt cuts short the sleep in run, which then flushes at once.
			logFlushingThread.interrupt();
		}
	}

	@Override
	public void close() {
		logFlushingThread.close();
	}

	/**
	 * Closes the sender and waits up to the timeout, 0 meaning without limit, for the thread's final flush. Returns
	 * whether the thread has ended.
	 */
	public boolean close(long timeout, TimeUnit timeUnit) {
		close();
		try {
			logFlushingThread.join(timeUnit.toMillis(timeout));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return !logFlushingThread.isAlive();
	}

	/** A thread that handles the asynchronous sending of batched logs to Google Cloud. */
	private class LogFlushingThread extends Thread implements AutoCloseable {
		
		/**
		 * Numeric severities that Cloud Logging accepts in the severity field of a log entry.
		 */
		private static final int SEVERITY_DEFAULT = 0;
		private static final int SEVERITY_DEBUG = 100;
		private static final int SEVERITY_INFO = 200;
		private static final int SEVERITY_WARNING = 400;
		private static final int SEVERITY_ERROR = 500;
		private static final int SEVERITY_CRITICAL = 600;

		private final MonitoredResourceKubernetesContainer resource;
		private final GoogleCredentials credentials;
		private String accessToken;
		private IGoogleCloudLoggingRestClient googleCloudLoggingRestClient;
		private volatile boolean running = true;

		public LogFlushingThread() throws IOException, ServiceCallException {
			super("Google Cloud Log Sender");
			this.resource = GoogleCloudMonitoredResourceLoader.loadKubernetesContainer();
			this.credentials = GoogleCredentials.getApplicationDefault();
			// Loads a token before the first request, so the client can be built with bearer
			// authentication straight away.
			this.credentials.refreshIfExpired();
			this.accessToken = this.credentials.getAccessToken().getTokenValue();
			this.googleCloudLoggingRestClient = getGoogleCloudLoggingRestClient(accessToken);
		}

		@Override
		public void run() {
			while (running) {
				try {
					// An interrupt ends the wait early; either way the loop flushes next.
					Thread.sleep(maxInterval);
				} catch (InterruptedException e) {
					// completely fine, thread can be interrupted intentionally to
					// immediately send a lot of logs to google cloud
				}

				flush();
			}

			// Final drain after close so that events queued before shutdown are still sent.
			flush();
		}

		private void flush() {
			List<LogEvent> eventsToFlush;
			// Copy and clear run under the list's own lock, so no event added concurrently is lost
			// between the two steps.
			synchronized (batchedEvents) {
				if (batchedEvents.isEmpty()) {
					return;
				}
				eventsToFlush = new ArrayList<>(batchedEvents);
				batchedEvents.clear();
			}
			// All entries go to the single log "melnevo-log" in the resource's project.
			final String logName = "projects/" + resource.getLabels().getProjectId() + "/logs/melnevo-log";

			List<IGoogleCloudLoggingRestClient.LogEntry> logEntries = new ArrayList<>();
			for (LogEvent event : eventsToFlush) {
				logEntries.add(new IGoogleCloudLoggingRestClient.LogEntry(
						logName,
						resource, convertLogLevelToCloudLoggingSeverity(event.getLevel()),
						event,
						new IGoogleCloudLoggingRestClient.StructuredJsonPayload(event)
				));
			}

			IGoogleCloudLoggingRestClient.LoggingApiRequestBody loggingApiRequestBody = new IGoogleCloudLoggingRestClient.LoggingApiRequestBody(logEntries);
			try {
				// The token may expire between flushes; the REST client is rebuilt only when the
				// token value has changed.
				credentials.refreshIfExpired();
				String refreshedAccessToken = credentials.getAccessToken().getTokenValue();
				if (!refreshedAccessToken.equals(accessToken)) {
					accessToken = refreshedAccessToken;
					googleCloudLoggingRestClient = getGoogleCloudLoggingRestClient(accessToken);
				}
				googleCloudLoggingRestClient.write(loggingApiRequestBody);
			} catch (Exception e) {
				// On failure the batch is dropped, not re-queued, so a Cloud Logging outage loses
				// those events.
				LOGGER.error("Could not send logs to GCP: " + e.getMessage(), e);
			}

			// Set even after a failed write, so a failing endpoint is still throttled by
			// minInterval.
			lastTimeFlushed.set(System.currentTimeMillis());
		}

		@Override
		public void close() {
			running = false;
			interrupt();
		}

		private static IGoogleCloudLoggingRestClient getGoogleCloudLoggingRestClient(String accessToken) {
			return Retrofit.builder(IGoogleCloudLoggingRestClient.LOGGING_API_BASE_URL)
					.withBearerAuthentication(accessToken)
					.withInteractionLogger(LOGGER)
                    .withObjectMapper(JsonUtils.defaultObjectMapperBuilder()
					.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
					.build())
					.create(IGoogleCloudLoggingRestClient.class);
		}
		
		private static int convertLogLevelToCloudLoggingSeverity(Level level) {
			// TRACE falls into the same bucket as DEBUG; OFF, ALL and any other level map to the
			// default severity.
			return switch (level.getStandardLevel()) {
				case DEBUG, TRACE -> SEVERITY_DEBUG;
				case INFO -> SEVERITY_INFO;
				case WARN -> SEVERITY_WARNING;
				case ERROR -> SEVERITY_ERROR;
				case FATAL -> SEVERITY_CRITICAL;
				default -> SEVERITY_DEFAULT;
			};
		}
		
	}

}
