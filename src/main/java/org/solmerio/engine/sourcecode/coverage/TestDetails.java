package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The details of a test known to the project (e.g. from a test list upload): its name (as test path), the path of
 * its source file, a fingerprint of its content and when it last changed.
 */
public class TestDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the test, with "/" separating its hierarchy. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The path of the source file of the test, if known. */
	@JsonProperty("sourcePath")
	private final @Nullable String sourcePath;

	/** A fingerprint of the content of the test, which changes when the test changes. */
	@JsonProperty("content")
	private final @Nullable String content;

	/** The timestamp of the commit in which the test last changed, or -1. */
	@JsonProperty("lastChangedTimestamp")
	private long lastChangedTimestamp = -1;

	/** Constructor. */
	@JsonCreator
	public TestDetails(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("sourcePath") @Nullable String sourcePath, @JsonProperty("content") @Nullable String content) {
		this.uniformPath = uniformPath;
		this.sourcePath = sourcePath;
		this.content = content;
	}

	/** Returns the name of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the path of the source file of the test, if known. */
	public @Nullable String getSourcePath() {
		return sourcePath;
	}

	/** Returns the fingerprint of the content of the test. */
	public @Nullable String getContent() {
		return content;
	}

	/** Returns the timestamp of the commit in which the test last changed, or -1. */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}

	/** Sets the timestamp of the commit in which the test last changed. */
	public void setLastChangedTimestamp(long lastChangedTimestamp) {
		this.lastChangedTimestamp = lastChangedTimestamp;
	}

	/** Returns the test execution path of the test. */
	public UniformPath toUniformPath() {
		return TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(uniformPath);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		TestDetails details = (TestDetails) other;
		return lastChangedTimestamp == details.lastChangedTimestamp && uniformPath.equals(details.uniformPath)
				&& Objects.equals(sourcePath, details.sourcePath) && Objects.equals(content, details.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, sourcePath, content, lastChangedTimestamp);
	}

	@Override
	public String toString() {
		return uniformPath;
	}
}
