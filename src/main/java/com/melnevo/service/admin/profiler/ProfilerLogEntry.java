/*
 * Holds one profiler log line: a message, optional details, a timestamp and a severity. Jackson
 * writes it from the annotated fields and reads it back through the annotated constructor. Only
 * getters are exposed.
 */
package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.profiler.EProfilerLogSeverity;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

public class ProfilerLogEntry implements Serializable {

	private static final long serialVersionUID = 1;

	@JsonProperty
	private long timestamp;

	@JsonProperty
	private String message;

	/**
	 * This is the only field marked as possibly null.
	 */
	@JsonProperty
	@Nullable
	private String details;

	@JsonProperty
	private EProfilerLogSeverity severity;

	/**
	 * The parameter order (message, details, timestamp, severity) differs from the order of the
	 * fields, so positional callers must follow the constructor.
	 */
	@JsonCreator
	public ProfilerLogEntry(@JsonProperty String message, @JsonProperty @Nullable String details,
			@JsonProperty long timestamp, @JsonProperty EProfilerLogSeverity severity) {
		this.message = message;
		this.severity = severity;
		this.timestamp = timestamp;
		this.details = details;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}

	@Nullable
	public String getDetails() {
		return details;
	}

	public EProfilerLogSeverity getSeverity() {
		return severity;
	}
}
