/*
 * Version-89 mirror of project metadata before migration, keyed by a string id with an optional
 * single alias, alias list and parent id. The JSON creator merges alias and aliases into one list
 * and sets alias to its first entry. It rejects an empty-string parent id. The copy constructor
 * rebuilds this form from V89ProjectInfoMigrated, mapping its internal id back to id and its
 * public ids back to aliases. Status flags keep their false defaults in both constructors.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Mirrored at version 89 for migration. */
public class V89ProjectInfoUnmigrated implements Serializable {

	private static final long serialVersionUID = 1;

	@JsonProperty
	String id;

	@JsonProperty
	@Nullable
	String alias;

	@JsonProperty
	@Nullable
	List<String> aliases;

	@JsonProperty
	@Nullable
	/** The id of the parent project to inherit from (if any). */
	String parentProjectId;

	@JsonProperty
	String name;

	@JsonProperty
	@Nullable
	String description;

	@JsonProperty
	long creationTimestamp;

	/**
	 * This flag and the two below are not set by either constructor, so they stay false unless
	 * Jackson binds them from JSON.
	 */
	@JsonProperty
	boolean deleting = false;

	@JsonProperty
	boolean reanalyzing = false;

	@JsonProperty
	boolean copyingData = false;

	/** Constructor used for JSON deserialization. */
	@JsonCreator
	public V89ProjectInfoUnmigrated(@JsonProperty String id, @JsonProperty String name,
									@JsonProperty String alias,
									@JsonProperty List<String> aliases,
									@JsonProperty String parentProjectId,
									@JsonProperty String description,
									@JsonProperty long creationTimestamp) {
		this.id = id;
		this.name = name;
		// Always a fresh non-null list, even when neither alias input is given.
		this.aliases = new ArrayList<>();

		// The single alias goes first. Duplicates are kept: alias "a" with aliases ["a", "b"]
		// yields ["a", "a", "b"].
		if (!StringUtils.isEmpty(alias)) {
			this.aliases.add(alias);
		}
		if (!CollectionUtils.isNullOrEmpty(aliases)) {
			this.aliases.addAll(aliases);
		}
		// alias is reset to the list head, so alias "" with aliases ["x"] ends up as "x"; with no
		// aliases at all it stays null.
		if (!this.aliases.isEmpty()) {
			this.alias = this.aliases.get(0);
		}

		this.parentProjectId = parentProjectId;
		this.description = description;
		this.creationTimestamp = creationTimestamp;
		// Null means no parent and passes; "" throws IllegalStateException after all fields have
		// already been assigned.
		if (parentProjectId != null) {
			Preconditions.checkState(!StringUtils.isEmpty(parentProjectId), "Can't have an " +
					"empty parent project id. Must be either null or a non-empty string.");
		}
	}

	/**
	 * Copy constructor
	 *
	 * @see V89ProjectInfoMigrated#V89ProjectInfoMigrated(V89ProjectInfoUnmigrated, com.melnevo.core.index.ProjectIndex)
	 */
	public V89ProjectInfoUnmigrated(V89ProjectInfoMigrated migrated) {
		id = migrated.internalId.toString();
		name = migrated.name;
		aliases = CollectionUtils.map(migrated.publicIds, ProjectIdBase::toString);
		// Assumes the migrated object has at least one public id; the first becomes the single
		// alias.
		alias = aliases.get(0);
		parentProjectId = Optional.ofNullable(migrated.parentProjectId).map(ProjectIdBase::toString).orElse(null);
		description = migrated.description;
		// The deleting, reanalyzing and copyingData flags are not copied and remain false.
		creationTimestamp = migrated.creationTimestamp;
	}

}
