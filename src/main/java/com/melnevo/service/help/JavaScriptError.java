package com.melnevo.service.help;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

/** A reported error from the JavaScript API. */
public class JavaScriptError implements Serializable {

	/**
	 * Instances are reported by the client and read back through the getters below.
	 */
	private static final long serialVersionUID = 1L;

	/** The error message that was reported */
	@JsonProperty
	private String errorMessage;

	/** The URL of the page that threw the error */
	@JsonProperty
	private String url;

	/** The project open in the page that threw the error, or <code>null</code>. */
	@JsonProperty
	private @Nullable PublicProjectId project;

	/** User agent info of the client that sent the error report. */
	@JsonProperty
	private String userAgent;

	@JsonCreator
	public JavaScriptError(@JsonProperty String errorMessage, @JsonProperty String url,
						   @JsonProperty @Nullable PublicProjectId project, @JsonProperty String userAgent) {
		this.errorMessage = errorMessage;
		this.url = url;
		this.project = project;
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * A missing message is returned as an empty string, so callers never see null here.
	 */
	public String getErrorMessage() {
		if (errorMessage == null) {
			return "";
		}
		return errorMessage;
	}

	/**
	 * A missing URL is returned as an empty string as well.
	 */
	public String getUrl() {
		if (url == null) {
			return "";
		}
		return url;
	}

	public @Nullable PublicProjectId getProject() {
		return project;
	}
}
