package com.melnevo.logging.google;

import com.melnevo.commons.service.client.ServiceCallException;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A class that allows sending log messages to Google Cloud Logging. Supposed to be used in combination with a GKE
 * cluster or another Google platform resource.
 */
@Plugin(name = "GoogleCloudLog", category = "Core", elementType = "appender", printObject = true)
public class GoogleCloudLogAppender extends AbstractAppender {

	/**
	 * Fixed name of this appender type; the name actually registered with log4j is the one passed
	 * to the factory.
	 */
	private static final String GOOGLE_CLOUD_PLATFORM_LOG_APPENDER_NAME = "GoogleCloudLogAppender";

	/** Default maximum interval to batch logs in milliseconds. */
	private static final long MAX_BATCH_INTERVAL = 10000L;

	/** Default minimum interval to batch logs in milliseconds. */
	private static final long MIN_BATCH_INTERVAL = 1000L;

	/** Default maximum number of logs to batch. */
	private static final int MAX_BATCH_SIZE = 10;

	/**
	 * Owns the background flushing thread, so every appender instance starts its own sender and
	 * its own thread.
	 */
	private final GoogleCloudLogSender sender;

	/**
	 * Constructor for the appender.
	 *
	 * @param name             the name of the appender.
	 * @param filter           the filter for log events.
	 * @param layout           the layout for log events.
	 * @param ignoreExceptions whether to ignore exceptions.
	 * @param maxBatchSize     maximum number of events in a batch.
	 * @param maxInterval      maximum time to wait before sending a batch (in milliseconds).
	 * @param minInterval      minimum time between batch sends (in milliseconds).
	 * @throws IOException if the credentials or the resource information could not be loaded.
	 */
	private GoogleCloudLogAppender(String name, Filter filter,
								   Layout<? extends Serializable> layout, boolean ignoreExceptions,
								   int maxBatchSize, long maxInterval, long minInterval) throws IOException, ServiceCallException {
		// Property.EMPTY_ARRAY means the appender carries no extra configuration properties of its
		// own.
		super(name, filter, layout, ignoreExceptions, Property.EMPTY_ARRAY);
		// Built last because it contacts the metadata server and loads credentials, either of
		// which can throw and abort construction.
		this.sender = new GoogleCloudLogSender(maxBatchSize, maxInterval, minInterval);
	}

	/**
	 * Creates a new instance of the appender for use within log4j, initialized with config values.
	 *
	 * @param name             the name of the appender, must not be {@code null}.
	 * @param filter           the filter to use, may be {@code null}.
	 * @param layout           the layout to use, may be {@code null}. If omitted, a default layout will be used.
	 * @param ignoreExceptions whether exceptions should be ignored.
	 * @param maxBatchSize     maximum number of events in a batch. Defaults to 10.
	 * @param maxInterval      maximum time to wait before sending a batch (in milliseconds). Defaults to 10 seconds.
	 * @param minInterval      minimum time between batch sends (in milliseconds). Defaults to 1 second.
	 * @return a new GoogleCloudLogAppender instance, or {@code null} if it could not be created.
	 */
	@PluginFactory
	public static GoogleCloudLogAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginElement("Filters") Filter filter,
			@PluginElement("Layout") Layout<?> layout,
			@PluginAttribute("ignoreExceptions") boolean ignoreExceptions,
			@PluginAttribute(value = "maxBatchSize", defaultInt = MAX_BATCH_SIZE) int maxBatchSize,
			@PluginAttribute(value = "maxInterval", defaultLong = MAX_BATCH_INTERVAL) long maxInterval,
			@PluginAttribute(value = "minInterval", defaultLong = MIN_BATCH_INTERVAL) long minInterval) {
		// Log4j treats a null result from a plugin factory as a failed appender, so errors are
		// reported through the status logger instead of being thrown.
		if (name == null) {
			LOGGER.error("No name provided for GoogleCloudLogAppender");
			return null;
		}

		if (layout == null) {
			// The default pattern layout is used only so that super always receives a layout; the
			// sender serialises events itself and never applies it.
			layout = PatternLayout.createDefaultLayout();
		}

		try {
			// Failure here usually means the JVM is not running on a Google platform resource, for
			// example because the metadata server or the pod environment variables are missing.
			return new GoogleCloudLogAppender(name, filter,
					(Layout<? extends Serializable>) layout, ignoreExceptions,
					maxBatchSize, maxInterval, minInterval);
		} catch (IOException | ServiceCallException e) {
			LOGGER.error("Could not create GoogleCloudLogAppender.", e);
			return null;
		}
	}

	@Override
	public void append(LogEvent event) {
		// Only queues the event; the network call happens later on the flushing thread, so logging
		// never blocks on Cloud Logging.
		sender.send(event);
	}

	@Override
	public boolean stop(final long timeout, final TimeUnit timeUnit) {
		setStopping();
		// Closing the sender ends the loop, and the thread's final flush then sends whatever
		// events are still queued; stopping waits up to the timeout for that flush.
		boolean flushed = sender.close(timeout, timeUnit);
		super.stop(timeout, timeUnit, false);
		setStopped();
		return flushed;
	}

}
