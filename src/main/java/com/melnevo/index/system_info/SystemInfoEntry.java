/*
 * Builds named, serializable system information entries whose value is one of five record kinds in
 * a sealed interface. Static factories wrap raw input in the matching record, and percentages are
 * turned into display text up front through one shared US-locale number format. Each record's
 * toString yields plain display text, and list values render their elements recursively. Entry
 * fields are final, so an entry cannot change after it is built.
 */
package com.melnevo.index.system_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.MarkdownUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A named value for {@link SystemInfo}s.
 */
@IndexValueClass
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all threads, so every use goes through format, which locks on this instance
	 * because NumberFormat keeps mutable internal state.
	 */
	private static final NumberFormat FORMAT = buildNumberFormat();

	/**
	 * A fixed US locale keeps the dot as decimal separator whatever the JVM default is; at most
	 * one fraction digit and no forced zeros mean 12.345 becomes "12.3" and 50.0 becomes "50".
	 */
	private static NumberFormat buildNumberFormat() {
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(0);
		return format;
	}

	@JsonProperty
	private final String name;

	@JsonProperty
	private final SystemInfoEntryValue value;

	/**
	 * Private, so entries come only from the of* factories, which choose the value kind; null name
	 * or value fails fast here.
	 */
	private SystemInfoEntry(String name, SystemInfoEntryValue value) {
		this.name = Objects.requireNonNull(name, "name");
		this.value = Objects.requireNonNull(value, "value");
	}

	public static SystemInfoEntry ofString(String name, String value) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.StringValue(value));
	}

	public static SystemInfoEntry ofMarkdown(String name, @Markdown String markdown) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.MarkdownValue(markdown));
	}

	public static SystemInfoEntry ofPercentage(String name, double percentage) {
		return new SystemInfoEntry(name,
				new SystemInfoEntryValue.PercentageValue(percentage, formatPercentage(percentage)));
	}

	/**
	 * The description is placed in front of the formatted number, e.g. ("Used", 42.0) gives "Used
	 * (42 %)".
	 */
	public static SystemInfoEntry ofPercentage(String name, double percentage, String description) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.PercentageValue(percentage,
				description + " (" + formatPercentage(percentage) + ")"));
	}

	public static SystemInfoEntry ofList(String name, List<SystemInfoEntryValue> values) {
		return new SystemInfoEntry(name, new SystemInfoEntryValue.ListValue(values));
	}

	/**
	 * Formats a double value using the US locale to ensure consistent formatting.
	 */
	public static String format(double value) {
		// Locking on FORMAT itself makes concurrent callers take turns on the shared formatter.
		synchronized (FORMAT) {
			return FORMAT.format(value);
		}
	}

	private static String formatPercentage(double percentage) {
		// NaN renders as "-" instead of a number; otherwise 42.56 becomes "42.6 %".
		if (Double.isNaN(percentage)) {
			return "-";
		}
		return format(percentage) + " %";
	}

	public String getName() {
		return name;
	}

	public SystemInfoEntry.SystemInfoEntryValue getValue() {
		return value;
	}

	/**
	 * A system information value for {@link SystemInfoEntry}.
	 */
	@Schema(oneOf = {SystemInfoEntryValue.StringValue.class, SystemInfoEntryValue.MarkdownValue.class,
			SystemInfoEntryValue.PercentageValue.class, SystemInfoEntryValue.ListValue.class,
			SystemInfoEntryValue.FullSyncStateValue.class})
	@IndexValueClass
	public sealed interface SystemInfoEntryValue extends Serializable permits SystemInfoEntryValue.StringValue,
			SystemInfoEntryValue.MarkdownValue, SystemInfoEntryValue.PercentageValue, SystemInfoEntryValue.ListValue,
			SystemInfoEntryValue.FullSyncStateValue {

		/**
		 * A string value.
		 */
		@IndexValueClass
		record StringValue(@JsonProperty String string) implements SystemInfoEntryValue {

			public StringValue {
				Objects.requireNonNull(string, "string");
			}

			@Override
			public @NonNull String toString() {
				return string;
			}

		}

		/**
		 * A Markdown value.
		 */
		@IndexValueClass
		record MarkdownValue(@JsonProperty @Markdown String markdown) implements SystemInfoEntryValue {

			public MarkdownValue {
				Objects.requireNonNull(markdown, "markdown");
			}

			@Override
			public @NonNull String toString() {
				// Only the rendered text is stripped of Markdown; the field keeps the raw Markdown
				// for serialization.
				return MarkdownUtils.translateMarkdownToText(markdown);
			}

		}

		/**
		 * A percentage value.
		 */
		@IndexValueClass
		record PercentageValue(@JsonProperty double percentage, @JsonProperty String description) implements
				SystemInfoEntryValue {

			public PercentageValue {
				Objects.requireNonNull(description, "description");
			}

			@Override
			public @NonNull String toString() {
				// Shows the preformatted text built by the factory; the raw double stays available
				// through the percentage accessor.
				return description;
			}

		}

		/**
		 * A list value.
		 */
		@IndexValueClass
		record ListValue(@JsonProperty List<SystemInfoEntryValue> values) implements SystemInfoEntryValue {

			public ListValue {
				Objects.requireNonNull(values, "values");
			}

			@Override
			public @NonNull String toString() {
				// Each element's own toString is used, so a nested list renders as a nested
				// bracketed list, e.g. "[a, [b, c]]".
				return values.stream().map(Object::toString).toList().toString();
			}

		}

		/**
		 * The timestamp and status of the last full sync.
		 */
		@IndexValueClass
		record FullSyncStateValue(@JsonProperty @Nullable Long timestamp, @JsonProperty EFullSyncState status) implements
				SystemInfoEntryValue {

			@Override
			public @NonNull String toString() {
				// The timestamp is added in parentheses only when present, giving "<status>
				// (<timestamp>)" or just the status name.
				return status.name() + (timestamp != null ? " (" + timestamp + ")" : "");
			}

		}

	}
}
