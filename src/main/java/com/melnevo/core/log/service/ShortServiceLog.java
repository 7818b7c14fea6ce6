package com.melnevo.core.log.service;

import java.io.Serial;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ShortLogEntryBase;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;

/**
 * The short log of one service call: the called service, the HTTP method, the caller and the parameters.
 */
public class ShortServiceLog extends ShortLogEntryBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The identifier of the log entry. */
	@JsonProperty("id")
	private final LogEntryIdentifier id;

	/** The number of messages per level. */
	@JsonProperty("logCount")
	private final LogCount logCount;

	/** The called service (target path). */
	@JsonProperty("target")
	private final String target;

	/** The HTTP method, if known. */
	@JsonProperty("httpMethod")
	protected final @Nullable String httpMethod;

	/** The name of the calling user, if known. */
	@JsonProperty("username")
	protected final @Nullable String username;

	/** The parameters of the call. */
	@JsonProperty("parameters")
	protected final String parameters;

	/** Constructor. */
	public ShortServiceLog(LogEntryIdentifier id, String target, @Nullable String httpMethod,
			@Nullable String username, String parameters, LogCount logCount, @Nullable IProjectId projectId) {
		super(id.timestamp(), logCount.error() + logCount.fatal(), logCount.warning(),
				projectId == null ? null : projectId.toString());
		this.id = id;
		this.logCount = logCount;
		this.target = target;
		this.httpMethod = httpMethod;
		this.username = username;
		this.parameters = parameters;
	}

	/** Returns the identifier of the log entry. */
	public LogEntryIdentifier getId() {
		return id;
	}

	/** Returns the number of messages per level. */
	public LogCount getLogCount() {
		return logCount;
	}

	/** Returns the called service (target path). */
	public String getTarget() {
		return target;
	}

	/** Returns the HTTP method, if known. */
	public @Nullable String getHttpMethod() {
		return httpMethod;
	}

	/** Returns the name of the calling user, if known. */
	public @Nullable String getUsername() {
		return username;
	}

	/** Returns the parameters of the call. */
	public String getParameters() {
		return parameters;
	}
}
