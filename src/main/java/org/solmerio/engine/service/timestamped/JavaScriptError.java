package org.solmerio.engine.service.timestamped;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * The JSON object for the JavaScript Error
 */
public class JavaScriptError implements Serializable {
	private static final long serialVersionUID = 1;

	/**
	 * These names are shared by the field annotations and the creator parameters, so renaming one
	 * changes both the serialized form and what Jackson accepts on input.
	 */
	private static final String ERROR_MESSAGE_PROPERTY = "errorMessage";
	private static final String URL_PROPERTY = "url";
	private static final String USER_AGENT_PROPERTY = "userAgent";
	private static final String PROJECT_PROPERTY = "project";

	/** The JavaScript error message */
	@JsonProperty(ERROR_MESSAGE_PROPERTY)
	private String errorMessage;

	/** The URL where the error occurred */
	@JsonProperty(URL_PROPERTY)
	private String url;

	/** The active project at the time of the event. */
	@Nullable
	@JsonProperty(PROJECT_PROPERTY)
	private PublicProjectId project;

	/** The User-Agent value */
	@JsonProperty(USER_AGENT_PROPERTY)
	private String userAgent;

	/** Creates a {@link JavaScriptError} */
	@JsonCreator
	public JavaScriptError(@JsonProperty(ERROR_MESSAGE_PROPERTY) String errorMessage,
			@JsonProperty(URL_PROPERTY) String url, @JsonProperty(PROJECT_PROPERTY) @Nullable PublicProjectId project,
			@JsonProperty(USER_AGENT_PROPERTY) String userAgent) {
		// No argument is checked here; message and URL may be null and are only replaced by "" in
		// their getters.
		this.errorMessage = errorMessage;
		this.url = url;
		this.project = project;
		this.userAgent = userAgent;
	}

	/** Returns the User-Agent white space separated list of browser, name and OS */
	public String getUserAgent() {
		// Unlike the message and URL getters, this returns null when no user agent was sent.
		return userAgent;
	}

	/** Returns a String containing the JavaScript error message */
	public String getErrorMessage() {
		// A missing message is reported as an empty string so callers need no null check.
		if (errorMessage == null) {
			return "";
		}
		return errorMessage;
	}

	/** Returns the URL where the error occurred */
	public String getUrl() {
		// Same empty-string fallback as for the error message.
		if (url == null) {
			return "";
		}
		return url;
	}

	/**
	 * Returns the active {@link PublicProjectId} of the session in which the error occurred.
	 * Can be null in case the error happens on a part of the UI not associated with any project, such
	 * as the address bar - for e.g. network related errors.
	 */
	@Nullable
	public PublicProjectId getProject() {
		return project;
	}
}
