/*
 * Migrates the results stored for one partition and commit by reading the commit's info from the
 * upload index, loading the stored results for every file path it contains, and dropping paths
 * that have no results. Each remaining path's results go to migrators chosen from the results'
 * canonical type names. The migrators build up in one map keyed by class, so each class collects
 * across all paths. Once every path is processed, each migrator's migrated data is merged into one
 * ExternalAnalysisImportInfos. A migrator that throws is logged and skipped, so the outcome can be
 * partial.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.external_storage.migration.migrators.ExternalAnalysisResultsMigratorProvider;
import com.melnevo.index.external.input.external_storage.migration.migrators.IExternalAnalysisResultsMigrator;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Migrates the internally stored data of a single partition and {@link CommitDescriptor} already stored in the
 * old storage layout into an {@link ExternalAnalysisImportInfos} instance.
 */
@NullMarked
/* package */ class InternallyStoredDataMigrator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final String partition;
	private final CommitDescriptor commit;
	/**
	 * Keyed by migrator class, so each class is kept once. The map is never cleared, so a second
	 * migrate call on the same instance reuses the migrators already loaded.
	 */
	private final Map<Class<? extends IExternalAnalysisResultsMigrator>, IExternalAnalysisResultsMigrator> migrators = new HashMap<>();

	public InternallyStoredDataMigrator(String partition, CommitDescriptor commit) {
		this.partition = partition;
		this.commit = commit;
	}

	/**
	 * A StorageException can only come from reading the stored data; failures during migration are
	 * logged instead of thrown.
	 */
	public ExternalAnalysisImportInfos migrate(ExternalAnalysisUploadIndex uploadIndex) throws StorageException {
		return migrate(readInternallyStoredData(uploadIndex));
	}

	private ExternalAnalysisImportInfos migrate(List<InternallyStoredExternalAnalysisData> internallyStoredData) {
		LOGGER.trace("Migrating internally stored data for partition '{}' and commit '{}'.", partition, commit);

		for (InternallyStoredExternalAnalysisData data : internallyStoredData) {
			String currentPath = data.path();
			ExternalAnalysisResults resultsForCurrentPath = data.results();

			// Migrators are added path by path, and the loop below hands this path's results to
			// every migrator loaded so far. A migrator first loaded for a later path therefore
			// never sees the results of earlier paths.
			loadMigratorsForResults(resultsForCurrentPath);
			LOGGER.trace("Using migrators: {}", migrators);
			for (IExternalAnalysisResultsMigrator migrator : migrators.values()) {
				try {
					migrator.collectResults(resultsForCurrentPath, currentPath);
				} catch (StorageBackendMigrationException e) {
					String errorMessage = "Unable to migrate partition %s in commit %s".formatted(partition, commit);
					LOGGER.error(errorMessage, e);
				}
			}
		}

		// With no stored data no migrator is ever loaded, and an empty ExternalAnalysisImportInfos
		// is returned.
		ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
		migrators.values().forEach(migrator -> {
			try {
				importInfos.addAll(migrator.getMigratedData());
			} catch (StorageBackendMigrationException e) {
				String errorMessage = "Unable to migrate partition %s in commit %s".formatted(partition, commit);
				LOGGER.error(errorMessage, e);
			}
		});
		return importInfos;
	}

	private void loadMigratorsForResults(ExternalAnalysisResults results) {
		Set<IExternalAnalysisResultsMigrator> newMigrators = ExternalAnalysisResultsMigratorProvider
				.getMigratorsFor(results.getCanonicalTypeNames());
		for (IExternalAnalysisResultsMigrator migrator : newMigrators) {
			// An instance already holding collected results is never replaced by another instance
			// of the same class.
			if (!migrators.containsKey(migrator.getClass())) {
				migrators.put(migrator.getClass(), migrator);
			}
		}
	}

	private List<InternallyStoredExternalAnalysisData> readInternallyStoredData(ExternalAnalysisUploadIndex uploadIndex)
			throws StorageException {
		Optional<ExternalAnalysisCommitInfo> storedCommitInfo = uploadIndex.getCommitInfo(commit);

		// This empty list makes migrate return empty import infos.
		if (storedCommitInfo.isEmpty()) {
			LOGGER.warn("Found no internally stored upload for commit '{}', so there is nothing to migrate.", commit);
			return Collections.emptyList();
		}

		ExternalAnalysisCommitInfo commitInfo = storedCommitInfo.get();

		Set<String> allElementPaths = commitInfo.getContainedFilePaths();
		// The results list is paired element by element with the paths, in the set's iteration
		// order.
		List<@Nullable ExternalAnalysisResults> analysisResults = uploadIndex.getAnalysisResults(commitInfo,
				allElementPaths);

		List<InternallyStoredExternalAnalysisData> internallyStoredData = new ArrayList<>();
		CollectionUtils.forEach(allElementPaths, analysisResults, (path, result) -> {
			// A null entry means no results are stored for that path, so no migrator ever sees the
			// path.
			if (result == null) {
				LOGGER.warn("Found no internally stored results for path '{}' of commit '{}', so it is skipped.", path,
						commit);
				return;
			}
			internallyStoredData.add(new InternallyStoredExternalAnalysisData(path, result));
		});

		return internallyStoredData;
	}

	/**
	 * Pairs a stored file path with the analysis results read for it.
	 */
	private record InternallyStoredExternalAnalysisData(String path, ExternalAnalysisResults results) {
	}
}
