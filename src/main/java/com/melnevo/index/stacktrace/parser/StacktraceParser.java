/*
 * Parses stacktrace text in one pass over its lines. The pass shares two pieces of state: the
 * exception that frames and continuation lines are added to, and a builder for that exception's
 * message, which is written only when the next cause starts or the text ends. Each line is tried
 * in a fixed order: frame, skipped-frames count, cause, initial exception, message continuation.
 * Any other line ends parsing with an exception, and so does text without an exception line.
 */
package com.melnevo.index.stacktrace.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.stacktrace.component.Location;

import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.StackFrame;
import com.melnevo.index.stacktrace.component.Stacktrace;

/**
 * Parses the text of a (Java style) stacktrace: an exception line (optionally prefixed by
 * {@code Exception in thread "..."}), its {@code at ...} frames and {@code ... n more} line, followed by the same for
 * each {@code Caused by: ...} exception. Lines that continue a multi-line message are added to the message.
 */
public class StacktraceParser {

	/** Thrown if a text is no stacktrace. */
	public static class StacktraceParserException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public StacktraceParserException(String message) {
			super(message);
		}
	}

	/**
	 * The optional thread prefix is captured, and the name must contain Exception, Error,
	 * Throwable or Failure, so a plain first line such as a log message is rejected.
	 */
	private static final Pattern INITIAL_EXCEPTION = Pattern
			.compile("(?:Exception in thread \"(?<thread>[^\"]*)\"\\s+)?(?<name>[\\w$.]+(?:Exception|Error|Throwable|Failure)[\\w$]*)(?::\\s*(?<message>.*))?");

	/**
	 * Unlike the initial line, a cause accepts any dotted name.
	 */
	private static final Pattern CAUSE_EXCEPTION = Pattern
			.compile("Caused by:\\s*(?<name>[\\w$.]+)(?::\\s*(?<message>.*))?");

	/**
	 * The optional group skips a module prefix; the greedy class group splits at the last dot
	 * before the parenthesis, e.g. "at a.b.Foo.bar(Foo.java:10)" gives class a.b.Foo and method
	 * bar.
	 */
	private static final Pattern FRAME = Pattern
			.compile("at\\s+(?:[\\w$./@-]+/)?(?<class>[\\w$.<>]+)\\.(?<method>[\\w$<>-]+)\\((?<location>[^)]*)\\)");

	private static final Pattern MORE = Pattern.compile("\\.\\.\\.\\s*(?<count>\\d+)\\s+more");

	private static final Pattern FILE_AND_LINE = Pattern.compile("(?<file>[^:]+\\.\\w+)(?::(?<line>\\d+))?");

	private StacktraceParser() {
		// utility class
	}

	/** Parses the given text. */
	public static Stacktrace parse(String text) throws StacktraceParserException {
		Stacktrace stacktrace = new Stacktrace();
		ExceptionRepresentation current = null;
		StringBuilder message = null;
		// Lines are trimmed, so the indentation of "at" lines does not matter.
		for (String rawLine : text.split("\\R")) {
			String line = rawLine.trim();
			if (line.isEmpty()) {
				continue;
			}
			Matcher matcher;
			// A frame needs a current exception; before the first exception the line falls through
			// to the later checks.
			if ((matcher = FRAME.matcher(line)).matches() && current != null) {
				current.add(createFrame(matcher.group("class"), matcher.group("method"), matcher.group("location")));
			} else if ((matcher = MORE.matcher(line)).matches() && current != null) {
				current.setSkippedStackFrames(Integer.parseInt(matcher.group("count")));
			} else if ((matcher = CAUSE_EXCEPTION.matcher(line)).matches() && current != null) {
				// The pending message belongs to the previous exception, so it is stored before
				// current is replaced.
				finishMessage(current, message);
				message = new StringBuilder(nullToEmpty(matcher.group("message")));
				current = ExceptionRepresentation.newCauseException(matcher.group("name"), null);
				stacktrace.add(current);
			} else if (current == null && (matcher = INITIAL_EXCEPTION.matcher(line)).matches()) {
				message = new StringBuilder(nullToEmpty(matcher.group("message")));
				current = ExceptionRepresentation.newInitialException(matcher.group("name"), null,
						matcher.group("thread"));
				stacktrace.add(current);
			} else if (current != null && current.getStackFrames().isEmpty() && message != null) {
				message.append('\n').append(line);
			} else {
				throw new StacktraceParserException("Unexpected line in stacktrace: " + line);
			}
		}
		if (current == null) {
			throw new StacktraceParserException("The text contains no exception.");
		}
		// The last exception's message is only stored here, since no later cause line stores it.
		finishMessage(current, message);
		return stacktrace;
	}

	private static StackFrame createFrame(String className, String methodName, String location) {
		Matcher matcher = FILE_AND_LINE.matcher(location.trim());
		if (!matcher.matches()) {
			return StackFrame.withoutLocation(className, methodName);
		}
		int line = -1;
		if (matcher.group("line") != null) {
			line = Integer.parseInt(matcher.group("line"));
		}
		return StackFrame.withLocation(className, methodName, new Location(matcher.group("file"), line));
	}

	private static void finishMessage(ExceptionRepresentation exception, @Nullable StringBuilder message) {
		// An empty message is not set, so an exception line without a message keeps the
		// exception's own value.
		if (message != null && !message.isEmpty()) {
			exception.setMessage(message.toString());
		}
	}

	private static String nullToEmpty(@Nullable String value) {
		if (value == null) {
			return "";
		}
		return value;
	}
}
