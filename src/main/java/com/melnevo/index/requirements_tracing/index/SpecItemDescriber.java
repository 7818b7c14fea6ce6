/*
 * Describes spec items for the keyed index by extending the issue describer. Besides the
 * delegate's keys, it adds two reference count keys as unmanaged numeric keys, plus one key per
 * link role of each item. Each getKeys call also registers type mappings: string lists for the
 * item's link roles, and declared types for its additional fields. Element lookups try the base
 * accessor first and fall back to the external IDs of items linked under the key. The primary
 * value comparator orders items by their links under the key.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IssueDescriber;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.jspecify.annotations.Nullable;

/**
 * Describes {@link SpecItem}s, so they can be used in {@link SpecItemIndex} and {@link SpecItemRepositoryIndex}.
 * Additional keys allow querying for the linked spec items per link role.
 */
public class SpecItemDescriber extends IssueDescriber<SpecItem> {

	/** The key for the elements in this partition that counts the code references. */
	public static final String CODE_REFERENCES_KEY = "codeReferences";

	/** The key for the elements in this partition that counts the test references. */
	public static final String TEST_REFERENCES_KEY = "testReferences";
	/**
	 * Compares two ID lists once they have been sorted and have equal length.
	 */
	private static final Comparator<List<MelnevoIssueId>> LINKED_SPEC_ITEMS_ORDER =
			CollectionUtils.getListComparator();

	public SpecItemDescriber() {
		// Fully qualified because the delegate class has the same simple name as this one.
		this(new com.melnevo.wia.SpecItemDescriber<>());
	}

	/** Constructor. */
	private SpecItemDescriber(com.melnevo.wia.SpecItemDescriber<SpecItem> delegate) {
		super(delegate);
	}

	@Override
	public List<String> getUnmanagedKeys() {
		// These two keys are typed as NUMBER in getType.
		return List.of(CODE_REFERENCES_KEY, TEST_REFERENCES_KEY);
	}

	@Override
	public EKeyedObjectType getType(String key) {
		return switch (key) {
			case CODE_REFERENCES_KEY, TEST_REFERENCES_KEY -> EKeyedObjectType.NUMBER;
			// Listing null here sends a null key to the base class; without it, the switch would
			// throw a NullPointerException.
			case null, default -> super.getType(key);
		};
	}

	@Override
	public List<String> getKeys(SpecItem issue) {
		// The list from the base class is extended in place, so it must be modifiable.
		List<String> result = super.getKeys(issue);
		result.addAll(issue.getLinkRoles());
		// Registers the mappings as a side effect on every call, so roles first seen on this item
		// become queryable.
		addLinkRolesMapping(issue.getLinkRoles());
		addFieldTypeMapping(issue.getAdditionalFieldNames(), issue.getAdditionalFieldTypes());
		return result;
	}

	/** Add mappings for the given link roles to be queryable as fields in the {@link SpecItemIndex}. */
	public void addLinkRolesMapping(Collection<String> linkRoles) {
		// Duplicate roles collapse into one entry.
		Map<String, EKeyedObjectType> mapping = new TreeMap<>();
		for (String linkRole : linkRoles) {
			mapping.put(linkRole, EKeyedObjectType.STRING_LIST);
		}
		addFieldTypeMappings(mapping);
	}

	private void addFieldTypeMapping(List<String> additionalFieldNames, List<String> additionalFieldTypes) {
		Map<String, EKeyedObjectType> mapping = new HashMap<>();

		// If types are given, they are paired with names by position. Example: "number" resolves
		// to NUMBER ignoring case, while an unknown name such as "foo" falls back to STRING.
		if (additionalFieldTypes.isEmpty()) {
			// Without field types, all fields are treated as strings
			additionalFieldNames.forEach(name -> mapping.put(name, EKeyedObjectType.STRING));
		} else {
			CollectionUtils.forEach(additionalFieldNames, additionalFieldTypes, (name, type) -> {
				EKeyedObjectType objectType = EnumUtils.valueOfIgnoreCase(EKeyedObjectType.class, type);
				if (objectType == null) {
					objectType = EKeyedObjectType.STRING;
				}
				mapping.put(name, objectType);
			});
		}

		addFieldTypeMappings(mapping);
	}

	@Override
	protected Function<SpecItem, @Nullable Collection<String>> createElementsAccessor(String key) {
		Function<SpecItem, @Nullable Collection<String>> additionalFieldAccessor = super.createElementsAccessor(key);

		return specItem -> {
			// A value from the base accessor wins. Null means the key is not an additional field,
			// so it is treated as a link role.
			Collection<String> elements = additionalFieldAccessor.apply(specItem);
			if (elements != null) {
				return elements;
			}

			return getLinkedSpecItemIds(specItem, key);
		};
	}

	private static @Nullable List<String> getLinkedSpecItemIds(SpecItem specItem, String linkRole) {
		List<MelnevoIssueId> linkedSpecItems = specItem.getLinkedSpecItems(linkRole);
		// Returns null rather than an empty list, so an item with no links under this role looks
		// like an item with no value.
		if (linkedSpecItems.isEmpty()) {
			return null;
		}
		return CollectionUtils.map(linkedSpecItems, MelnevoIssueId::getExternalId);
	}

	@Override
	protected Comparator<SpecItem> createPrimaryValueComparator(String key) {
		// Every key is treated as a link role; the base comparator is not used.
		return (firstSpecItem, secondSpecItem) -> compareLinkedSpecItems(firstSpecItem, secondSpecItem, key);
	}

	private static int compareLinkedSpecItems(SpecItem firstSpecItem, SpecItem secondSpecItem, String linkRole) {
		List<MelnevoIssueId> firstLinkedSpecItems = firstSpecItem.getLinkedSpecItems(linkRole);
		List<MelnevoIssueId> secondLinkedSpecItems = secondSpecItem.getLinkedSpecItems(linkRole);

		// The item with fewer links sorts first; for example, 1 link against 2 gives a negative
		// result.
		int linkCountComparison = Integer.compare(firstLinkedSpecItems.size(), secondLinkedSpecItems.size());
		if (linkCountComparison != 0) {
			return linkCountComparison;
		}

		// Both lists are sorted first, so the order in which an item stores its links does not
		// change the result.
		return LINKED_SPEC_ITEMS_ORDER.compare(
				sortedLinkedSpecItems(firstLinkedSpecItems),
				sortedLinkedSpecItems(secondLinkedSpecItems)
		);
	}

	private static List<MelnevoIssueId> sortedLinkedSpecItems(List<MelnevoIssueId> linkedSpecItems) {
		// Lists with zero or one element are already in order, so sorting is skipped.
		if (linkedSpecItems.size() < 2) {
			return linkedSpecItems;
		}
		return CollectionUtils.sort(linkedSpecItems);
	}
}
