package com.melnevo.core.log.js;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import org.solmerio.engine.index.shared.ShortLogEntryBase;

import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A logged JavaScript error.
 */
@IndexValueClass
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Property name for field. */
	private static final String ERROR_MESSAGE_PROPERTY_NAME = "errorMessage";

	/** Property name for field. */
	private static final String URL_PROPERTY_NAME = "url";

	/** Property name for field. */
	private static final String USER_PROPERTY_NAME = "user";

	/** Property name for field. */
	private static final String STACKTRACE_PROPERTY_NAME = "stacktrace";

	/** Property name for field. */
	private static final String BROWSER_PROPERTY_NAME = "browser";

	/** The identifier of the log entry. */
	@JsonProperty("id")
	private final LogEntryIdentifier id;

	/** The error message. */
	@JsonProperty(ERROR_MESSAGE_PROPERTY_NAME)
	private final String errorMessage;

	/** The URL on which the error occurred. */
	@JsonProperty(URL_PROPERTY_NAME)
	private final String url;

	/** The user on which the error occurred. */
	@JsonProperty(USER_PROPERTY_NAME)
	private final String user;

	/** The stacktrace belonging to the error. */
	@JsonProperty(STACKTRACE_PROPERTY_NAME)
	private final String stacktrace;

	/** The browser belonging to the error. */
	@JsonProperty(BROWSER_PROPERTY_NAME)
	private final String browser;

	/**
	 * Constructor.
	 */
	public ShortJavaScriptErrorLog(LogEntryIdentifier logEntryIdentifier, InternalProjectId projectId,
			String errorMessage, String url, String user, String browser) {
		// Each entry counts as exactly one error.
		// one error; the log index keys the entry by the timestamp of its identifier
		super(logEntryIdentifier.timestamp(), LogCount.ofError(1).error(), 0, projectId.toString());
		this.id = logEntryIdentifier;
		// Only the first line is kept as the message, e.g. "TypeError: x\n at f" gives "TypeError:
		// x"; a null message throws here.
		this.errorMessage = errorMessage.split("\n")[0];
		// The full text, including the first line, is kept as the stacktrace so it can be split
		// again later.
		this.stacktrace = errorMessage;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/** Constructor. */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog log, InternalProjectId newProject) {
		// Passes the full stacktrace, not the shortened message, so the copy derives the same
		// first line again.
		this(log.getId(), newProject, log.stacktrace, log.getUrl(), log.getUser(), log.getBrowser());
	}

	/** Returns the identifier of the log entry. */
	public LogEntryIdentifier getId() {
		return id;
	}

	/**
	 * Returns the first line of the error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the URL.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the user name.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Gets the browser.
	 *
	 * @return the browser
	 */
	public String getBrowser() {
		return browser;
	}

	/** Returns relevant string values for substring filtering */
	@Override
	protected Stream<String> getFilterCriteria() {
		// Both the first line and the full stacktrace are searched, so a match on the first line
		// is found twice but that does not change the outcome.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(errorMessage, url, user, stacktrace, browser));
	}

	/** Append given field to the builder */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append("Project Name: ").append(getProjectName()).append("\n ");
		builder.append("User: ").append(user).append("\n ");
		builder.append("URL: ").append(url).append("\n ");
		// The stacktrace gets its own line break after the label because it usually spans several
		// lines.
		builder.append("Stacktrace: \n").append(stacktrace).append("\n");
		builder.append("User Agent: \n").append(browser);
	}

	/** Append given field to the builder */
	@Override
	protected void appendErrorStatistics(StringBuilder builder) {
		// This segment currently does not store warnings or infos
	}
}
