package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.stacktrace.visitor.IStacktraceVisitor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This component represents an exception (the initial exception being thrown,
 * or the cause exception sourcing that one). The exception is represented as a
 * list of stackframes, using a JSON like format. Should a piece of information
 * be absent in the stacktrace, it will be set <code>null</code>.
 * 
 */
@ExportToTypeScript
public class ExceptionRepresentation implements IStacktraceComponent {

	/** Identifier for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of this exception representation. */
	@JsonProperty("name")
	protected String name;

	/** Message hold by this exception representation. */
	@JsonProperty("message")
	protected String message;

	/** Name of the thread this exception originates from. */
	@JsonProperty("threadName")
	@Nullable
	protected String threadName;

	/** List of stackframes contained in this exception representation. */
	@JsonProperty("stackFrames")
	protected List<StackFrame> stackFrames;

	/**
	 * The number of stack frames skipping below this frame.
	 */
	@JsonProperty("skippedStackFrames")
	protected int skippedStackFrames;

	/** Denotes if the associated exception is a causing exception. */
	@JsonProperty("isCauseException")
	protected boolean isCauseException;

	/* {@inheritDoc} */
	@Override
	public void add(StackFrame component) {
		// Appends to whatever list is currently set. After setStackFrames with a null or
		// unmodifiable list, this call fails.
		stackFrames.add(component);
	}

	/** Private default constructor for serialization. */
	@SuppressWarnings("unused")
	private ExceptionRepresentation() {
		// Serialization default: empty name and message, no thread name, and marked as an initial
		// exception rather than a cause.
		this("", "", null, false);
	}

	/** The principal constructor for all exception representations. */
	private ExceptionRepresentation(String name, String message,
			String threadName, boolean isCauseException) {
		this.name = name;
		this.message = message;
		this.threadName = threadName;
		// Every instance starts with its own empty mutable list, so add works right after
		// construction.
		this.stackFrames = new ArrayList<>();
		// Zero means no "[n more]" line is printed.
		this.skippedStackFrames = 0;
		this.isCauseException = isCauseException;
	}

	/** Getter for {@link #name}. */
	public String getName() {
		return name;
	}

	/** Setter for {@link #name}. */
	public void setName(String name) {
		this.name = name;
	}

	/** Getter for {@link #message}. */
	public String getMessage() {
		return message;
	}

	/** Setter for {@link #message}. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Getter for {@link #stackFrames}. */
	public List<StackFrame> getStackFrames() {
		return stackFrames;
	}

	/** Setter for {@link #stackFrames}. */
	public void setStackFrames(List<StackFrame> stackFrames) {
		this.stackFrames = stackFrames;
	}

	/** Getter for {@link #skippedStackFrames}. */
	public int getSkippedStackFrames() {
		return skippedStackFrames;
	}

	/** Setter for {@link #skippedStackFrames}. */
	public void setSkippedStackFrames(int skippedStackFrames) {
		this.skippedStackFrames = skippedStackFrames;
	}

	/** Getter for {@link #threadName}. */
	public String getThreadName() {
		return threadName;
	}

	/** Setter for {@link #threadName}. */
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/** Getter for {@link #isCauseException}. */
	public boolean isCauseException() {
		return isCauseException;
	}

	/** Setter for {@link #isCauseException}. */
	public void setCauseException(boolean isCauseException) {
		this.isCauseException = isCauseException;
	}

	/** {@inheritDoc} */
	@Override
	public String getStringRepresentation(int nestingLevel) {
		// Example at level 0 with thread "main", name "E", no message, no frames:
		// [InitialException threadName="main" name="E"] followed by [/InitialException], each
		// ending with a line separator.
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();
		String exceptionTypeName = "InitialException";
		if (isCauseException) {
			exceptionTypeName = "CauseException";
		}
		stringBuilder.append(indentation + "[" + exceptionTypeName);
		// The thread name is printed only for initial exceptions. A cause exception never shows
		// one, even if setThreadName gave it a value.
		if (!isCauseException && threadName != null) {
			// A causing exception has not threadName
			stringBuilder.append(" threadName=\"" + threadName + "\"");
		}
		stringBuilder.append(" name=\"" + name + "\"");
		// A null message is left out entirely, while a null name prints as name="null".
		if (message != null) {
			stringBuilder.append(" message=\"" + message + "\"");
		}
		stringBuilder.append("]" + StringUtils.LINE_SEPARATOR);
		// Frames are indented one level deeper than their exception header.
		for (StackFrame stackFrame : stackFrames) {
			stringBuilder.append(stackFrame
					.getStringRepresentation(nestingLevel + 1));
		}
		// Example: skippedStackFrames 3 at level 0 adds a "\t[3 more]" line before the closing
		// tag.
		if (skippedStackFrames > 0) {
			stringBuilder.append(indentation + "\t[" + skippedStackFrames
					+ " more]" + StringUtils.LINE_SEPARATOR);
		}
		stringBuilder.append(indentation + "[/" + exceptionTypeName + "]"
				+ StringUtils.LINE_SEPARATOR);
		return stringBuilder.toString();
	}

	/**
	 * Creates an initial exception representation.
	 * 
	 * @param name
	 *            Name of the exception.
	 * @param message
	 *            Message of the exception.
	 * @param threadName
	 *            Name of the thread this exceptions originates from.
	 * 
	 * @return Newly created stacktrace
	 */
	public static ExceptionRepresentation newInitialException(String name,
			String message, String threadName) {
		// The thread name may be null; the header then omits it.
		return new ExceptionRepresentation(name, message, threadName, false);
	}

	/**
	 * Creates a cause exception representation.
	 * 
	 * @param name
	 *            Name of the exception.
	 * @param message
	 *            Message of the exception.
	 * 
	 * @return Newly created stacktrace
	 */
	public static ExceptionRepresentation newCauseException(String name,
			String message) {
		// A cause exception is always created with a null thread name.
		return new ExceptionRepresentation(name, message, null, true);
	}

	/** {@inheritDoc} * */
	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	/** {@inheritDoc} * */
	@Override
	public int hashCode() {
		// Uses the same six fields as equals. A field added to one must also be added to the
		// other.
		return Objects.hash(name, message, threadName, stackFrames,
				skippedStackFrames, isCauseException);
	}

	/** {@inheritDoc} * */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance never equals a base instance with
		// the same fields.
		if (getClass() != o.getClass()) {
			return false;
		}
		ExceptionRepresentation other = (ExceptionRepresentation) o;
		return Objects.equals(name, other.name)
				&& Objects.equals(message, other.message)
				&& Objects.equals(threadName, other.threadName)
				&& Objects.equals(stackFrames, other.stackFrames)
				&& Objects.equals(skippedStackFrames, other.skippedStackFrames)
				&& Objects.equals(isCauseException, other.isCauseException);
	}

	/** {@inheritDoc} * */
	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}
}
