package com.melnevo.index.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the whole stacktrace, similar to the output, when printing an {@link Exception}. Therefore it comprises
 * all exceptions inside this stacktrace.
 */
public class Stacktrace implements IStacktraceComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * The initial exception of this stacktrace.
	 */
	@JsonProperty
	private ExceptionRepresentation initialException = null;

	/**
	 * All exceptions that are part of this stacktrace and caused the initial exception.
	 * <p>
	 * Note that the stack traces overlap for each exception and each stack frame of each exception contains all of its
	 * own stack frames.
	 */
	@JsonProperty
	private List<ExceptionRepresentation> causeExceptions = new ArrayList<>();

	/**
	 * Add an {@link ExceptionRepresentation} to the {@link Stacktrace}. At first the initial exception may be added,
	 * after this the cause exception in the order of causing an exception after the other (exception n caused by n-1
	 * which caused n-2, so cause exception #1 should cause cause exception #2, cause exception #2 should cause ... is
	 * thus added as initial exception first and then as the first to n-1st cause exception).
	 */
	@Override
	public void add(ExceptionRepresentation exceptionRepresentation) {
		// The flag, not the order of calls, decides where an exception goes: a cause exception
		// added before the initial one is still appended to the cause list.
		if (!exceptionRepresentation.isCauseException) {
			if (initialException == null) {
				initialException = exceptionRepresentation;
			} else {
				// A second initial exception is rejected rather than replacing the first, so each
				// stacktrace keeps exactly one root.
				throw new IllegalStateException(
						"Could not add initial exception, this stacktrace already has one.");
			}
		} else {
			// Cause exceptions are kept in the order added, which getLastException and the printed
			// form rely on; duplicates are not checked.
			causeExceptions.add(exceptionRepresentation);
		}
	}

	/**
	 * @return the exception representation which might have caused the other exception. When there are no cause
	 *         exceptions this will return the {@link #initialException}
	 */
	public ExceptionRepresentation getLastException() {
		// Returns null if nothing has been added yet.
		if (causeExceptions.isEmpty()) {
			return this.initialException;
		} else {
			return CollectionUtils.getLast(causeExceptions);
		}
	}

	@Override
	public String getStringRepresentation(int nestingLevel) {
		String indentation = StringUtils.fillString(nestingLevel, '\t');

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(indentation + "[Stacktrace]" + StringUtils.LINE_SEPARATOR);
		// Throws NullPointerException if no initial exception has been added or set.
		stringBuilder.append(initialException.getStringRepresentation(nestingLevel + 1));

		for (ExceptionRepresentation causeException : causeExceptions) {
			stringBuilder.append(causeException.getStringRepresentation(nestingLevel + 1));
		}
		// Unlike the nested components, this closing tag ends with no line separator.
		stringBuilder.append(indentation + "[/Stacktrace]");

		return stringBuilder.toString();
	}

	/**
	 * Getter.
	 * 
	 * @return the {@link ExceptionRepresentation} which is the initial exception of this stacktrace.
	 */
	public ExceptionRepresentation getInitialException() {
		return initialException;
	}

	/**
	 * Setter.
	 * 
	 * @param initialException
	 *            of this stacktrace.
	 */
	public void setInitialException(ExceptionRepresentation initialException) {
		this.initialException = initialException;
	}

	/**
	 * Getter.
	 * 
	 * @return a list of cause exceptions (the cause of {@link #initialException}).
	 */
	public List<ExceptionRepresentation> getCauseExceptions() {
		return causeExceptions;
	}

	/**
	 * Setter.
	 * 
	 * @param causeExceptions
	 *            the list of causing exceptions (for the {@link #initialException}.
	 */
	public void setCauseExceptions(List<ExceptionRepresentation> causeExceptions) {
		this.causeExceptions = causeExceptions;
	}

	@Override
	public int hashCode() {
		return Objects.hash(initialException, causeExceptions);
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

		Stacktrace other = (Stacktrace) o;
		return Objects.equals(initialException, other.initialException) &&
				Objects.equals(causeExceptions, other.causeExceptions);
	}

	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}

}
