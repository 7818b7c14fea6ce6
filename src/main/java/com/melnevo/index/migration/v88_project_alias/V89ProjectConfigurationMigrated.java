/*
 * Version-89 mirror of a project configuration after migration. A single string id plus alias
 * fields become an internal project id and a list of public ids. Jackson builds it through the
 * creator constructor, which fills in a random id when none was assigned. The copy constructors
 * convert the pre-migration form. Together with the reverse copy constructor in
 * V89ProjectConfigurationUnmigrated, this lets the migration move a configuration in either
 * direction.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Mirrored at version 89 for migration. */
public class V89ProjectConfigurationMigrated implements Serializable {

	private static final long serialVersionUID = 1;

	@JsonProperty
	String name;

	@JsonProperty
	InternalProjectId internalId;

	@JsonProperty
	List<PublicProjectId> publicIds;

	@JsonProperty
	/** The id of the parent project to inherit from (if any). */
	@Nullable
	PublicProjectId parentProjectId;

	@JsonProperty
	@Nullable
	String description;

	@JsonProperty
	String profile;

	@JsonProperty
	@Nullable
	AnalysisProfile embeddedProfile;

	@JsonProperty
	@Nullable
	MetricThresholdConfiguration metricThresholdConfiguration;

	@JsonProperty
	/** Determines when analysis results are stored for which the previous CC result is updated. */
	@Nullable
	V89CommitGranularityConfiguration analysisGranularity;

	@JsonProperty
	List<ConnectorConfiguration> connectors = new ArrayList<>();

	/** Constructor used for deserialization. */
	@JsonCreator
	public V89ProjectConfigurationMigrated(@JsonProperty String name,
										   @JsonProperty String internalId,
										   @JsonProperty List<String> publicIds,
										   @JsonProperty String profile) {
		this.name = name;
		// An empty id or the placeholder "Not yet assigned" is replaced by a random UUID string
		// before being wrapped, so every deserialized configuration ends up with an internal id.
		if (StringUtils.isEmpty(internalId) || internalId.equals("Not yet assigned")) {
			// Config did not have a valid id yet -> will be assigned in this constructor
			internalId = UUID.randomUUID().toString();
		}
		this.internalId = new InternalProjectId(internalId);
		// Goes through setPublicIds so that an empty list is rejected here as well.
		setPublicIds(PublicProjectId.of(publicIds));
		this.profile = profile;
	}

	/**
	 * Copy constructor
	 *
	 * @see V89ProjectConfigurationUnmigrated#V89ProjectConfigurationUnmigrated(V89ProjectConfigurationMigrated)
	 */
	public V89ProjectConfigurationMigrated(V89ProjectConfigurationUnmigrated unmigrated) {
		// Without an explicit id, a fresh internal id is created, so the old string id survives
		// only as a public id.
		this(unmigrated, InternalProjectId.create());
	}

	/**
	 * Copy constructor. Allows to set the internal project id.
	 *
	 * @see V89ProjectConfigurationUnmigrated#V89ProjectConfigurationUnmigrated(V89ProjectConfigurationMigrated)
	 */
	public V89ProjectConfigurationMigrated(V89ProjectConfigurationUnmigrated unmigrated,
										   InternalProjectId internalProjectId) {
		this.name = unmigrated.name;
		this.internalId = internalProjectId;
		this.publicIds = new ArrayList<>();
		// The legacy single alias is lifted into the list only when no list exists; this writes
		// back into the passed unmigrated object.
		if (CollectionUtils.isNullOrEmpty(unmigrated.aliases) && !StringUtils.isEmpty(unmigrated.alias)) {
			unmigrated.aliases = List.of(unmigrated.alias);
		}
		if (unmigrated.aliases != null) {
			publicIds.addAll(PublicProjectId.of(unmigrated.aliases));
		}
		// Example: id "foo" with aliases ["bar"] gives public ids [bar, foo]; aliases ["foo",
		// "bar"] gives [foo, bar]; no aliases at all gives [foo], so the list is never left empty.
		if (unmigrated.aliases == null || !unmigrated.aliases.contains(unmigrated.id)) {
			// Avoid adding the id twice if it is already among the aliases
			publicIds.add(new PublicProjectId(unmigrated.id));
		}
		// An empty parent string is stored as null, so "no parent" has a single representation.
		if (StringUtils.isEmpty(unmigrated.parentProjectId)) {
			this.parentProjectId = null;
		} else {
			this.parentProjectId = new PublicProjectId(unmigrated.parentProjectId);
		}
		this.description = unmigrated.description;
		this.profile = unmigrated.profile;
		this.embeddedProfile = unmigrated.embeddedProfile;
		this.metricThresholdConfiguration = unmigrated.metricThresholdConfiguration;
		this.analysisGranularity = unmigrated.analysisGranularity;
		// Connectors are added to this object's own list, not shared as the same list instance.
		this.connectors.addAll(unmigrated.connectors);
	}

	/**
	 * Throws IllegalStateException when the list is null or empty, keeping at least one public id
	 * that the reverse conversion reads at index 0.
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds), "At least one public ID needs to be " +
				"provided.");
		this.publicIds = publicIds;
	}
}
