package org.solmerio.engine.index.shared;

import com.melnevo.core.log.js.ShortJavaScriptErrorLog;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class for all short log entries. A short log entry is derived from a
 * long log entry in order to serve the log page. A short log entry contains all
 * information required both, for showing this entry in the log page and for
 * accessing the long log entry.
 */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ShortWorkerLog.class)
@JsonSubTypes({
		// The "type" property picks the subclass; a missing or unknown type falls back to
		// ShortWorkerLog through defaultImpl.
		@JsonSubTypes.Type(value = CriticalEventShortWorkerLog.class, name = "CriticalEventShortWorkerLog"),
		@JsonSubTypes.Type(value = ShortCriticalEventLog.class, name = "ShortCriticalEventLog"),
		@JsonSubTypes.Type(value = ShortJavaScriptErrorLog.class, name = "ShortJavaScriptErrorLog"),
		@JsonSubTypes.Type(value = ShortServiceLog.class, name = "ShortServiceLog"),
		@JsonSubTypes.Type(value = ShortWorkerLog.class, name = "ShortWorkerLog")
})
public abstract class ShortLogEntryBase extends TimestampedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	// Protected so that subclasses can reuse the same JSON names.
	protected static final String ERROR_COUNT_PROPERTY_NAME = "errorCount";
	protected static final String WARNING_COUNT_PROPERTY_NAME = "warningCount";
	protected static final String PROJECT_NAME_PROPERTY_NAME = "projectName";

	/** The number of errors in the original log entry. */
	@JsonProperty(ERROR_COUNT_PROPERTY_NAME)
	private final int errorCount;

	/** The number of warnings in the original log entry. */
	@JsonProperty(WARNING_COUNT_PROPERTY_NAME)
	private final int warningCount;

	/** The name of the associated project. */
	@JsonProperty(PROJECT_NAME_PROPERTY_NAME)
	@Nullable
	private final String projectName;

	/** Standard constructor. */
	protected ShortLogEntryBase(long timestamp, int errorCount, int warningCount, String projectName) {
		super(timestamp);
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.projectName = projectName;
	}

	/** Millisecond timestamps (13 digits) inside a log text. */
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("\\b\\d{13}\\b");

	/** Rewrites every millisecond timestamp in the given text as a date in the log page's format. */
	protected static String formatTimestampsAsDates(String text) {
		return TIMESTAMP_PATTERN.matcher(text).replaceAll(match -> DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
				.format(DateUtils.createZonedDateTimeForTimestamp(Long.parseLong(match.group()))));
	}

	/** Returns the error count. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Returns the warning count. */
	public int getWarningCount() {
		return warningCount;
	}

	/** Returns the project name. */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns whether ANY filter attributes (i.e. any of the strings returned by
	 * {@link #getFilterCriteria()}) matches the given pattern.
	 */
	public final boolean matches(Pattern pattern) {
		// A null project name is skipped instead of making the matcher throw; find matches
		// anywhere in the string, not the whole string.
		return getFilterCriteria()
				.filter(Objects::nonNull)
				.map(pattern::matcher)
				.anyMatch(Matcher::find);
	}

	/**
	 * Returns all attributes that should be evaluated by filter methods. By default
	 * returns the timestamp, the project name and the timestamp as date string.
	 */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// The timestamp is offered both raw and as a date string, so either form can be searched,
		// e.g. "1700000000000" or a day name.
		return Stream.of(Long.toString(timestamp), projectName, new Date(timestamp).toString());
	}

	/**
	 * Formats the stored information as a String to be shown in the log page. Uses
	 * {@link #appendFields(StringBuilder)} and
	 * {@link #appendErrorStatistics(StringBuilder)} to collect the fields that
	 * should be displayed.
	 */
	public String getFormattedLogEntry() {
		StringBuilder logEntry = new StringBuilder();
		// Fields come before statistics; subclasses that override appendFields keep the counts at
		// the end.
		appendFields(logEntry);
		appendErrorStatistics(logEntry);
		return logEntry.toString();
	}

	/** Appends the short log specific fields to the StringBuilder. */
	protected void appendFields(StringBuilder builder) {
		builder.append(getTimestampFormatted()).append(" ");
		builder.append("(timestamp: ").append(getTimestamp()).append(") ");
		// A null project name is written as the text "null".
		builder.append(projectName).append(" ");
	}

	/**
	 * Appends the statistics about the number of errors and warnings to the
	 * StringBuilder.
	 */
	protected void appendErrorStatistics(StringBuilder builder) {
		builder.append(errorCount).append(" errors ");
		builder.append(warningCount).append(" warnings ");
	}
}
