package com.melnevo.index.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Represents a single exception which is part of the {@link Stacktrace}. Every Stacktrace consists of 1-N {@link ExceptionRepresentation}s, where
 * 1 is the initial exception and N-1 is the {@link Stacktrace#getCauseExceptions()}.
 */
public class ExceptionRepresentation implements IStacktraceComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the exception.
	 */
	@JsonProperty
	protected String name;

	/**
	 * The message of the exception.
	 */
	@JsonProperty
	protected @Nullable String message;

	/**
	 * The name of the thread in which the exception occurred.
	 */
	@JsonProperty
	protected @Nullable String threadName;

	/**
	 * A List of all {@link StackFrame}s in the stack trace.
	 */
	@JsonProperty
	protected List<StackFrame> stackFrames;

	/**
	 * The number of {@link StackFrame}s which are the same as in the cause exception that are not explicitly mentioned in the trace. If the exception has no
	 * cause exception, this value is zero.
	 */
	@JsonProperty
	protected int skippedStackFrames;

	/**
	 * Whether the exception is a cause exception or not.
	 */
	@JsonProperty
	protected boolean isCauseException;

	/**
	 * Adds the given {@link StackFrame} to this exception.
	 */
	@Override
	public void add(StackFrame stackFrame) {
		stackFrames.add(stackFrame);
	}

	/** Constructor for de-serialization */
	private ExceptionRepresentation() {
		// Jackson fills the fields after this runs, so the empty strings and false only survive
		// for properties missing from the input; the frame list starts empty, not null.
		this("", "", null, false);
	}

	private ExceptionRepresentation(String name, String message, String threadName, boolean isCauseException) {
		this.name = name;
		this.message = message;
		this.threadName = threadName;
		stackFrames = new ArrayList<>();
		skippedStackFrames = 0;
		this.isCauseException = isCauseException;
	}

	/**
	 * Getter.
	 * 
	 * @return the name of the exception.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Setter.
	 * 
	 * @param name
	 *            of the exception.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Getter.
	 * 
	 * @return the message of the exception.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Setter.
	 * 
	 * @param message
	 *            of the exception.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Getter.
	 * 
	 * @return the list of {@link StackFrame}s in this exception.
	 */
	public List<StackFrame> getStackFrames() {
		return stackFrames;
	}

	/**
	 * Setter.
	 * 
	 * @param stackFrames
	 *            in the exception.
	 */
	public void setStackFrames(List<StackFrame> stackFrames) {
		this.stackFrames = stackFrames;
	}

	/**
	 * Getter.
	 * 
	 * @return the number of skipped {@link StackFrame}s which are not explicitly mentioned because they are already part of the cause exception.
	 */
	public int getSkippedStackFrames() {
		return skippedStackFrames;
	}

	/**
	 * Setter.
	 * 
	 * @param skippedStackFrames
	 *            which are not explicitly mentioned in this exception.
	 */
	public void setSkippedStackFrames(int skippedStackFrames) {
		this.skippedStackFrames = skippedStackFrames;
	}

	/**
	 * Getter.
	 * 
	 * @return the name of the thread in which the exception occurred. Can be null.
	 */
	public String getThreadName() {
		return threadName;
	}

	/**
	 * Setter.
	 * 
	 * @param threadName
	 *            in which the exception occurred.
	 */
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Getter.
	 * 
	 * @return whether this exception is a cause exception or the initial exception.
	 */
	public boolean isCauseException() {
		return isCauseException;
	}

	/**
	 * Setter.
	 * 
	 * @param isCauseException
	 *            whether this exception is a cause exception.
	 */
	public void setCauseException(boolean isCauseException) {
		this.isCauseException = isCauseException;
	}

	@Override
	public String getStringRepresentation(int nestingLevel) {
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();

		String exceptionTypeName = "InitialException";
		if (isCauseException) {
			exceptionTypeName = "CauseException";
		}

		// Output shape, e.g. nesting level 1 gives "\t[InitialException threadName="main"
		// name="X"]" followed by one line per frame at level 2, then "\t[/InitialException]".
		stringBuilder.append(indentation + "[" + exceptionTypeName);
		// The thread name is printed only for the initial exception; the factory for cause
		// exceptions always passes null, so a cause exception shows one only if it was set
		// afterwards.
		if (!isCauseException && threadName != null) {
			stringBuilder.append(" threadName=\"" + threadName + "\"");
		}

		stringBuilder.append(" name=\"" + name + "\"");
		// A null message is left out entirely rather than printed as message="null"; a null name
		// is still printed literally.
		if (message != null) {
			stringBuilder.append(" message=\"" + message + "\"");
		}

		stringBuilder.append("]" + StringUtils.LINE_SEPARATOR);
		for (StackFrame stackFrame : stackFrames) {
			stringBuilder.append(stackFrame.getStringRepresentation(nestingLevel + 1));
		}

		// Zero or a negative count prints no "more" line; e.g. 3 prints "[3 more]" one tab deeper
		// than the header, level with the frames.
		if (skippedStackFrames > 0) {
			stringBuilder.append(indentation + "\t[" + skippedStackFrames + " more]" + StringUtils.LINE_SEPARATOR);
		}

		stringBuilder.append(indentation + "[/" + exceptionTypeName + "]" + StringUtils.LINE_SEPARATOR);

		return stringBuilder.toString();
	}

	/**
	 * @return a new {@link ExceptionRepresentation}, which represents the initial exception.
	 */
	public static ExceptionRepresentation newInitialException(String name, String message, String threadName) {
		return new ExceptionRepresentation(name, message, threadName, false);
	}

	/**
	 * @return a new {@link ExceptionRepresentation}, which represents a cause exception.
	 */
	public static ExceptionRepresentation newCauseException(String name, String message) {
		return new ExceptionRepresentation(name, message, null, true);
	}

	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	@Override
	public int hashCode() {
		// Includes the mutable frame list, so adding a frame changes the hash; don't mutate an
		// instance while it is a key in a hash-based collection.
		return Objects.hash(name, message, threadName, stackFrames, skippedStackFrames, isCauseException);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}

		ExceptionRepresentation other = (ExceptionRepresentation) o;
		// The int and boolean are boxed here, but the comparison still holds by value.
		return Objects.equals(name, other.name) &&
				Objects.equals(message, other.message) &&
				Objects.equals(threadName, other.threadName) &&
				Objects.equals(stackFrames, other.stackFrames) &&
				Objects.equals(skippedStackFrames, other.skippedStackFrames) &&
				Objects.equals(isCauseException, other.isCauseException);
	}

	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		// Visits only this exception; the visitor decides whether to go on to the frames.
		stacktraceVisitor.visit(this);
	}
}
