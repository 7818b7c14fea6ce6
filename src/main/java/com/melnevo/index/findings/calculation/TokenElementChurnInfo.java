package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;

import java.io.Serializable;
import java.util.Objects;

/** Describes a change of a single token element. */
public class TokenElementChurnInfo implements Serializable, Comparable<TokenElementChurnInfo> {

	/**
	 * Changing this breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/** The property name for the {@link #uniformPath} field. */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	/** The property name for the {@link #changeType} field. */
	protected static final String CHANGE_TYPE_PROPERTY = "changeType";

	/** {@link UniformPath} of the element. */
	@JsonProperty
	private final String uniformPath;

	/** The change type for this detailed log entry. */
	@JsonProperty
	private final EElementHistoryChangeType changeType;

	@JsonCreator
	public TokenElementChurnInfo(@JsonProperty String uniformPath,
								 @JsonProperty EElementHistoryChangeType changeType) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
	}

	/** Returns {@link #uniformPath}. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns {@link #changeType}. */
	public EElementHistoryChangeType getChangeType() {
		return changeType;
	}

	/** Compares the history entries lexicographically by their uniform path. */
	@Override
	public int compareTo(TokenElementChurnInfo other) {
		// Orders by uniform path only, so two entries with the same path but different change
		// types compare as 0 while equals returns false; sorted sets or maps would then keep only
		// one of them.
		return this.uniformPath.compareTo(other.uniformPath);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses exact class comparison, so an instance is never equal to a
		// TokenElementChurnWithOriginInfo even with the same path and change type, which keeps
		// equals symmetric with the subclass.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TokenElementChurnInfo that = (TokenElementChurnInfo) o;
		return Objects.equals(uniformPath, that.uniformPath) && changeType == that.changeType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, changeType);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add(UNIFORM_PATH_PROPERTY, uniformPath)
				.add(CHANGE_TYPE_PROPERTY, changeType)
				.toString();
	}
}
