/*
 * Immutable pair of an analysis state and the time it was taken, serialized both by Java and as
 * JSON under the field names "timestamp" and "state".
 */
package org.solmerio.engine.index.run.progress;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * An analysis state together with its timestamp.
 */
@ExportToTypeScript
public class AnalysisState implements Serializable {

	/** Unique version number of serialized form */
	private static final long serialVersionUID = 1;

	/** Timestamp of the state. */
	@JsonProperty("timestamp")
	private final Long timestamp;

	/** The analysis state. */
	@JsonProperty("state")
	private final EAnalysisState state;

	/**
	 * The timestamp is a boxed Long and may be null.
	 */
	public AnalysisState(Long timestamp, EAnalysisState state) {
		this.timestamp = timestamp;
		this.state = state;
	}

	public EAnalysisState getState() {
		return state;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		// For example, state ROLLBACK_ANALYSIS with timestamp 1000 gives "ROLLBACK_ANALYSIS 1000".
		return state.name() + " " + getTimestamp();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		AnalysisState that = (AnalysisState) o;
		// Objects.equals handles a null timestamp, and the enum states compare by identity.
		return Objects.equals(timestamp, that.timestamp) && state == that.state;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, state);
	}

}
