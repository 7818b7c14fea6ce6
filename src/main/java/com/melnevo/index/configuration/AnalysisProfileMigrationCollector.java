package com.melnevo.index.configuration;

import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Collects {@link IJsonMigration} instances from migrators without mutating the profile snapshot.
 * Errors are logged and collection continues.
 */
public class AnalysisProfileMigrationCollector {

	private final Logger logger = LogManager.getLogger(getClass());

	private final GlobalStorageSystem globalStorageSystem;

	public AnalysisProfileMigrationCollector(GlobalStorageSystem globalStorageSystem) {
		// Fails at construction if no storage system is given.
		this.globalStorageSystem = Objects.requireNonNull(globalStorageSystem, "globalStorageSystem");
	}

	/**
	 * Collects {@link IJsonMigration} instances for all migrations from
	 * {@code fromVersionExclusive} (exclusive) up to and including the latest version, in the order in which they
	 * should be replayed by the client. Skips migrator versions without {@link JsonMigrator} (for example migrations
	 * implemented only as a string stream transform).
	 * <p>
	 * The {@code analysisProfileJson} snapshot is only passed to the migrators and is never mutated.
	 * Migrators operate on throwaway copies of the JSON text.
	 */
	public List<List<? extends IJsonMigration>> collectMigrations(
			String analysisProfileJson,
			EAnalysisProfileVersion fromVersionExclusive
	) {
		List<List<? extends IJsonMigration>> migrations = new ArrayList<>();

		List<EAnalysisProfileVersion> includedMigrations = collectProfileVersions(fromVersionExclusive);
		if (includedMigrations.isEmpty()) {
			return migrations;
		}

		// Each version's migrator sees the JSON as migrated by all earlier versions, so the loop
		// must keep version order.
		String json = analysisProfileJson;
		for (EAnalysisProfileVersion version : includedMigrations) {
			json = processVersion(version, json, migrations);
		}
		return migrations;
	}

	private String processVersion(
			EAnalysisProfileVersion version,
			String json,
			List<List<? extends IJsonMigration>> result
	) {
		try {
			// The migrator is created from the current JSON, which can make the collected
			// migrations depend on the profile content.
			IJsonMigrator migrator = version.getMigrator(json, EAnalysisProfileVersion.context(globalStorageSystem));
			List<? extends IJsonMigration> collected = null;
			// Only JsonMigrator exposes structured migrations; the other migrator kinds add no
			// entry, so the result can hold fewer lists than versions.
			switch (migrator) { // figure out the right migrator type so we know how to extract migrations
				case JsonMigrator jsonMigrator -> collected = new ArrayList<>(jsonMigrator.getMigrations());
				case JsonMigratorWithKnownResult ignored -> {
					// No structured migrations available, nothing to collect from this version
				}
				case CustomJsonMigrator customMigrator -> {
					// No structured migrations available, nothing to collect from this migrator
				}
			}
			// Migration runs after collection so the next version starts from the migrated text.
			json = migrator.migrate(json);
			if (collected != null) {
				result.add(collected);
			}
		} catch (MigrationException e) {
			// On failure the JSON from before this version is passed on unchanged and the
			// remaining versions still run.
			logger.error("Instance comparison: Error during re-play of migration, ignoring migrations from {}",
					version, e);
		}
		return json;
	}

	/**
	 * Collects all {@link EAnalysisProfileVersion}s from the {@code fromVersionExclusive} (exclusive)
	 * up to and including the latest version.
	 *
	 * @return the versions to consider, potentially empty list if no later versions exist
	 */
	private static List<EAnalysisProfileVersion> collectProfileVersions(EAnalysisProfileVersion fromVersionExclusive) {
		List<EAnalysisProfileVersion> values = Arrays.asList(EAnalysisProfileVersion.values());
		// Everything after the given version in enum order, for example ordinal 3 of 6 values
		// gives ordinals 4 and 5; the last version gives an empty list.
		return new ArrayList<>(values.subList(fromVersionExclusive.ordinal() + 1, values.size()));
	}
}
