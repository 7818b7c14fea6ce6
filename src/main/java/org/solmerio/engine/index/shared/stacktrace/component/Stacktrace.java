package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.stacktrace.visitor.IStacktraceVisitor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This comprises all stacktrace information of that was found in a structure
 * tree snippet. It is used as a data structure representing all available
 * exceptions of the actual stacktrace as well as their relation to each other -
 * not only the initial and all cause exceptions but also their individual
 * stacktrace information with line-level granularity.
 * 
 */
@ExportToTypeScript
public class Stacktrace implements IStacktraceComponent {

	/** Identifier for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@link ExceptionRepresentation} of the initially thrown exception. */
	@JsonProperty("initialException")
	private ExceptionRepresentation initialException;

	/** Separately managed list of all cause exceptions. */
	@JsonProperty("causeExceptions")
	private List<ExceptionRepresentation> causeExceptions;

	/** {@inheritDoc} */
	@Override
	public void add(ExceptionRepresentation component) {
		// A non-cause exception goes into the single initial slot. Cause exceptions are appended
		// in the order they are added.
		if (!component.isCauseException) {
			// A second initial exception is rejected, never silently replacing the first.
			// setInitialException bypasses this check.
			if (initialException != null) {
				// In principle, this is not an invalid state. Traversing a
				// structure tree could lead to finding two initial exceptions
				// because further nesting of structures is possible.
				throw new IllegalStateException(
						"Could not add initial exception, this stacktrace already has one.");
			}
			initialException = component;
		} else {
			causeExceptions.add(component);
		}
	}

	/** Creates an empty stacktrace. */
	public Stacktrace() {
		initialException = null;
		causeExceptions = new ArrayList<>();
	}

	/** Getter for last recognized exception. */
	public ExceptionRepresentation getLastException() {
		// With no causes this returns the initial exception, which is null for a freshly created,
		// empty stacktrace.
		if (causeExceptions.isEmpty()) {
			return initialException;
		}
		return CollectionUtils.getLast(causeExceptions);
	}

	/** {@inheritDoc} */
	@Override
	public String getStringRepresentation(int nestingLevel) {
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(
				indentation + "[Stacktrace]" + StringUtils.LINE_SEPARATOR);
		// Requires an initial exception. An empty Stacktrace throws a NullPointerException here,
		// and so does toString.
		stringBuilder.append(
				initialException.getStringRepresentation(nestingLevel + 1));
		for (ExceptionRepresentation causeException : causeExceptions) {
			stringBuilder.append(
					causeException.getStringRepresentation(nestingLevel + 1));
		}
		// Unlike the nested components, the closing tag gets no trailing line separator.
		stringBuilder.append(indentation + "[/Stacktrace]");
		return stringBuilder.toString();
	}

	/** Getter for {@link #initialException}. */
	public ExceptionRepresentation getInitialException() {
		return initialException;
	}

	/** Setter for {@link #initialException}. */
	public void setInitialException(ExceptionRepresentation initialException) {
		this.initialException = initialException;
	}

	/** Getter for {@link #causeExceptions}. */
	public List<ExceptionRepresentation> getCauseExceptions() {
		return causeExceptions;
	}

	/** Setter for {@link #causeExceptions}. */
	public void setCauseExceptions(
			List<ExceptionRepresentation> causeExceptions) {
		this.causeExceptions = causeExceptions;
	}

	/** {@inheritDoc} * */
	@Override
	public int hashCode() {
		// Uses the same two fields as equals. Both must change together to stay consistent.
		return Objects.hash(initialException, causeExceptions);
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
		if (getClass() != o.getClass()) {
			return false;
		}
		Stacktrace other = (Stacktrace) o;
		return Objects.equals(initialException, other.initialException)
				&& Objects.equals(causeExceptions, other.causeExceptions);
	}

	/** {@inheritDoc} * */
	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	/** {@inheritDoc} * */
	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}
}
