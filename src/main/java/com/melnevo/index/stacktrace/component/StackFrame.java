package com.melnevo.index.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;
import org.solmerio.engine.index.shared.stacktrace.component.Location;

import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Represents a single {@link StackFrame} of the {@link ExceptionRepresentation}.
 */
public class StackFrame implements IStacktraceComponent {
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the class containing the method.
	 */
	@JsonProperty
	private String className;

	/**
	 * The name of the method which is part of the stack trace.
	 */
	@JsonProperty
	private String methodName;

	/**
	 * Might be {@code null}.
	 */
	@JsonProperty
	private @Nullable Location location;

	/**
	 * The uniform path to the file this stack frame belongs to. Might be unknown, although {@link #location} is present.
	 */
	@JsonProperty
	private @Nullable String uniformPath;

	public String getUniformPath() {
		return uniformPath;
	}

	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Constructor for de-serialization. */
	private StackFrame() {
		// Placeholder values for Jackson; the mapper overwrites them from the input.
		className = "";
		methodName = "";
		location = null;
		uniformPath = null;
	}

	private StackFrame(String className, String methodName, @Nullable Location location, @Nullable String uniformPath) {
		this.className = className;
		this.methodName = methodName;
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/**
	 * Getter.
	 * 
	 * @return the name of the class.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Setter.
	 * 
	 * @param className
	 *            the name of the class.
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * Getter.
	 * 
	 * @return the name of the method.
	 */
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Setter.
	 * 
	 * @param methodName
	 *            the name of the method.
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * @return the {@link Location}
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Setter.
	 * 
	 * @param location
	 *            of the stack frame in the source file.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public String getStringRepresentation(int nestingLevel) {
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(
				indentation + "[StackFrame className=\"" + className + "\" methodName=\"" + methodName + "\"");

		// The location is appended with no separator, so its own string form must supply any
		// leading space; without one, " <Unknown Source>" marks the gap.
		if (location != null) {
			stringBuilder.append(location);
		} else {
			stringBuilder.append(" <Unknown Source>");
		}

		// The uniform path is printed only together with a location, so a frame with a path but no
		// location renders the same as one with neither, although equals and hashCode still tell
		// them apart.
		if (uniformPath != null && location != null) {
			stringBuilder.append(" uniformPath=\"" + uniformPath + "\"");
		}
		stringBuilder.append(" /]" + StringUtils.LINE_SEPARATOR);

		return stringBuilder.toString();
	}

	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	@Override
	public int hashCode() {
		// Every factory starts uniformPath as null; setting it later changes the hash, so don't
		// change it while the frame sits in a hash-based set or map.
		return Objects.hash(className, methodName, location, uniformPath);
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

		StackFrame other = (StackFrame) o;
		return Objects.equals(className, other.className) &&
				Objects.equals(methodName, other.methodName) &&
				Objects.equals(location, other.location) &&
				Objects.equals(uniformPath, other.uniformPath);
	}

	/**
	 * Creates a stack frame with the given location and no uniform path.
	 */
	public static StackFrame withLocation(String className, String methodName, Location location) {
		// Neither factory checks for null; a null location here yields the same frame as
		// withoutLocation.
		return new StackFrame(className, methodName, location, null);
	}

	/**
	 * Creates a stack frame without location and uniform path.
	 */
	public static StackFrame withoutLocation(String className, String methodName) {
		return new StackFrame(className, methodName, null, null);
	}

	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}
}
