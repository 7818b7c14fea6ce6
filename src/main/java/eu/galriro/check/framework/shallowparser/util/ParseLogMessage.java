package eu.galriro.check.framework.shallowparser.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.logging.log4j.message.Message;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Custom log message object for Parse steps. Used to format information about the
 * individual steps and display them as well as save them.
 */
@IndexValueClass
public class ParseLogMessage implements Message {

	/** Class for presenting the parse step or action where a log is created */
	@JsonProperty
	private final String parseLogOriginStep;

	/** Message to be shown */
	@JsonProperty
	private final String message;

	/** UniformPath to understand to which file the message applies */
	@JsonProperty
	private final String uniformPath;

	/** Linenumber to which point of the file the message applies */
	@JsonProperty
	private final int lineNumber;

	/** Constructor for all required attributes */
	@JsonCreator
	public ParseLogMessage(
			@JsonProperty String parseLogOriginStep,
			@JsonProperty String message,
			@JsonProperty String uniformPath,
			@JsonProperty int lineNumber) {
		this.parseLogOriginStep = parseLogOriginStep;
		this.message = message;
		this.uniformPath = uniformPath;
		this.lineNumber = lineNumber;
	}

	@Override
	public String getFormattedMessage() {
		return message;
	}

	@Override
	public String getFormat() {
		// The message carries no format pattern; the final text is stored directly in the message
		// field.
		return "";
	}

	@Override
	public String[] getParameters() {
		// Exposes the plain message as the only parameter so consumers reading parameters see the
		// same text as the formatted message.
		return new String[] { message };
	}

	@Override
	public Throwable getThrowable() {
		// Parse log messages never carry an exception.
		return null;
	}

	/** Getter for the parseLogOriginStep  */
	public String getParseLogOriginStep() {
		return parseLogOriginStep;
	}

	/** Getter for the uniformPath */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter for the lineNumber */
	public int getLineNumber() {
		return lineNumber;
	}

}
