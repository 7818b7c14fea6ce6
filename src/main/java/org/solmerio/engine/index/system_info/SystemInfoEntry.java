package org.solmerio.engine.index.system_info;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.OptionalDouble;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Key-value pair with additional fields of {@link SystemInfoFragmentBase}.
 */
@ExportToTypeScript
public class SystemInfoEntry implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1;

	/** How to convert numbers to strings. */
	public static final NumberFormat FORMAT = NumberFormat.getInstance(Locale.US);
	static {
		FORMAT.setMaximumFractionDigits(1);
		FORMAT.setMinimumFractionDigits(0);
	}

	/** The name of this information entry. */
	@JsonProperty("name")
	private final String name;

	/** The value of this information entry. */
	@JsonProperty("value")
	private final String value;

	/**
	 * The numeric value of this information entry. Negative value if none is
	 * available.
	 */
	@JsonProperty("numericValue")
	private final double numericValue;

	/** Constructor. */
	public SystemInfoEntry(String name, String value) {
		// -1 marks "no numeric value"; getNumericValue turns any negative value into empty, so
		// real negative numbers cannot be represented.
		this(name, value, -1);
	}

	/** Constructor. */
	public SystemInfoEntry(String name, double value) {
		this(name, FORMAT.format(value), value);
	}

	/** Constructor. */
	public SystemInfoEntry(String name, String value, double numericValue) {
		this.name = name;
		this.value = value;
		this.numericValue = numericValue;
	}

	/** Creates an entry with a text value. */
	public static SystemInfoEntry ofString(String name, String value) {
		return new SystemInfoEntry(name, value);
	}

	/** Creates an entry whose text value is Markdown (shown as its source text). */
	public static SystemInfoEntry ofMarkdown(String name, String markdown) {
		return new SystemInfoEntry(name, markdown);
	}

	/** Returns the entry name. */
	public String getName() {
		return name;
	}

	/** Returns the formatted value. */
	public String getValue() {
		return value;
	}

	/** Returns the numeric value, if any. */
	public OptionalDouble getNumericValue() {
		// Also reports empty for negative values passed explicitly, not only for the -1 default.
		if (numericValue < 0) {
			return OptionalDouble.empty();
		}
		return OptionalDouble.of(numericValue);
	}
}
