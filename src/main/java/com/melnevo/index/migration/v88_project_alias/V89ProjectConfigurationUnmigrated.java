/*
 * Version-89 mirror of a project configuration before migration, keyed by a string id with an
 * optional single alias and alias list. Jackson fills it through the creator, which sets only
 * name, id and profile; the remaining fields are bound by their annotations. The copy constructor
 * rebuilds this form from a migrated configuration. It turns the internal id back into the string
 * id and the public ids back into aliases, so the two classes can be converted both ways.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** Mirrored at version 89 for migration. */
public class V89ProjectConfigurationUnmigrated implements Serializable {

	private static final long serialVersionUID = 1;

	@JsonProperty
	String name;

	@JsonProperty
	public String id;

	@JsonProperty
	@Nullable
	String alias;

	@JsonProperty
	@Nullable
	List<String> aliases;

	@JsonProperty
	/** The id of the parent project to inherit from (if any). */
	@Nullable
	String parentProjectId;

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
	public V89ProjectConfigurationUnmigrated(@JsonProperty String name, @JsonProperty String id,
											 @JsonProperty String profile) {
		this.name = name;
		this.id = id;
		this.profile = profile;
	}

	/**
	 * Copy constructor
	 *
	 * @see V89ProjectConfigurationMigrated#V89ProjectConfigurationMigrated(V89ProjectConfigurationUnmigrated)
	 */
	public V89ProjectConfigurationUnmigrated(V89ProjectConfigurationMigrated migrated) {
		name = migrated.name;
		// The internal id becomes the legacy id, not any of the former public ids.
		id = migrated.internalId.toString();
		// Reads index 0, relying on the migrated constructors always leaving at least one public
		// id.
		alias = migrated.publicIds.get(0).toString();
		// All public ids, including the first, become aliases. Example: public ids [bar, foo] give
		// alias "bar" and aliases [bar, foo].
		aliases = CollectionUtils.map(migrated.publicIds, ProjectIdBase::toString);
		// A missing parent stays null instead of becoming an empty string.
		parentProjectId = Optional.ofNullable(migrated.parentProjectId).map(ProjectIdBase::toString).orElse(null);
		description = migrated.description;
		profile = migrated.profile;
		embeddedProfile = migrated.embeddedProfile;
		metricThresholdConfiguration = migrated.metricThresholdConfiguration;
		analysisGranularity = migrated.analysisGranularity;
		// Adds into this object's own connector list, not the migrated one.
		connectors.addAll(migrated.connectors);
	}
}
