/*
 * Models a specification item as a MelnevoIssue extended with extra assignees, extra parents,
 * typed custom fields, role-grouped links and optional type info. Jackson builds instances through
 * the annotated constructor, picking this class or ManualTestCase from the workItemType property.
 * SpecItemBuilder starts from the private minimal constructor and fills the one instance through
 * the private adders and setters. linkRoles and linkedSpecItems are parallel lists, where the role
 * at index i names the id group at index i. Roles are lowercased wherever they are stored, and
 * lookups lowercase the query the same way.
 */
package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A spec item represents a specification item such as a requirement.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "workItemType", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = SpecItem.class, name = "SPEC_ITEM"),
		@JsonSubTypes.Type(value = ManualTestCase.class, name = "TEST_ITEM")})
@IndexValueClass(containedInBackup = true)
public class SpecItem extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	// These names serve both as JSON keys and as the keys matched in getStringValueByPropertyName,
	// so renaming one changes both the serialized form and property lookup.
	private static final String ADDITIONAL_ASSIGNEE_PROPERTY_NAME = "additionalAssignees";
	private static final String ADDITIONAL_FIELD_TYPES_PROPERTY_NAME = "additionalFieldTypes";
	private static final String ADDITIONAL_PARENTS_PROPERTY_NAME = "additionalParents";
	private static final String LINK_ROLES_PROPERTY_NAME = "linkRoles";
	private static final String LINKED_SPEC_ITEMS_PROPERTY_NAME = "linkedSpecItems";
	private static final String TYPE_INFO_PROPERTY_NAME = "typeInfo";

	/**
	 * Any additional assignees besides {@link #assignee}.
	 */
	@JsonProperty(ADDITIONAL_ASSIGNEE_PROPERTY_NAME)
	private final List<String> additionalAssignees;

	/**
	 * Additional custom field types, corresponding to
	 * {@link #getAdditionalFieldNames()} and {@link #getAdditionalFieldValues()}.
	 */
	@JsonProperty(ADDITIONAL_FIELD_TYPES_PROPERTY_NAME)
	private final List<String> additionalFieldTypes;

	/**
	 * Additional parent spec items (see {@link #getParentWorkItemId()}.
	 */
	@JsonProperty(ADDITIONAL_PARENTS_PROPERTY_NAME)
	private final List<MelnevoIssueId> additionalParents;

	/**
	 * List of link roles to {@link #linkedSpecItems}. This list is the same length as
	 * {@link #linkedSpecItems}. For example, linkRoles=["impacts", "implements"]
	 * and linkedSpecItems=[["AW-1"], ["AW-2", "AW-8"]] means that there is a
	 * (non-empty) list of spec items that this spec item impacts (AW-1) and a list of
	 * spec items that this spec item implements (AW-2, AW-8).
	 */
	@JsonProperty(LINK_ROLES_PROPERTY_NAME)
	private final List<String> linkRoles;

	/**
	 * List of ID's of related spec items. See {@link #linkRoles} for how to interpret
	 * this.
	 */
	@JsonProperty(LINKED_SPEC_ITEMS_PROPERTY_NAME)
	private final List<List<MelnevoIssueId>> linkedSpecItems;

	/**
	 * Sub type of this spec item, if known.
	 */
	@JsonProperty(TYPE_INFO_PROPERTY_NAME)
	private @Nullable MelnevoIssueTypeInfo typeInfo;

	/** Constructor. */
	protected SpecItem(MelnevoIssueId id, long created, String assignee, String subject) {
		// The superclass receives subject before assignee, the reverse of this constructor's
		// parameter order.
		super(id, created, subject, assignee);
		// All lists start empty and mutable, so the private adders can append to them later.
		this.additionalAssignees = new ArrayList<>();
		this.additionalFieldTypes = new ArrayList<>();
		this.linkRoles = new ArrayList<>();
		this.linkedSpecItems = new ArrayList<>();
		this.additionalParents = new ArrayList<>();
	}

	/**
	 * Constructor for a minimal spec item.
	 */
	private SpecItem(MelnevoIssueId id, long created, List<String> additionalFieldNames,
			List<String> additionalFieldValues, List<String> additionalFieldTypes, String url, String firstParent,
			List<String> additionalParents) {
		// Subject, assignee, author, description and status start null, updated starts at 0 and
		// closed at false; the builder's setters supply these afterwards.
		super(id, null, null, null, null, created, 0, null, false, url, additionalFieldNames,
				additionalFieldValues, firstParent);
		this.additionalAssignees = new ArrayList<>();
		// The field types are copied into a new list, so setAdditionalFieldType appends to this
		// list and not to the caller's.
		this.additionalFieldTypes = new ArrayList<>(additionalFieldTypes);
		this.linkRoles = new ArrayList<>();
		this.linkedSpecItems = new ArrayList<>();
		// Each extra parent string is trimmed, then turned into an id by this item's id through
		// withExternalId, so " AW-3" is resolved as "AW-3".
		this.additionalParents = additionalParents.stream().map(String::trim).map(id::withExternalId)
				.collect(Collectors.toList());
	}

	/** Constructor. */
	@JsonCreator
	public SpecItem(
			@JsonProperty("id") MelnevoIssueId id,
			@JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee,
			@JsonProperty("author") String author,
			@JsonProperty("description") String description,
			@JsonProperty("created") long created,
			@JsonProperty("updated") long updated,
			@JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed,
			@JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") MelnevoIssueId parentId,
			@JsonProperty(ADDITIONAL_ASSIGNEE_PROPERTY_NAME) List<String> additionalAssignees,
			@JsonProperty(ADDITIONAL_FIELD_TYPES_PROPERTY_NAME) List<String> additionalFieldTypes,
			@JsonProperty(ADDITIONAL_PARENTS_PROPERTY_NAME) List<MelnevoIssueId> additionalParents,
			@JsonProperty(LINK_ROLES_PROPERTY_NAME) List<String> linkRoles,
			@JsonProperty(LINKED_SPEC_ITEMS_PROPERTY_NAME) List<List<MelnevoIssueId>> linkedSpecItems,
			@JsonProperty("type") String type,
			@JsonProperty("typeAbbreviation") String typeAbbreviation) {
		super(id, subject, assignee, author, description, created, updated, status, closed, url,
				additionalFieldNames, additionalFieldValues, parentId);
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		// Unlike the assignees, the field types list is stored as given, not copied.
		this.additionalFieldTypes = additionalFieldTypes;
		// Enforces the parallel-list rule before the roles are processed; a length mismatch fails
		// here instead of producing misaligned lookups later.
		CCSMAssert.isTrue(linkRoles.size() == linkedSpecItems.size(),
				"Lists for link roles and linked requirements must have same length");
		// Lowercasing here lets getLinkedSpecItems(String) match roles without regard to case.
		this.linkRoles = linkRoles.stream().map(String::toLowerCase).collect(Collectors.toList());
		this.linkedSpecItems = new ArrayList<>(linkedSpecItems);
		this.additionalParents = additionalParents;
		// This check runs only after super(...) has already been handed the id.
		CCSMAssert.isNotNull(id, "A requirement must have a non-empty ID.");

		// Type info is non-null from this constructor even if both arguments are null;
		// getHumanReadableType then still falls back to the superclass when getType yields null.
		this.typeInfo = new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}

	/**
	 * Copy constructor.
	 */
	public SpecItem(SpecItem specItem) {
		super(specItem);
		// Every list is copied into a new ArrayList, so adders on the copy leave the original
		// untouched.
		this.additionalAssignees = new ArrayList<>(specItem.additionalAssignees);
		this.additionalFieldTypes = new ArrayList<>(specItem.additionalFieldTypes);
		this.additionalParents = new ArrayList<>(specItem.additionalParents);
		this.linkRoles = new ArrayList<>(specItem.linkRoles);
		// Only the outer list is copied; the inner id groups and the typeInfo instance are shared
		// with the source item.
		this.linkedSpecItems = new ArrayList<>(specItem.linkedSpecItems);
		this.typeInfo = specItem.typeInfo;
	}

	/**
	 * Constructor.
	 */
	public SpecItem(MelnevoIssue issue,
					List<String> additionalAssignees,
					List<String> additionalParents,
					List<String> linkRoles, List<List<String>> linkedSpecItems,
					String type, String typeAbbreviation) {
		super(issue);
		this.additionalAssignees = new ArrayList<>(additionalAssignees);
		// Field types start empty here, so buildAdditionalFieldsMap falls back to the superclass
		// map for items built this way.
		this.additionalFieldTypes = new ArrayList<>();
		this.linkRoles = linkRoles.stream().map(String::toLowerCase).collect(Collectors.toList());
		// Each inner list of strings becomes a list of ids resolved through the issue's id,
		// keeping the grouping, so [["AW-2","AW-8"]] becomes one group of two ids; these strings
		// are not trimmed, unlike the parents below.
		this.linkedSpecItems = linkedSpecItems.stream()
				.map(specItemIds -> specItemIds.stream().map(issue.getId()::withExternalId)
						.collect(Collectors.toList())).collect(Collectors.toList());
		// Parent strings are trimmed before resolution, as in the minimal constructor. Role and
		// group counts are not checked in this constructor.
		this.additionalParents = additionalParents.stream().map(String::trim)
				.map(issue.getId()::withExternalId).collect(Collectors.toList());
		this.typeInfo = new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}

	/**
	 * Constructor.
	 */
	public SpecItem(MelnevoIssue issue, @Nullable MelnevoIssueTypeInfo typeInfo) {
		super(issue);
		// These lists are immutable, so the private adders would throw
		// UnsupportedOperationException on an item built this way.
		this.additionalAssignees = Collections.emptyList();
		this.additionalFieldTypes = Collections.emptyList();
		this.linkRoles = Collections.emptyList();
		this.linkedSpecItems = Collections.emptyList();
		this.additionalParents = Collections.emptyList();
		this.typeInfo = typeInfo;
	}

	/** Returns a copy of this spec item. */
	public SpecItem copy() {
		return new SpecItem(this);
	}

	/** {@inheritDoc} */
	@Override
	public EWorkItemType getWorkItemType() {
		return EWorkItemType.SPEC_ITEM;
	}

	// Appends rather than replaces, so repeated builder calls accumulate assignees.
	private void addAdditionalAssignees(List<String> additionalAssignees) {
		this.additionalAssignees.addAll(additionalAssignees);
	}

	/** Any additional assignees besides {@link #assignee}. */
	public List<String> getAdditionalAssignees() {
		// A read-only view, which still reflects later appends by the builder.
		return Collections.unmodifiableList(additionalAssignees);
	}

	/**
	 * Add a type corresponding to a custom field value. These types are used to format
	 * the values of the field differently (e.g. creating a link for an external URL).
	 */
	private void setAdditionalFieldType(String customFieldType) {
		// Called once per custom field right after its name and value are stored, so the type at
		// index i belongs to the field at index i.
		this.additionalFieldTypes.add(customFieldType);
	}

	/**
	 * Returns the types corresponding to all custom field values.
	 */
	public UnmodifiableList<String> getAdditionalFieldTypes() {
		return CollectionUtils.asUnmodifiable(additionalFieldTypes);
	}

	/** {@inheritDoc} */
	@Override
	protected Map<String, ?> buildAdditionalFieldsMap() {
		// With no field types recorded, the superclass decides the map.
		if (additionalFieldTypes.isEmpty()) {
			return super.buildAdditionalFieldsMap();
		}

		UnmodifiableIterator<String> additionalFieldNamesIter = this.getAdditionalFieldNames().iterator();
		UnmodifiableIterator<String> additionalFieldValuesIter = this.getAdditionalFieldValues().iterator();
		Iterator<String> additionalFieldTypesIter = this.additionalFieldTypes.iterator();

		// Each name maps to a pair of its value and its type, so names [a,b], values [x,y] and
		// types [url,text] give a→(x,url) and b→(y,text).
		return CollectionUtils.zipToMap(additionalFieldNamesIter,
				CollectionUtils.zipIterators(additionalFieldValuesIter, additionalFieldTypesIter));
	}

	private void addLinkRoles(List<String> linkRoles) {
		// Lowercases each role as it is stored, keeping later case-insensitive lookup valid.
		linkRoles.forEach(role -> this.linkRoles.add(role.toLowerCase()));
	}

	/** See {@link #linkRoles}. */
	public List<String> getLinkRoles() {
		return Collections.unmodifiableList(linkRoles);
	}

	@Nullable
	public MelnevoIssueTypeInfo getTypeInfo() {
		// Null when the builder never called typeInfo(...) or when the two-argument constructor
		// got null.
		return typeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public String getHumanReadableType() {
		// Falls back to the superclass when typeInfo is null or its type is null, since
		// Optional.map turns a null result into an empty Optional.
		return Optional.ofNullable(typeInfo).map(MelnevoIssueTypeInfo::getType).orElseGet(super::getHumanReadableType);
	}

	private void setTypeInfo(@Nullable MelnevoIssueTypeInfo typeInfo) {
		this.typeInfo = typeInfo;
	}

	private void addLinkedSpecItems(List<List<String>> linkedSpecItems) {
		// Groups are appended after existing ones, so roles and groups must be added in matching
		// order to keep index i of each list paired.
		this.linkedSpecItems.addAll(linkedSpecItems.stream()
				.map(itemIds -> itemIds.stream().map(itemId -> getId().withExternalId(itemId))
						.collect(Collectors.toList())).collect(Collectors.toList()));
	}

	/** See {@link #linkedSpecItems}. */
	public List<List<MelnevoIssueId>> getLinkedSpecItems() {
		// The outer list is unmodifiable and each group is wrapped as a read-only view of the
		// stored list.
		return linkedSpecItems.stream().map(Collections::unmodifiableList)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * List of spec item ID's which match the given link role
	 * 
	 * @see #getLinkedSpecItems()
	 */
	public List<MelnevoIssueId> getLinkedSpecItems(String linkRole) {
		// The query is lowercased to match the stored roles, so with roles
		// ["impacts","implements"], "Implements" hits index 1 and returns that group; with
		// duplicate roles the first match wins.
		String normalizedLinkRole = linkRole.toLowerCase();
		for (int i = 0; i < linkRoles.size(); i++) {
			if (normalizedLinkRole.equals(linkRoles.get(i))) {
				// This hands back the stored group itself, not a read-only view as the no-argument
				// overload does.
				return linkedSpecItems.get(i);
			}
		}

		// An unknown role yields an empty list, never null.
		return Collections.emptyList();
	}

	/**
	 * Get additional parents for a spec item. Some tools may allow a requirement/test to
	 * have multiple parents. These additional parents must not be in the {@link #parent}.
	 */
	public List<MelnevoIssueId> getAdditionalParents() {
		return Collections.unmodifiableList(additionalParents);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getStringValueByPropertyName(String propertyName) {
		// Properties the superclass knows take precedence; this class's names are consulted only
		// when it returns empty.
		Optional<String> propertyValue = super.getStringValueByPropertyName(propertyName);
		if (propertyValue.isPresent()) {
			return propertyValue;
		}

		switch (propertyName) {
			case ADDITIONAL_ASSIGNEE_PROPERTY_NAME:
				// Assignees, field types and roles are joined with ", ".
				return Optional.of(String.join(", ", getAdditionalAssignees()));
			case ADDITIONAL_FIELD_TYPES_PROPERTY_NAME:
				return Optional.of(String.join(", ", getAdditionalFieldTypes()));
			case ADDITIONAL_PARENTS_PROPERTY_NAME:
				// Parent ids are joined with no separator between them.
				return Optional.of(getAdditionalParents().stream().map(MelnevoIssueId::toString).collect(Collectors.joining()));
			case LINK_ROLES_PROPERTY_NAME:
				return Optional.of(String.join(", ", getLinkRoles()));
			case LINKED_SPEC_ITEMS_PROPERTY_NAME:
				// All groups are flattened into one string with no separator, so the role each id
				// belongs to is lost.
				return Optional.of(getLinkedSpecItems().stream().flatMap(Collection::stream).map(MelnevoIssueId::toString).collect(Collectors.joining()));
			case TYPE_INFO_PROPERTY_NAME:
				MelnevoIssueTypeInfo typeInfo = getTypeInfo();
				// Missing type info gives a present empty string, not an empty Optional, so
				// callers see the property as known.
				return Optional.of(typeInfo != null ? typeInfo.toString() : "");
			default:
				// Unknown names yield an empty Optional, distinct from a known but blank value.
				return Optional.empty();
		}
	}

	/**
	 * Builder for {@link SpecItem}.
	 */
	public static class SpecItemBuilder {

		/**
		 * The one instance every builder method mutates and build() returns.
		 */
		private final SpecItem specItem;

		/**
		 * Constructor.
		 */
		public SpecItemBuilder(MelnevoIssueId id, long created, List<String> additionalFieldNames,
				List<String> additionalFieldValues, List<String> additionalFieldTypes, String url, List<String> parentIds) {
			// The id is checked before any other argument is used.
			CCSMAssert.isNotNull(id, "A specification item must have a non-empty ID.");

			// The first parent id fills the superclass parent slot and the rest become additional
			// parents, so ["P1","P2","P3"] gives "P1" plus ["P2","P3"]; an empty list gives "" and
			// no extras.
			String firstParent = "";
			if (!parentIds.isEmpty()) {
				firstParent = parentIds.get(0);
			}

			List<String> additionalParents = new ArrayList<>();
			if (parentIds.size() > 1) {
				additionalParents.addAll(parentIds.subList(1, parentIds.size()));
			}
			this.specItem = new SpecItem(id, created, additionalFieldNames, additionalFieldValues, additionalFieldTypes,
					url, firstParent, additionalParents);
		}

		/** Constructor. */
		@VisibleForTesting
		public SpecItemBuilder(MelnevoIssueId id) {
			CCSMAssert.isNotNull(id, "A specification item must have a non-empty ID.");
			// Uses a fixed creation time of 1 and empty url and parent.
			this.specItem = new SpecItem(id, 1, Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList(), "", "", Collections.emptyList());
		}

		/** Consumer for {@link SpecItem#getSubject()} */
		public SpecItemBuilder subject(String subject) {
			specItem.setSubject(subject);
			return this;
		}

		/** Consumer for {@link SpecItem#getDescription()} */
		public SpecItemBuilder description(String description) {
			specItem.setDescription(description);
			return this;
		}

		/** Consumer for {@link SpecItem#getAuthor()} */
		public SpecItemBuilder author(String author) {
			specItem.setAuthor(author);
			return this;
		}

		/** Consumer for {@link SpecItem#getAssignee()} */
		public SpecItemBuilder assignee(String assignee) {
			specItem.setAssignee(assignee);
			return this;
		}

		/** Consumer for {@link SpecItem#getAdditionalAssignees()} */
		public SpecItemBuilder additionalAssignees(List<String> assignees) {
			specItem.addAdditionalAssignees(assignees);
			return this;
		}

		/** Consumer for {@link SpecItem#getStatus()} */
		public SpecItemBuilder status(String status) {
			specItem.setStatus(status);
			return this;
		}

		/** Consumer for {@link SpecItem#getTypeInfo()} */
		public SpecItemBuilder typeInfo(MelnevoIssueTypeInfo typeInfo) {
			// Replaces any earlier type info; null is accepted and clears it.
			specItem.setTypeInfo(typeInfo);
			return this;
		}

		/** Consumer for {@link SpecItem#getUpdated()} */
		public SpecItemBuilder updated(long updated) {
			specItem.setUpdated(updated);
			return this;
		}

		/**
		 * Consumer for {@link SpecItem#getAdditionalFieldNames()} and
		 * {@link SpecItem#getAdditionalFieldValues()}
		 */
		public SpecItemBuilder customFields(List<ExternalToolIssueCustomField> customFields) {
			// Each field's name, value and type are recorded in the same iteration, keeping the
			// type list in step with the fields.
			for (ExternalToolIssueCustomField customField : customFields) {
				specItem.setCustomField(customField.getName(), customField.getValue());
				specItem.setAdditionalFieldType(customField.getType());
			}
			return this;
		}

		/** Consumer for {@link SpecItem#getLinkedSpecItems(String)} */
		public SpecItemBuilder linkedSpecItems(List<String> linkRoles, List<List<String>> linkedItems) {
			// Roles and groups are appended together so their indexes stay paired; unlike the JSON
			// constructor, this path does not check that the two lists have equal length.
			specItem.addLinkRoles(linkRoles);
			specItem.addLinkedSpecItems(linkedItems);
			return this;
		}

		/** Returns the constructed {@link SpecItem}. */
		public SpecItem build() {
			// Returns the same instance on every call, so builder calls after build() still change
			// the returned item.
			return specItem;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Exact class comparison means a SpecItem never equals an instance of a subclass such as
		// ManualTestCase.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		SpecItem specItem = (SpecItem) o;
		// Field types take no part here or in hashCode, which keeps the two consistent.
		return Objects.equals(additionalAssignees, specItem.additionalAssignees)
				&& Objects.equals(additionalParents, specItem.additionalParents)
				&& Objects.equals(linkRoles, specItem.linkRoles)
				&& Objects.equals(linkedSpecItems, specItem.linkedSpecItems)
				&& Objects.equals(typeInfo, specItem.typeInfo);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), additionalAssignees, additionalParents, linkRoles,
				linkedSpecItems, typeInfo);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Builds the string by reflection over the object's fields.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
