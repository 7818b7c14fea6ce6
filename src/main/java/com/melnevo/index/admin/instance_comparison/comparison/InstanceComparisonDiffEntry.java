package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents an entry which was modified between two compared instances.
 */
@ExportToJavaScript
public class InstanceComparisonDiffEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";
	private static final String LOCAL_VALUE_PROPERTY = "localValue";
	private static final String REMOTE_VALUE_PROPERTY = "remoteValue";

	@JsonProperty(NAME_PROPERTY)
	private final String name;

	@JsonProperty(LOCAL_VALUE_PROPERTY)
	private final String localValue;

	@JsonProperty(REMOTE_VALUE_PROPERTY)
	private final String remoteValue;

	/** Creates an {@link InstanceComparisonDiffEntry}. Used for JSON serialization / deserialization. */
	public InstanceComparisonDiffEntry(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(LOCAL_VALUE_PROPERTY) String localValue, @JsonProperty(REMOTE_VALUE_PROPERTY) String remoteValue) {
		// Values are stored exactly as given, so highlighting markers already present in
		// deserialized JSON are kept and not escaped a second time.
		this.name = name;
		this.localValue = localValue;
		this.remoteValue = remoteValue;
	}

	/**
	 * Creates an {@link InstanceComparisonDiffEntry}.
	 * 
	 * @param name
	 *        name of the entry.
	 * @param localValue
	 *        value of the entry as it is present in the local instance.
	 * @param remoteValue
	 *        value of the entry as it is present in the remote instance.
	 * @param diffDescription
	 *        {@link DiffDescription} containing the regions to be highlighted as different in {@code localValue} and
	 *        {@code remoteValue}.
	 */
	public InstanceComparisonDiffEntry(String name, String localValue, String remoteValue,
			DiffDescription diffDescription) {
		this.name = name;
		// Left change regions mark the local text and right change regions the remote text, so
		// swapping the two would put the markers in the wrong places.
		this.localValue = highlightChangeRegions(localValue, diffDescription.getLeftChangeRegions());
		this.remoteValue = highlightChangeRegions(remoteValue, diffDescription.getRightChangeRegions());
	}

	/**
	 * For a given text and a list of change regions, returns a new text surrounding text inside of the change regions
	 * with [ ].
	 */
	private static String highlightChangeRegions(String text, List<Integer> regions) {
		// With no regions the text is only escaped, so literal brackets in the value cannot be
		// read as highlight markers.
		if (regions.isEmpty()) {
			return escapeBrackets(text);
		}

		// Regions are start/end offset pairs, for example [2, 5, 8, 10]. An odd count would leave
		// one region with no end.
		Preconditions.checkArgument(regions.size() % 2 == 0, // Change regions must always come in pairs, otherwise incorrect
				"Invalid change regions given (must be even): %s", regions);

		StringBuilder newValue = new StringBuilder();
		// Text before the first region start is copied as is, apart from escaping.
		newValue.append(escapeBrackets(text.substring(0, regions.get(0))));
		for (int i = 0; i < regions.size() - 1; i += 2) {
			int region = regions.get(i);
			int nextRegion = regions.get(i + 1);
			// From the second pair on, the gap between the previous end and this start is copied.
			// For [2, 5, 8, 10] this gap is text.substring(5, 8).
			if (i > 0) {
				int previousRegion = regions.get(i - 1);
				newValue.append(escapeBrackets(text.substring(previousRegion, region)));
			}
			newValue.append("[");
			newValue.append(escapeBrackets(text.substring(region, nextRegion)));
			newValue.append("]");
		}
		// The last offset is the end of the final region, so the tail after it is copied. For [2,
		// 5, 8, 10] this is text.substring(10).
		newValue.append(escapeBrackets(text.substring(Iterables.getLast(regions))));

		// Only unescaped markers can match here, because escaped closing brackets from the text
		// are skipped. For example "[ab] [cd]" becomes "[ab cd]".
		return newValue.toString().replaceAll("(?<!\\\\)\\](\\s+)\\[", "$1"); // Merge regions separated only by whitespace.
	}

	private static String escapeBrackets(String text) {
		return StringUtils.escapeChars(text, Arrays.asList('[', ']'));
	}

	public String getName() {
		return name;
	}

	public String getLocalValue() {
		return localValue;
	}

	public String getRemoteValue() {
		return remoteValue;
	}

	@Override
	public String toString() {
		return "InstanceComparisonDiffEntry{" +
				"name='" + name + '\'' +
				", localValue='" + localValue + '\'' +
				", remoteValue='" + remoteValue + '\'' +
				'}';
	}
}
