package org.solmerio.engine.index.shared.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.stacktrace.visitor.IStacktraceVisitor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A StackFrame object represents a line in a stacktrace. In the following
 * example, the StackFrames belonging to the InitialException would be:
 * <nl>
 * <li>org.joo.bee.math.Numbers.parse(Unknown Source)</li>
 * <li>org.joo.bee.svg.planck.Planck.go(baz.c:145)</li>
 * <li>org.joo.generic.sdk.demo.Dummy.main(Dummy.java:8)</li>
 * </nl>
 * 
 * <pre>
 * org.solmerio.engine.index.shared.stacktrace.demo.InitialException: Captain's log: Galaxy/block &quot;classifier&quot; running wild
 * 	at org.joo.bee.math.Numbers.parse(Unknown Source)
 * 	at org.joo.bee.svg.planck.Planck.go(baz.c:145)
 * 	at org.joo.generic.sdk.demo.Dummy.main(Dummy.java:8)
 * Caused by: java.lang.RuntimeException: Something is wrong around here
 * 	at org.solmerio.engine.index.demo.config.program.Program.run(Program.java:937)
 * 	at org.solmerio.engine.index.demo.Runtime.run(Runtime.java:50)
 * </pre>
 * 
 * 
 */
@ExportToTypeScript
public class StackFrame implements IStacktraceComponent {

	/** Identifier for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the class. */
	@JsonProperty("className")
	private String className;

	/** Name of the method. */
	@JsonProperty("methodName")
	private String methodName;

	/** Location of this StackFrame. */
	@JsonProperty("location")
	@Nullable
	private Location location;

	/**
	 * Path of the file acting as the source for the class containing this
	 * StackFrame, specified in a <u>uniform</u> manner.
	 */
	@JsonProperty("uniformPath")
	@Nullable
	private String uniformPath;

	/** Getter for {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Setter for {@link #uniformPath}. */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/**
	 * Creates a StackFrame holding no information. Its for serialization
	 * purposed and private to this class only..
	 */
	@SuppressWarnings("unused")
	private StackFrame() {
		// Serialization default: empty names, no location and no uniform path, so the frame prints
		// as "<Unknown Source>".
		this.className = "";
		this.methodName = "";
		this.location = null;
		this.uniformPath = null;
	}

	/** Creates a StackFrame with the given parameters. */
	private StackFrame(String className, String methodName, Location location, String uniformPath) {
		this.className = className;
		this.methodName = methodName;
		this.location = location;
		this.uniformPath = uniformPath;
	}

	/** Getter for {@link #className}. */
	public String getClassName() {
		return className;
	}

	/** Setter for {@link #className}. */
	public void setClassName(String className) {
		this.className = className;
	}

	/** Getter for {@link #methodName}. */
	public String getMethodName() {
		return methodName;
	}

	/** Setter for {@link #methodName}. */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/** Getter for {@link #location}. */
	public Location getLocation() {
		return location;
	}

	/** Setter for {@link #location}. */
	public void setLocation(Location location) {
		this.location = location;
	}

	/** {@inheritDoc} */
	@Override
	public String getStringRepresentation(int nestingLevel) {
		// Example at level 1, className "A", methodName "m", no location: \t[StackFrame
		// className="A" methodName="m" <Unknown Source> /] plus a line separator.
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(indentation + "[StackFrame className=\""
				+ className + "\" methodName=\"" + methodName + "\"");

		if (location != null) {
			// The location's own string form is appended directly, with no separator added here.
			stringBuilder.append(location);
		} else {
			stringBuilder.append(" <Unknown Source>");
		}

		// The uniform path is printed only when a location is also present. A frame without a
		// location never shows its path, even if one was set.
		if (uniformPath != null && location != null) {
			stringBuilder.append(" uniformPath=\"" + uniformPath + "\"");
		}

		stringBuilder.append(" /]" + StringUtils.LINE_SEPARATOR);
		return stringBuilder.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Includes uniformPath, so frames that differ only in their path are unequal. Must match
		// the fields used in equals.
		return Objects.hash(className, methodName, location, uniformPath);
	}

	/** {@inheritDoc} */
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
		return Objects.equals(className, other.className)
				&& Objects.equals(methodName, other.methodName)
				&& Objects.equals(location, other.location) 
				&& Objects.equals(uniformPath, other.uniformPath);
	}

	/** Creates a StackFrame featuring location information. */
	public static StackFrame withLocation(String className, String methodName,
			Location location) {
		// Both factories leave uniformPath null. It can only be set afterwards through
		// setUniformPath.
		return new StackFrame(className, methodName, location, null);
	}

	/**
	 * Creates a StackFrame omitting location information and is therefore from
	 * unknown source; Normally constants like NativeMethod or Synchronized.
	 */
	public static StackFrame withoutLocation(String className, String methodName) {
		return new StackFrame(className, methodName, null, null);
	}

	/** {@inheritDoc} * */
	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}

}
