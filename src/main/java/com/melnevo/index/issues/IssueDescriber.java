package com.melnevo.index.issues;

import com.melnevo.wia.ETextValueMode;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.WorkItemDescriberBase;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.persistence.index.keyed.ValueDescriber;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Implementation independent describer for issues.
 */
public class IssueDescriber<T extends MelnevoIssue> extends KeyedObjectDescriberBase<T> {

	/** Delegate handling implementation specific handling */
	private final WorkItemDescriberBase<T> delegate;

	/** The key for the affected files. */
	public static final String AFFECTED_FILES_KEY = "affectedFiles";

	/** Keys of the issues that should not be persisted. */
	private static final Set<String> FILTERED_KEYS = Set.of(
			"description"
	);

	/** The infix for the joined map format. */
	private static final String MAP_ENTRY_SEPARATOR = "=";

	public IssueDescriber() {
		this(new WorkItemDescriberBase<>());
	}

	/** Instantiates using a custom delegate describer. */
	protected IssueDescriber(WorkItemDescriberBase<T> delegate) {
		this.delegate = delegate;
	}

	@Override
	public List<String> getUnmanagedKeys() {
		return List.of(AFFECTED_FILES_KEY);
	}

	@Override
	public EKeyedObjectType getType(String key) {
		// Affected files are stored as a number, while every other key takes the type chosen by
		// the base describer.
		if (AFFECTED_FILES_KEY.equals(key)) {
			return EKeyedObjectType.NUMBER;
		}

		return super.getType(key);
	}

	@Override
	public String getId(T issue) {
		return getId(issue.getId());
	}

	/** Returns the persistence id for the issue with the given id. Same result as {@link MelnevoIssueId#getInternalId()}. */
	public static String getId(MelnevoIssueId id) {
		return id.getInternalId();
	}

	/**
	 * Returns the unaltered relativeId if it is {@link MelnevoIssueId#isValidInternalId(String)}. When relativeId is
	 * no valid internal id, we assume it is only the external id, therefore the internal id is constructed using
	 * {@link MelnevoIssueId#withExternalId(String)} from objectId. objectId is thereby assumed to be a valid internal id.
	 */
	public String ensureIsAbsoluteId(String objectId, String relativeId) {
		// Empty and already internal ids are returned unchanged. Only a bare external id is
		// resolved against the connector of objectId, which must itself be a valid internal id or
		// parsing fails.
		if (!StringUtils.isEmpty(relativeId) && !MelnevoIssueId.isValidInternalId(relativeId)) {
			return MelnevoIssueId.fromInternalId(objectId).withExternalId(relativeId).getInternalId();
		} else {
			return relativeId;
		}
	}

	/** Returns the keys of an issue after filtering out the {@link #FILTERED_KEYS}. */
	@Override
	public List<String> getKeys(T issue) {
		List<String> keys = delegate.getKeys(issue);
		// This relies on the delegate returning a fresh, mutable list on each call; removeAll on
		// an immutable list throws.
		keys.removeAll(FILTERED_KEYS);
		return keys;
	}

	public ValueDescriber<T> getValueDescriber(String key) {
		EKeyedObjectType type = getType(key);
		// List types compare element-wise and never use the joined comparator, which is only built
		// for the other types.
		if (type.isList()) {
			Function<T, @Nullable Collection<String>> elementsAccessor = createElementsAccessor(key);
			return ValueDescriber.forCollectionElements(type, elementsAccessor,
					createValueComparator(key, ValueDescriber.listElementsComparator(type, elementsAccessor)));
		}
		// Map and plain values share one comparator over the additional field value, while their
		// accessors read the RAW text mode.
		Comparator<T> comparator = createValueComparator(key, joinedValueComparator(key, type));
		if (type.isMap()) {
			return ValueDescriber.forMapElements(type, createEntriesAccessor(key), comparator);
		} else {
			return ValueDescriber.forValue(type, createJoinedValueAccessor(key), comparator);
		}
	}

	private Comparator<T> createValueComparator(String key, Comparator<T> fallbackComparator) {
		// A comparator from the delegate wins; the fallback is used only when the delegate returns
		// null for this key.
		Comparator<T> valueComparator = Objects.requireNonNullElse(delegate.getValueComparator(key), fallbackComparator);
		Comparator<T> primaryComparator = createPrimaryValueComparator(key);
		if (primaryComparator == null) {
			return valueComparator;
		} else {
			// A primary comparator decides first, and the value comparator only breaks its ties.
			return primaryComparator.thenComparing(valueComparator);
		}
	}

	/**
	 * Returns a comparator that is logically prepended to the value comparator provided by the delegate, or
	 * <code>null</code> when there is no such comparator.
	 */
	@SuppressWarnings("unused")
	protected @Nullable Comparator<T> createPrimaryValueComparator(String key) {
		return null;
	}

	/** Returns a comparator which compares the additional field values of the given key. */
	private static <ISSUE_TYPE extends MelnevoIssue> Comparator<ISSUE_TYPE> joinedValueComparator(String key,
																									EKeyedObjectType type) {
		return ValueDescriber.valueComparator(type, issue -> issue.getAdditionalFieldValue(key));
	}

	/** Creates an accessor for elements given an accessor for joined values. */
	protected Function<T, @Nullable Collection<String>> createElementsAccessor(String key) {
		return createParsedValueAccessor(key, IssueDescriber::parseJoinedList);
	}

	/** Returns an accessor for map entries. */
	private Function<T, @Nullable Map<String, String>> createEntriesAccessor(String key) {
		return createParsedValueAccessor(key, IssueDescriber::parseJoinedMap);
	}

	/** Creates an accessor that obtains a joined value using {@link #createJoinedValueAccessor(String)} and parses it. */
	private <VALUE_TYPE> Function<T, @Nullable VALUE_TYPE> createParsedValueAccessor(String key,
																					 Function<String, ? extends VALUE_TYPE> parseJoinedValue) {
		Function<T, @Nullable String> joinedValueAccessor = createJoinedValueAccessor(key);
		return issue -> {
			String joinedValue = joinedValueAccessor.apply(issue);
			// An absent joined value stays null rather than becoming an empty list or map, so the
			// parsers never see null from here.
			return joinedValue == null ? null : parseJoinedValue.apply(joinedValue);
		};
	}

	/** Returns an accessor that returns raw joined values. */
	private Function<T, @Nullable String> createJoinedValueAccessor(String key) {
		BiFunction<T, ETextValueMode, String> accessor = delegate.getValueAccessor(key);
		return issue -> accessor.apply(issue, ETextValueMode.RAW);
	}

	/** Parses a joined list. */
	private static List<String> parseJoinedList(@Nullable String value) {
		// Entries are split on commas only and not trimmed, so "a, b" yields "a" and " b".
		return StringUtils.splitToList(value, ",");
	}

	/** Returns a map parsed from the given joined value. */
	private static Map<String, String> parseJoinedMap(String value) {
		Map<String, String> entries = new LinkedHashMap<>();
		for (String entry : parseJoinedList(value)) {
			// Only the first "=" separates key and value, so "k=a=b" maps k to "a=b". An entry
			// with no "=" is dropped, and if keys repeat, the later value wins.
			int separatorIndex = entry.indexOf(MAP_ENTRY_SEPARATOR);
			if (separatorIndex < 0) {
				// ignore invalid entry
				continue;
			}
			entries.put(entry.substring(0, separatorIndex), entry.substring(separatorIndex + 1));
		}
		return entries;
	}
}
