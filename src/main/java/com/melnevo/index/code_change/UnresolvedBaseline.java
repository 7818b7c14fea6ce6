package com.melnevo.index.code_change;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;

import jakarta.ws.rs.BadRequestException;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a baseline provided by the client in an analysis request, which may or may not need further handling
 * by the server to be resolved to an actual timestamp that can be used by a timeline based algorithm. A baseline
 * can be denoted either directly with its timestamp or by naming an existing baseline in the project. Alternatively,
 * if no baseline is requested, an special instance is returned. It is passed back to the client, but also used as a
 * flag for the following algorithms to not use a baseline at all and can be used via the
 * {@link #TIMESTAMP_NO_BASELINE} constant.
 */
public final class UnresolvedBaseline implements Serializable {

	/** Pattern for identifying a string as a timestamp instead of a human readable name of a baseline. */
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^-?\\d+$");

	/**
	 * Constant representing no baseline. If a request includes this constant, the tool must not use a baseline.
	 */
	public static final long TIMESTAMP_NO_BASELINE = -1L;

	private static final long serialVersionUID = 1L;

	/**
	 * Either a timestamp for a baseline or {@link #TIMESTAMP_NO_BASELINE}. Only relevant if the baseline is get by
	 * timestamp.
	 */
	private final long timestamp;

	/**
	 * The name of a baseline or null. Only relevant if the baseline is identified by name / ID.
	 */
	private final String baselineName;

	private UnresolvedBaseline(long timestamp) {
		this.timestamp = timestamp;
		this.baselineName = null;
	}

	private UnresolvedBaseline(String baselineName) {
		// A named baseline carries no timestamp of its own; resolve looks up the name instead.
		this.timestamp = TIMESTAMP_NO_BASELINE;
		this.baselineName = baselineName;
	}

	private boolean isNamedBaseline() {
		return baselineName != null;
	}

	@Override
	public String toString() {
		if (isNamedBaseline()) {
			return baselineName;
		}
		return Long.toString(timestamp);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		UnresolvedBaseline that = (UnresolvedBaseline) o;
		// Two instances are equal only if both the timestamp and the name match, so a name and its
		// resolved timestamp stay distinct.
		return timestamp == that.timestamp && Objects.equals(baselineName, that.baselineName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, baselineName);
	}

	/**
	 * Takes this unresolved baseline and resolves it to an actual long timestamp. If no baseline is set, a
	 * {@link #TIMESTAMP_NO_BASELINE} is returned, if a human readable name of a baseline is set, the name is looked
	 * up in {@link BaselineIndex}.
	 */
	public long resolve(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Unnamed baselines, including TIMESTAMP_NO_BASELINE, are returned without opening the
		// baseline index.
		if (!isNamedBaseline()) {
			return timestamp;
		}
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		BaselineInfo baseline = baselineIndex.getBaseline(baselineName);
		if (baseline == null) {
			// An unknown name is reported to the client as a bad request rather than resolved to
			// no baseline.
			throw new BadRequestException("No such baseline: " + baselineName);
		}

		return baseline.getTimestamp();
	}

	/**
	 * Parses a user given string to a {@link UnresolvedBaseline}.
	 * <ul>
	 * <li>If no or an empty string is given, {@link #TIMESTAMP_NO_BASELINE} is returned.</li>
	 * <li>If a negative number is given, {@link #TIMESTAMP_NO_BASELINE} gets returned.</li>
	 * <li>If a non-negative number is given, the given number is returned as a timestamp.</li>
	 * <li>Otherwise we assume that a baseline name is supplied and return the name of the baseline.</li>
	 * </ul>
	 */
	public static UnresolvedBaseline parse(String baselineString) {
		// Both null and "" mean no baseline.
		if (StringUtils.isEmpty(baselineString)) {
			return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
		}

		// The pattern accepts an optional leading minus followed only by digits, so "123" and "-5"
		// are timestamps while "v1" or "1.0" are treated as names.
		if (TIMESTAMP_PATTERN.matcher(baselineString).matches()) {
			// Any negative number, for example "-42", is normalized to TIMESTAMP_NO_BASELINE, not
			// just "-1".
			if (baselineString.startsWith("-")) {
				// Passing TIMESTAMP_NO_BASELINE is allowed but we'll normalize it to just returning
				// TIMESTAMP_NO_BASELINE instead of requiring a lookup in the existing baselines.
				return new UnresolvedBaseline(TIMESTAMP_NO_BASELINE);
			}

			// A digit string too long for a long makes parseLong throw NumberFormatException.
			return new UnresolvedBaseline(Long.parseLong(baselineString));
		} else {
			return new UnresolvedBaseline(baselineString);
		}

	}
}
