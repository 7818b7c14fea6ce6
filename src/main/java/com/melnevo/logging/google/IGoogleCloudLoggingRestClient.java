/*
 * Retrofit interface and Jackson request objects for the Cloud Logging entries:write call. The
 * sender builds one LogEntry per event, wraps all of them in a LoggingApiRequestBody and posts
 * that with write. Fields are private and final but marked with @JsonProperty, so Jackson
 * serializes them without getters.
 */
package com.melnevo.logging.google;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.LogEvent;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IGoogleCloudLoggingRestClient extends IRetrofitApi {

	String LOGGING_API_BASE_URL = "https://logging.googleapis.com/";

	/**
	 * The response body is ignored; failures surface as ServiceCallException, which the sender
	 * logs.
	 */
	@POST("v2/entries:write")
	Void write(@Body LoggingApiRequestBody body) throws ServiceCallException;

	/** A single log entry as sent to the Cloud Logging API. */
	class LogEntry {

		@JsonProperty
		private final String logName;
		@JsonProperty
		private final MonitoredResourceKubernetesContainer resource;
		@JsonProperty
		private final int severity;
		@JsonProperty
		private final Timestamp timestamp;
		@JsonProperty
		private final StructuredJsonPayload jsonPayload;

		public LogEntry(String logName, MonitoredResourceKubernetesContainer resource, int severity, LogEvent logEvent, StructuredJsonPayload jsonPayload) {
			this.logName = logName;
			this.resource = resource;
			this.severity = severity;
			// The entry timestamp comes from the event's own instant, not from when the batch is
			// sent.
			this.timestamp = new Timestamp(logEvent);
			this.jsonPayload = jsonPayload;
		}
	}

	/** The structured JSON payload of a log entry. */
	class StructuredJsonPayload {
		@JsonProperty
		private final String message;
		@JsonProperty("context")
		private final Map<String, String> contextData;
		@JsonProperty
		private final String loggerName;
		@JsonProperty
		private final String threadName;
		@JsonProperty("logging.googleapis.com/sourceLocation")
		private final String sourceLocation;

		public StructuredJsonPayload(LogEvent logEvent) {
			this.message = logEvent.getMessage().getFormattedMessage();
			// Context data is written as a map under the key "context".
			this.contextData = logEvent.getContextData().toMap();
			this.loggerName = logEvent.getLoggerName();
			this.threadName = logEvent.getThreadName();

			StackTraceElement source = logEvent.getSource();
			if (source == null) {
				this.sourceLocation = "unknown";
			} else {
				this.sourceLocation = source.getClassName() + "#" + source.getMethodName() + ":" + source.getLineNumber();
			}
		}
	}

	/**
	 * Splits the event instant into whole epoch seconds plus nanoseconds, e.g. 1.5 s after the
	 * epoch gives seconds 1 and nanos 500000000.
	 */
	class Timestamp {
		@JsonProperty
		private final long seconds;
		@JsonProperty
		private final int nanos;

		public Timestamp(LogEvent logEvent) {
			this.seconds = logEvent.getInstant().getEpochSecond();
			this.nanos = logEvent.getInstant().getNanoOfSecond();
		}
	}

	class LoggingApiRequestBody {
		@JsonProperty
		private final List<LogEntry> entries;

		public LoggingApiRequestBody(List<LogEntry> entries) {
			this.entries = entries;
		}
	}
}
