/*
 * Abstract base for per-project comparison contributions: it adds a project name to the
 * contributor and names every concrete subclass under a "type" property for polymorphic JSON.
 * computeComparisonResult builds a ProjectComparisonResult from three passes: entries only in this
 * instance, entries only in the other instance, and the differences between the two. Two static
 * helpers serve subclasses: serializeObject turns an object into a JSON tree restricted to the
 * instance comparison view, and collectMigrationChangesFor gathers migration changes over the
 * analysis profiles of a project configuration.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonUtils;
import com.melnevo.index.admin.instance_comparison.snapshot.MigrationChanges;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContribution;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.ObjectWriter;
import tools.jackson.databind.node.ObjectNode;

/**
 * Base class for all project instance comparison contributions.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// Each name here is the "type" value written to JSON. Renaming one stops older stored JSON
		// from being read, and a subclass missing from this list cannot be deserialized through
		// the base type.
		@JsonSubTypes.Type(value = FilePathsComparisonContribution.class, name = "FilePathsComparisonContribution"),
		@JsonSubTypes.Type(value = FindingsComparisonContribution.class, name = "FindingsComparisonContribution"),
		@JsonSubTypes.Type(value = LogErrorsComparisonContribution.class, name = "LogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = MetricsComparisonContribution.class, name = "MetricsComparisonContribution"),
		@JsonSubTypes.Type(value = RepositoryActivityComparisonContribution.class, name = "RepositoryActivityComparisonContribution"),
		@JsonSubTypes.Type(value = TestGapAnalysisComparisonContribution.class, name = "TestGapAnalysisComparisonContribution"),
		@JsonSubTypes.Type(value = ProjectConfigurationComparisonContribution.class, name = "ProjectConfigurationComparisonContribution"),
		@JsonSubTypes.Type(value = SpecItemComparisonContribution.class, name = "SpecItemComparisonContribution"),
})
@IndexValueClass
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;
	// Protected so that subclasses can reuse the same JSON property names.
	protected static final String PROJECT_PROPERTY = "project";
	protected static final String PROJECT_CONFIGURATION_PROPERTY = "projectConfiguration";

	@JsonProperty
	protected final String project;

	@JsonCreator
	protected ProjectComparisonContributionBase(@JsonProperty String contributor, @JsonProperty String project) {
		super(contributor);
		this.project = project;
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other,
			ComparisonContext context) {
		// The only-in-one-instance pass runs twice with the instances swapped, and the boolean
		// flag differs between the two calls.
		return new ProjectComparisonResult(contributor, project,
				(computeOnlyInOneInstance(this, other, true, context)),
				(computeOnlyInOneInstance(other, this, false, context)),
				(computeDiffs(this, other, context)));
	}

	@Override
	public final String getProject() {
		return project;
	}

	@Override
	public String toString() {
		return "Project comparison: " + project + ", " + contributor;
	}

	@Override
	public String makeContributionKey() {
		// Adding "#" and the project keeps keys distinct for one contributor across projects; for
		// example, base key K and project P give "K#P".
		return super.makeContributionKey() + "#" + project;
	}

	// Returns null for a null input.
	protected static ObjectNode serializeObject(@Nullable Object object) throws SolmeRioException {
		if (object == null) {
			return null;
		}
		ObjectMapper objectMapper = JsonUtils.getJsonMapper();
		// Writing to a string through the view and then reading it back as a tree keeps only the
		// properties included in InstanceComparisonView.
		ObjectWriter writer = objectMapper.writerWithView(SerializationViews.InstanceComparisonView.class);
		try {
			// The cast assumes the object serializes to a JSON object; an array or a scalar would
			// fail the cast.
			return (ObjectNode) objectMapper.readTree(writer.writeValueAsString(object));
		} catch (JacksonException e) {
			throw new SolmeRioException("Could not serialize object of type " + object.getClass().getName(), e);
		}
	}

	protected static MigrationChanges collectMigrationChangesFor(@Nullable ObjectNode projectConfiguration,
			@Nullable String analysisProfileVersion, GlobalStorageSystem globalStorageSystem) {

		// If either the configuration or the version is missing, an empty change set is returned
		// and no profile is examined.
		if (projectConfiguration == null || analysisProfileVersion == null) {
			return MigrationChanges.create();
		}

		MigrationChanges migrationChanges = MigrationChanges.create();

		for (ObjectNode analysisProfile : InstanceComparisonUtils.getAnalysisProfilesCopeScopeAware(
				projectConfiguration)) {
			// Each profile is turned back into a JSON string for the migration lookup.
			// EAnalysisProfileVersion.valueOf throws IllegalArgumentException for a version name
			// the enum does not know.
			MigrationChanges migrationChangesForThisCodeScope = InstanceComparisonUtils.collectChangesCausedByMigrations(
					JsonUtils.serializeToJSON(analysisProfile),
					EAnalysisProfileVersion.valueOf(analysisProfileVersion),
					globalStorageSystem);
			migrationChanges.addChanges(migrationChangesForThisCodeScope);
		}
		return migrationChanges;
	}
}
