package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/**
 * A pair of integer thresholds of a metric: values above the first (yellow) one are noteworthy, values above the
 * second (red) one are critical. Written as "yellow, red". The thresholds can be scaled in place (see
 * {@link #multiply(int)}), e.g. for languages with longer code.
 */
public class NumericThresholds implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The yellow threshold. */
	private int yellowThreshold;

	/** The red threshold. */
	private int redThreshold;

	/** Constructor. */
	public NumericThresholds(int yellowThreshold, int redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/**
	 * Parses "yellow, red".
	 *
	 * @throws ProjectConfigurationException if the value is malformed
	 */
	public static NumericThresholds parse(String value) throws ProjectConfigurationException {
		String[] parts = value.split(",");
		if (parts.length != 2) {
			throw new ProjectConfigurationException("Expected two thresholds separated by a comma, got: " + value);
		}
		try {
			return new NumericThresholds(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid thresholds (expected two integers): " + value, e);
		}
	}

	/** Returns the yellow threshold. */
	public int getYellowThreshold() {
		return yellowThreshold;
	}

	/** Returns the red threshold. */
	public int getRedThreshold() {
		return redThreshold;
	}

	/** Multiplies both thresholds by the given factor (in place). */
	public void multiply(int factor) {
		yellowThreshold *= factor;
		redThreshold *= factor;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NumericThresholds that && yellowThreshold == that.yellowThreshold
				&& redThreshold == that.redThreshold;
	}

	@Override
	public int hashCode() {
		return Objects.hash(yellowThreshold, redThreshold);
	}

	/** Returns "yellow, red", the format {@link #parse(String)} reads. */
	@Override
	public String toString() {
		return yellowThreshold + ", " + redThreshold;
	}
}
