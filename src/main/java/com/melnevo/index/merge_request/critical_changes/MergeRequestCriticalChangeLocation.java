package com.melnevo.index.merge_request.critical_changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestChangedMethod;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * A changed file or method that set off a critical change. File locations have a null method name
 * and offsets of -1.
 */
@IndexValueClass
public final class MergeRequestCriticalChangeLocation implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final UniformPath uniformFilePath;

	/** {@code null} if this is an actual file location, rather than a method location. */
	@JsonProperty
	private final String methodName;

	/** The offset of the changed method start, or -1 if this is not a method location. */
	@JsonProperty
	private final int methodStartOffset;
	/** The offset of the changed method end, or -1 if this is not a method location. */
	@JsonProperty
	private final int methodEndOffset;

	/**
	 * Not final and -1 until setMethodLineRange runs, because offsets are known when the object is
	 * made but lines are worked out later.
	 */
	@JsonProperty
	private int methodStartLine = -1;

	@JsonProperty
	private int methodEndLine = -1;

	/** The uniform file path query where the location comes from or {@code null} if not available. */
	@JsonProperty
	private final @Nullable UniformPath originPath;

	private MergeRequestCriticalChangeLocation(@JsonProperty UniformPath uniformFilePath,
			@JsonProperty String methodName, @JsonProperty int methodStartOffset, @JsonProperty int methodEndOffset) {
		// Kept for the file-location factory without an origin; the origin path stays null.
		this(uniformFilePath, methodName, methodStartOffset, methodEndOffset, null);
	}

	@JsonCreator
	private MergeRequestCriticalChangeLocation(@JsonProperty UniformPath uniformFilePath,
			@JsonProperty String methodName, @JsonProperty int methodStartOffset, @JsonProperty int methodEndOffset,
			@JsonProperty @Nullable UniformPath originPath) {
		this.uniformFilePath = uniformFilePath;
		this.methodName = methodName;
		this.methodStartOffset = methodStartOffset;
		this.methodEndOffset = methodEndOffset;
		this.originPath = originPath;
	}

	/**
	 * Is this a critical change located on a single method level (instead of only a file level)? If this returns
	 * {@code true}, {@link #getMethodName()} will return the method name.
	 */
	@JsonGetter("isMethodLocation")
	public boolean isMethodLocation() {
		// A null method name alone marks a file location; the offsets are not checked.
		return methodName != null;
	}

	/**
	 * Gets the full location name, containing the file path or file path plus method if applicable.
	 */
	@JsonGetter("fullLocationName")
	public String getFullLocationName() {
		if (methodName != null) {
			// Example: a/B.java with method foo gives "a/B.java#foo(…)"; the ellipsis stands in
			// for the parameters.
			return uniformFilePath.toString() + "#" + methodName + "(\u2026)";
		} else {
			return uniformFilePath.toString();
		}
	}

	public UniformPath getUniformFilePath() {
		return uniformFilePath;
	}

	/** @see #originPath */
	public @Nullable UniformPath getOriginPath() {
		return originPath;
	}

	/**
	 * Returns the method name, or {@code null} if this is a file location rather than a method location.
	 */
	public String getMethodName() {
		return methodName;
	}

	/** Creates a critical change location for an entire changed file (not a specific method). */
	public static MergeRequestCriticalChangeLocation forChangedFile(UniformPath uniformFilePath) {
		// -1 offsets mark a location that is not a method.
		return new MergeRequestCriticalChangeLocation(uniformFilePath, null, -1, -1);
	}

	/** Creates a critical change location for an entire changed file (not a specific method). */
	public static MergeRequestCriticalChangeLocation forChangedFile(UniformPath uniformFilePath,
			@Nullable UniformPath originPath) {
		return new MergeRequestCriticalChangeLocation(uniformFilePath, null, -1, -1, originPath);
	}

	/** Creates a critical change location for a specific changed method. */
	public static MergeRequestCriticalChangeLocation forChangedMethod(MergeRequestChangedMethod changedMethod,
			@Nullable UniformPath originPath) {
		return forChangedMethod(changedMethod.location().getUniformPath(), changedMethod.methodName(),
				changedMethod.location().getRegion().getStart(), changedMethod.location().getRegion().getEnd(),
				originPath);
	}

	/** Creates a critical change location for a specific changed method. */
	public static MergeRequestCriticalChangeLocation forChangedMethod(UniformPath uniformFilePath, String methodName,
			int methodStartOffset, int methodEndOffset, @Nullable UniformPath originPath) {
		return new MergeRequestCriticalChangeLocation(uniformFilePath, methodName, methodStartOffset, methodEndOffset,
				originPath);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MergeRequestCriticalChangeLocation that) {
			// The line fields are left out on purpose of equality and hashing, as they are derived
			// from the offsets and set later.
			return methodStartOffset == that.methodStartOffset && methodEndOffset == that.methodEndOffset
					&& Objects.equals(uniformFilePath, that.uniformFilePath) && Objects.equals(methodName,
					that.methodName) && Objects.equals(originPath, that.originPath);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformFilePath, methodName, methodStartOffset, methodEndOffset, originPath);
	}

	@Override
	public String toString() {
		return getFullLocationName();
	}

	public int getMethodStartOffset() {
		return methodStartOffset;
	}

	public int getMethodEndOffset() {
		return methodEndOffset;
	}

	public void setMethodLineRange(LineOffsetConverter lineOffsetConverter) {
		// For file locations the offsets are -1, and what that line lookup returns depends on the
		// converter.
		this.methodStartLine = lineOffsetConverter.getLine(methodStartOffset);
		this.methodEndLine = lineOffsetConverter.getLine(methodEndOffset);
	}

	public int getMethodStartLine() {
		return methodStartLine;
	}

	public int getMethodEndLine() {
		return methodEndLine;
	}
}
