package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The short summary of the log of one service call: which service was called how, by whom and with which parameters.
 */
@ExportToTypeScript
public class ShortServiceLog extends ShortLogEntryBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the service property. */
	protected static final String SERVICE_PROPERTY_NAME = "service";

	/** Name of the HTTP method property. */
	protected static final String HTTP_METHOD_PROPERTY_NAME = "httpMethod";

	/** Name of the user property. */
	protected static final String USER_PROPERTY_NAME = "user";

	/** Name of the parameters property. */
	protected static final String PARAMETERS_PROPERTY_NAME = "parameters";

	/** The called service. */
	@JsonProperty(SERVICE_PROPERTY_NAME)
	private final String service;

	/** The HTTP method of the call. */
	@JsonProperty(HTTP_METHOD_PROPERTY_NAME)
	private final String httpMethod;

	/** The user who called the service. */
	@JsonProperty(USER_PROPERTY_NAME)
	private final String user;

	/** The parameters of the call. */
	@JsonProperty(PARAMETERS_PROPERTY_NAME)
	private final String parameters;

	/** Constructor. */
	@JsonCreator
	public ShortServiceLog(@JsonProperty(TIMESTAMP_PROPERTY_NAME) long timestamp,
			@JsonProperty(SERVICE_PROPERTY_NAME) String service,
			@JsonProperty(HTTP_METHOD_PROPERTY_NAME) String httpMethod, @JsonProperty(USER_PROPERTY_NAME) String user,
			@JsonProperty(PARAMETERS_PROPERTY_NAME) String parameters,
			@JsonProperty(ERROR_COUNT_PROPERTY_NAME) int errorCount,
			@JsonProperty(WARNING_COUNT_PROPERTY_NAME) int warningCount,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) String projectName) {
		super(timestamp, errorCount, warningCount, projectName);
		this.service = service;
		this.httpMethod = httpMethod;
		this.user = user;
		this.parameters = parameters;
	}

	/** Returns the called service. */
	public String getService() {
		return service;
	}

	/** Returns the HTTP method of the call. */
	public String getHttpMethod() {
		return httpMethod;
	}

	/** Returns the user who called the service. */
	public String getUser() {
		return user;
	}

	/** Returns the parameters of the call. */
	public String getParameters() {
		return parameters;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(), Stream.of(service, httpMethod, user, parameters));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append(httpMethod).append(" ").append(service).append(" ");
		builder.append("User: ").append(user).append(" ");
		builder.append("Parameters: ").append(parameters).append(" ");
	}
}
