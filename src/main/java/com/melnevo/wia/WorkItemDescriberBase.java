package com.melnevo.wia;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * <p>Contains lots of functionality for describing work items. It allows to access values (using the {@link
 * IValueDescriber}). It also enables working with additional fields.</p>
 */
public class WorkItemDescriberBase<T extends MelnevoIssue> {

	private final Map<String, StaticValueDescriber<T>> defaultValueDescriber = new HashMap<>();

	/** Name of the technical parent field. */
	public static final String PARENT_FIELD_NAME = "parent";

	/** All technical fields that are filtered out of the non-technical keys. */
	private static final Set<String> TECHNICAL_KEYS_TO_FILTER = new HashSet<>(
			Arrays.asList("assignee", "author", "closed", "connector", "created", "id", "status", "uniformPath",
					"updated", "url", PARENT_FIELD_NAME));

	public WorkItemDescriberBase() {
		addDescriber(StaticValueDescriber.withNaturalOrder("subject", MelnevoIssue::getSubject, String::toLowerCase));
		addDescriber(
				StaticValueDescriber.withNaturalOrder("description", MelnevoIssue::getDescription,
						String::toLowerCase));
		// The value shows only the external id, while sorting compares the whole id via
		// IssueIdComparator.
		addDescriber(new StaticValueDescriber<>("id", issue -> issue.getId().getExternalId(),
				Comparator.comparing(MelnevoIssue::getId, IssueIdComparator.INSTANCE)));
		addDescriber(
				StaticValueDescriber.withNaturalOrder("connector", issue -> issue.getId().getConnectorId(),
						String::toLowerCase));
		addDescriber(StaticValueDescriber.withNaturalOrder("assignee", MelnevoIssue::getAssignee, String::toLowerCase));
		addDescriber(StaticValueDescriber.withNaturalOrder("author", MelnevoIssue::getAuthor, String::toLowerCase));
		// The value is shown as a date only, but sorting uses the raw milliseconds, so issues from
		// the same day keep their time order.
		addDescriber(
				new StaticValueDescriber<>("created", issue -> timestampToDateString(issue.getCreated()),
						Comparator.comparingLong(MelnevoIssue::getCreated)));
		addDescriber(
				new StaticValueDescriber<>("updated", issue -> timestampToDateString(issue.getUpdated()),
						Comparator.comparingLong(MelnevoIssue::getUpdated)));
		addDescriber(StaticValueDescriber.withNaturalOrder("status", MelnevoIssue::getStatus, String::toLowerCase));
		// Sorting compares the strings, so "false" (open) comes before "true" (closed).
		addDescriber(StaticValueDescriber.withNaturalOrder("closed", issue -> Boolean.toString(issue.isClosed())));
		// Issues without a parent show an empty string and sort first, unlike the withNaturalOrder
		// fields, which put null values last.
		addDescriber(
				new StaticValueDescriber<>(PARENT_FIELD_NAME,
						issue -> issue.getParentId().map(MelnevoIssueId::getExternalId).orElse(""),
						Comparator.comparing(issue -> issue.getParentId().orElse(null),
								Comparator.nullsFirst(IssueIdComparator.INSTANCE))));
	}

	/**
	 * <p>Adds an additional describer to the existing ones.</p>
	 */
	protected final void addDescriber(StaticValueDescriber<T> describer) {
		CCSMAssert.isNotNull(describer, () -> String.format("Expected \"%s\" to be not null", "describer"));

		// Keys are stored lower-cased, so registering a key that differs from an existing one only
		// by case fails the assertion below, and lookups in getValueDescriber must lower-case as
		// well.
		StaticValueDescriber<?> existingValue = defaultValueDescriber.putIfAbsent(describer.getKey().toLowerCase(),
				describer);

		CCSMAssert
				.isTrue(existingValue == null, () -> "There already exists a describer for \"" + describer.getKey() + "\"");
	}

	/**
	 * <p>Gets all existing keys from default and additional fields.</p>
	 */
	public List<String> getKeys(T issue) {
		UnmodifiableList<String> additionalFieldNames = issue.getAdditionalFieldNames();
		List<String> result = new ArrayList<>(defaultValueDescriber.size() + additionalFieldNames.size());

		// These are the lower-cased map keys in HashMap order, so the result order is unspecified.
		// An additional field named like a default key appears twice.
		result.addAll(defaultValueDescriber.keySet());
		result.addAll(additionalFieldNames);

		return result;
	}

	/**
	 * <p>Gets a list of all non-technical keys (all keys without {@link #TECHNICAL_KEYS_TO_FILTER}.</p>
	 */
	public @NonNull List<String> getNonTechnicalKeys(T issue) {
		List<String> filteredKeys = getKeys(issue);
		// Removal is exact and case-sensitive. It drops every matching entry, including additional
		// field names equal to a technical key, but keeps e.g. "Status".
		filteredKeys.removeAll(TECHNICAL_KEYS_TO_FILTER);
		return filteredKeys;
	}

	/**
	 * <p>Gets the {@link IValueDescriber} for the specified key.</p>
	 */
	public IValueDescriber<T> getValueDescriber(String key) {
		// The key must be non-null. Unknown keys never yield null but an additional-field
		// describer.
		StaticValueDescriber<T> valueDescriber = defaultValueDescriber.get(key.toLowerCase());

		// Keys without a default describer are treated as additional fields.
		if (valueDescriber != null) {
			return valueDescriber;
		}

		return new AdditionalFieldValueDescriber<>(key);
	}

	/**
	 * <p>Gets the accessor from {@link #getValueDescriber(String)}.</p>
	 */
	public BiFunction<T, ETextValueMode, String> getValueAccessor(String key) {
		return getValueDescriber(key).getAccessor();
	}

	/**
	 * <p>Gets the comparator from {@link #getValueDescriber(String)}.</p>
	 */
	public @Nullable Comparator<T> getValueComparator(String key) {
		return getValueDescriber(key).getComparator();
	}

	/**
	 * <p>Converts a given timestamp to a local date string.</p>
	 */
	private static String timestampToDateString(long timestamp) {
		// The timestamp is epoch milliseconds, and the date is taken in the zone from
		// DateTimeUtils.getZone().
		return DateTimeFormatter.ISO_LOCAL_DATE
				.format(Instant.ofEpochMilli(timestamp).atZone(DateTimeUtils.getZone()).toLocalDate());
	}

	/** Compares two {@link MelnevoIssueId}s. */
	public enum IssueIdComparator implements Comparator<MelnevoIssueId> {
		/** Standard instance. */
		INSTANCE;

		private static final Pattern ISSUE_NUMBER_PATTERN;

		static {
			// With matches() and reluctant wildcards, group 1 is the first run of digits, e.g.
			// "PROJ-123-4" yields 123. A digit run beyond the long range makes parseLong throw
			// NumberFormatException.
			ISSUE_NUMBER_PATTERN = Pattern.compile(".*?(\\d+).*?");
		}

		@Override
		public int compare(MelnevoIssueId firstIssueId, MelnevoIssueId secondIssueId) {
			// Ids containing a number are sorted by that number and come before ids without one
			OptionalLong optFirstIssueId = getNumberFromIssueId(firstIssueId.getExternalId());
			OptionalLong optSecondIssueId = getNumberFromIssueId(secondIssueId.getExternalId());

			if (optFirstIssueId.isPresent() && optSecondIssueId.isPresent()) {
				// Ids with the same number compare as 0 even if they differ elsewhere, e.g. "A-1"
				// and "B-1".
				return Long.compare(optFirstIssueId.getAsLong(), optSecondIssueId.getAsLong());
			} else if (optFirstIssueId.isPresent()) {
				return -1;
			} else if (optSecondIssueId.isPresent()) {
				return 1;
			} else {
				// Only ids without any digits fall back to the natural order of MelnevoIssueId.
				return firstIssueId.compareTo(secondIssueId);
			}
		}

		private static OptionalLong getNumberFromIssueId(String id) {
			if (id == null || id.isEmpty()) {
				return OptionalLong.empty();
			}

			Matcher matcher = ISSUE_NUMBER_PATTERN.matcher(id);

			if (matcher.matches()) {
				return OptionalLong.of(Long.parseLong(matcher.group(1)));
			}

			return OptionalLong.empty();
		}
	}

	/** Provides access to an field in a {@link MelnevoIssue}. */
	public interface IValueDescriber<T extends MelnevoIssue> {
		/** Returns the key name. */
		String getExactKeyName(T item);

		/**
		 * <p>Returns a function that takes the item and the {@link ETextValueMode} which specifies the state the
		 * output will be in.</p>
		 * <p>The result will be the text in its desired state.</p>
		 */
		BiFunction<T, ETextValueMode, @Nullable String> getAccessor();

		/** Returns the value of the item, transformed according to the given mode. */
		default @Nullable String getValue(T item, ETextValueMode mode) {
			return getAccessor().apply(item, mode);
		}

		/** Returns the used comparator for this value describer. */
		@Nullable
		Comparator<T> getComparator();
	}

	/**
	 * <p>Is an implementation for {@link IValueDescriber} which returns the additional field value.</p>
	 */
	private static class AdditionalFieldValueDescriber<T extends MelnevoIssue> implements IValueDescriber<T> {

		private final String fieldName;

		private AdditionalFieldValueDescriber(String fieldName) {
			CCSMAssert.isNotNull(fieldName, () -> String.format("Expected \"%s\" to be not null", "fieldName"));
			this.fieldName = fieldName;
		}

		@Override
		public String getExactKeyName(T item) {
			// If the item has no matching additional field, the requested name is returned
			// unchanged.
			return item
					.getAdditionalFieldNames()
					.stream()
					.filter(name -> name.equalsIgnoreCase(fieldName))
					.findFirst()
					.orElse(fieldName);
		}

		@Override
		public BiFunction<T, ETextValueMode, String> getAccessor() {
			return (item, mode) -> mode.transformText(item.getAdditionalFieldValue(fieldName));
		}

		@Override
		public @Nullable Comparator<T> getComparator() {
			// Additional fields have no sort order, so callers of getValueComparator must handle
			// null.
			return null;
		}
	}

	/** Provides access to an field in a {@link MelnevoIssue}. */
	public static final class StaticValueDescriber<T extends MelnevoIssue> implements IValueDescriber<T> {
		private final String key;
		private final Function<T, String> accessor;
		private final @Nullable Comparator<T> comparator;

		/** Constructor. */
		@SuppressWarnings("unchecked")
		public StaticValueDescriber(
				String key,
				Function<? super T, String> accessor,
				@Nullable Comparator<? super T> comparator
		) {
			CCSMAssert.isNotNull(key, () -> String.format("Expected \"%s\" to be not null", "key"));
			CCSMAssert.isNotNull(accessor, () -> String.format("Expected \"%s\" to be not null", "accessor"));

			this.key = key;
			// The cast only narrows the accepted input type, so every call with a T matches what
			// the function declares.
			this.accessor = (Function<T, String>) accessor;
			this.comparator = (Comparator<T>) comparator;
		}

		static <T extends MelnevoIssue> StaticValueDescriber<T> withNaturalOrder(
				String key,
				Function<T, String> accessor
		) {
			return withNaturalOrder(key, accessor, Function.identity());
		}

		static <T extends MelnevoIssue, U extends Comparable<U>> StaticValueDescriber<T> withNaturalOrder(
				String key,
				Function<T, String> accessor,
				Function<String, U> translator
		) {
			return new StaticValueDescriber<>(
					key,
					accessor,
					Comparator.comparing(
							// null values are passed through so that they are sorted last
							accessor.<U>andThen(value -> value == null ? null : translator.apply(value)),
							Comparator.nullsLast(Comparator.naturalOrder()))
			);
		}

		@Override
		public String getExactKeyName(T item) {
			return getKey();
		}

		public String getKey() {
			return key;
		}

		@Override
		public BiFunction<T, ETextValueMode, String> getAccessor() {
			return (item, mode) -> {
				String rawValue = accessor.apply(item);
				return mode.transformText(rawValue);
			};
		}

		@Override
		public @Nullable Comparator<T> getComparator() {
			return comparator;
		}
	}
}
