package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationCollector;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionReplacement;
import com.melnevo.migration.analysis_profile.finding.DataDrivenFindingMigration;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionDeletion;
import com.melnevo.migration.analysis_profile.finding.GlobalOptionReplacement;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Utility class that provides methods related to instance comparison BUT NOT depending on {@link
 * InstanceComparisonSnapshotCreationIndex}.
 */
public final class InstanceComparisonUtils {

	/**
	 * Takes the analysis profile to run the migrations. If it is null an empty Change object is returned.
	 *
	 * @param trimmedAnalysisProfileJson     the analysis profile json to migrate.
	 * @param anaysisProfileVersion          the version of the analysis profile to migrate from.
	 * @param globalStorageSystem            the index system to get the global registry of used migrations from.
	 */
	public static MigrationChanges collectChangesCausedByMigrations(
			@Nullable String trimmedAnalysisProfileJson,
			@Nullable EAnalysisProfileVersion anaysisProfileVersion,
			GlobalStorageSystem globalStorageSystem
	) {
		// The result is empty when no profile is given, so callers can treat "no profile" the same
		// as "no changes".
		MigrationChanges migrationChanges = MigrationChanges.create();
		if (trimmedAnalysisProfileJson == null) {
			return migrationChanges;
		}
		AnalysisProfileMigrationCollector migrationCollector = new AnalysisProfileMigrationCollector(globalStorageSystem);
		// The outer list holds one entry per profile version step and the inner list that step's
		// migrations. The loops keep that order, so later renames are added after earlier ones.
		List<List<? extends IJsonMigration>> allMigrations = migrationCollector.collectMigrations(
				trimmedAnalysisProfileJson, anaysisProfileVersion
		);
		for (List<? extends IJsonMigration> migrationsInVersion : allMigrations) {
			for (IJsonMigration migration : migrationsInVersion) {
				addMigrationIfSuited(migration, migrationChanges);
			}
		}
		return migrationChanges;
	}

	/** Collects all active analysis profiles and considers code scopes. */
	public static List<ObjectNode> getAnalysisProfilesCopeScopeAware(ObjectNode projectConfiguration) {
		List<ObjectNode> analysisProfileNodes = new ArrayList<>();
		// An embedded profile at the top level wins, and code scope profiles are then ignored. The
		// casts throw ClassCastException if the JSON has another shape.
		ObjectNode embeddedProfileNode = (ObjectNode) projectConfiguration.get("embeddedProfile");
		if (embeddedProfileNode != null) {
			analysisProfileNodes.add(embeddedProfileNode);
		} else {
			ArrayNode codeScopesNode = (ArrayNode) projectConfiguration.get("codeScopes");
			// A configuration with neither key fails here. A code scope without an embedded
			// profile adds a null entry to the list.
			CCSMAssert.isNotNull(codeScopesNode, "expected at least one code scope, found none");

			for (JsonNode codeScope : codeScopesNode) {
				analysisProfileNodes.add((ObjectNode) codeScope.get("embeddedProfile"));
			}
		}
		return analysisProfileNodes;
	}

	private static void addMigrationIfSuited(
			IJsonMigration migration,
			MigrationChanges migrationChangesToFill) {
		// A replacement that keeps its old option is skipped, because the old name is still valid
		// and there is nothing to report.
		if (migration instanceof ConfigurationOptionReplacement && ((ConfigurationOptionReplacement) migration).removeOldOption) {
			// only add if the old option is removed
			migrationChangesToFill.addConfigurationOptionRename((ConfigurationOptionReplacement) migration);
		} else if (migration instanceof GlobalOptionReplacement) {
			migrationChangesToFill.addGlobalOptionReplacement((GlobalOptionReplacement) migration);
		} else if (migration instanceof ConfigurationOptionDeletion) {
			migrationChangesToFill.addOptionDeletion(((ConfigurationOptionDeletion) migration).getOldGroupName(),
					((ConfigurationOptionDeletion) migration).getOldOptionName()
			);
		} else if (migration instanceof GlobalOptionDeletion) {
			// Data-driven migrations are opened up recursively, so nested migrations are handled
			// by the same rules. Any other migration type is ignored.
			migrationChangesToFill.addGlobalOptionDeletion(((GlobalOptionDeletion) migration).getOptionName());
		} else if (migration instanceof DataDrivenFindingMigration) {
			((DataDrivenFindingMigration) migration).getInnerMigrations()
					.forEach(
							innerMigration -> addMigrationIfSuited(innerMigration, migrationChangesToFill));
		}
	}

	private InstanceComparisonUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
