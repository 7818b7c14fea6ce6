package org.solmerio.lib.commons.assessment;

import java.io.Serial;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CounterSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A distribution of traffic light colors: how often each color was assigned, e.g. to the methods of a file. */
public class Assessment implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Format for relative frequencies, e.g. "12.5%". */
	public static final NumberFormat PERCENT_FORMAT = new DecimalFormat("0.0%", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	/** The frequency of each color, indexed by the ordinal of the color. */
	@JsonProperty("mapping")
	private final int[] mapping;

	/** Creates an assessment holding each of the colors once (none for no colors). */
	public Assessment(ETrafficLightColor... colors) {
		mapping = new int[ETrafficLightColor.values().length];
		for (ETrafficLightColor color : colors) {
			add(color);
		}
	}

	/** Copy constructor. */
	public Assessment(Assessment other) {
		mapping = other.mapping.clone();
	}

	@JsonCreator
	private Assessment(@JsonProperty("mapping") int @Nullable [] mapping) {
		this.mapping = Arrays.copyOf(mapping == null ? new int[0] : mapping, ETrafficLightColor.values().length);
	}

	/** Returns the sum of all assessments in the values (other values are ignored). */
	public static Assessment aggregate(Collection<?> values) {
		Assessment result = new Assessment();
		for (Object value : values) {
			if (value instanceof Assessment assessment) {
				result.add(assessment);
			}
		}
		return result;
	}

	/** Adds the color once. */
	public void add(ETrafficLightColor color) {
		add(color, 1);
	}

	/** Adds the color the given number of times. */
	public void add(ETrafficLightColor color, int frequency) {
		mapping[color.ordinal()] += frequency;
	}

	/** Adds the frequencies of the other assessment. */
	public void add(Assessment other) {
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] += other.mapping[i];
		}
	}

	/** Subtracts the frequencies of the other assessment. */
	public void subtract(Assessment other) {
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] -= other.mapping[i];
		}
	}

	/** Returns how often the color was assigned. */
	public int getColorFrequency(ETrafficLightColor color) {
		return mapping[color.ordinal()];
	}

	/** Returns the share of the color in all assigned colors (0 for an empty assessment). */
	public double getRelativeColorFrequency(ETrafficLightColor color) {
		int size = getSize();
		if (size == 0) {
			return 0;
		}
		return (double) getColorFrequency(color) / size;
	}

	/** Returns the number of assigned colors. */
	public int getSize() {
		return Arrays.stream(mapping).sum();
	}

	/** Returns the worst assigned color, or UNKNOWN for an empty assessment. */
	public ETrafficLightColor getDominantColor() {
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > 0) {
				return color;
			}
		}
		return ETrafficLightColor.UNKNOWN;
	}

	/** Returns the most frequently assigned color (the worse one on ties), or UNKNOWN for an empty assessment. */
	public ETrafficLightColor getMostFrequentColor() {
		ETrafficLightColor result = ETrafficLightColor.UNKNOWN;
		int maxFrequency = 0;
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > maxFrequency) {
				result = color;
				maxFrequency = getColorFrequency(color);
			}
		}
		return result;
	}

	/** Returns the frequencies as counter set. */
	public CounterSet<ETrafficLightColor> toCounterSet() {
		CounterSet<ETrafficLightColor> result = new CounterSet<>();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) != 0) {
				result.inc(color, getColorFrequency(color));
			}
		}
		return result;
	}

	/** Returns the assigned colors with their shares, worst first, e.g. "Red: 25.0%, Green: 75.0%". */
	public String toFormattedColors() {
		List<String> parts = new ArrayList<>();
		NumberFormat percentFormat = (NumberFormat) PERCENT_FORMAT.clone();
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (getColorFrequency(color) > 0) {
				parts.add(color.getAssessmentDisplayName() + ": "
						+ percentFormat.format(getRelativeColorFrequency(color)));
			}
		}
		return String.join(", ", parts);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Assessment assessment && Arrays.equals(mapping, assessment.mapping);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mapping);
	}

	@Override
	public String toString() {
		return toFormattedColors();
	}
}
