/*
 * Collects findings results per path and turns them into prepared findings reports for import.
 * Each collectResults call merges that call's findings results into one entry of the shared
 * findingsResultsByPath map. Repeated calls for the same path keep adding to that entry.
 * getMigratedData then turns each path's merged entry into an ExternalAnalysisImportInfoFindings,
 * serializes it to JSON and wraps it in a PREPARSED report. All collectResults calls must
 * therefore happen before getMigratedData, or their findings are left out.
 */
package com.melnevo.index.external.input.external_storage.migration.migrators;

import com.melnevo.index.external.input.external_storage.migration.StorageBackendMigrationException;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Finds all {@link ExternalAnalysisResultFindings} instances, merges them per path and wraps them into a final import
 * info ({@link ExternalAnalysisImportInfoFindings}) with {@link EReportFormat#PREPARSED}.
 */
class FindingMigrator implements IExternalAnalysisResultsMigrator {
	/**
	 * File name of the report that holds the migrated findings.
	 */
	private static final String MIGRATED_FINDINGS_FILE_NAME = "migrated-findings.json";

	/**
	 * A map of paths to merged {@link ExternalAnalysisResultFindings}.
	 */
	private final Map<String, ExternalAnalysisResultFindings> findingsResultsByPath = new HashMap<>();

	@Override
	public void collectResults(ExternalAnalysisResults resultsToMigrate, String path) throws StorageBackendMigrationException {
		// reduce folds every findings result of this call into one; with none the Optional is
		// empty and the map is untouched. Map.merge then combines that result with any entry
		// already stored for the same path, e.g. 2 findings now plus 3 from an earlier call give
		// 5.
		resultsToMigrate.getByType(ExternalAnalysisResultFindings.class).stream().reduce(FindingMigrator::mergeFindingsResult)
				.ifPresent(findingsResults -> findingsResultsByPath.merge(path, findingsResults, FindingMigrator::mergeFindingsResult));
	}

	private static ExternalAnalysisResultFindings mergeFindingsResult(ExternalAnalysisResultFindings first,
																	  ExternalAnalysisResultFindings second) {
		// Concatenates without removing duplicates, keeping the first result's findings before the
		// second's; deleted findings are combined the same way.
		ArrayList<IndexFinding> findings = new ArrayList<>();
		findings.addAll(first.getData());
		findings.addAll(second.getData());

		ArrayList<IndexFinding> deletedFindings = new ArrayList<>();
		deletedFindings.addAll(first.getDeletedFindings());
		deletedFindings.addAll(second.getDeletedFindings());

		return new ExternalAnalysisResultFindings(findings, deletedFindings);
	}

	@Override
	public ExternalAnalysisImportInfos getMigratedData() {
		ExternalAnalysisImportInfos migratedData = new ExternalAnalysisImportInfos();
		// Each path gets its own builder, so each path's findings become a separate report rather
		// than one shared report.
		findingsResultsByPath.forEach((path, findingsResults) -> {
			ExternalAnalysisImportInfoReport.Builder builder =
					new ExternalAnalysisImportInfoReport.Builder("", EReportFormat.PREPARSED);
			// Every report uses the same fixed file name; they stay apart only because each is
			// built by a different builder.
			builder.addReport(MIGRATED_FINDINGS_FILE_NAME, JsonUtils.serializeToJSON(migrate(path, findingsResults)));
			migratedData.addAll(builder.build());
		});
		return migratedData;
	}

	/**
	 * Creates an {@link ExternalAnalysisImportInfoFindings} instance out of the
	 * {@link ExternalAnalysisResultFindings}.
	 */
	private static ExternalAnalysisImportInfoFindings migrate(String path,
															  ExternalAnalysisResultFindings result) {
		// The map key becomes the uniform path of the import info, so findings stay tied to the
		// path they were collected for.
		return new ExternalAnalysisImportInfoFindings(path, asDetachedFindings(result.getData()),
				asDetachedFindings(result.getDeletedFindings()));
	}

	private static ArrayList<DetachedFinding> asDetachedFindings(List<IndexFinding> result) {
		// The identity function does not convert the findings; it only changes the element type
		// from IndexFinding to DetachedFinding in the resulting list.
		return CollectionUtils.map(result, Function.identity());
	}

	@Override
	public Set<Class<? extends ExternalAnalysisResult<?>>> getHandledTypes() {
		// Only findings results are routed to this migrator, which is why collectResults reads
		// nothing but this type.
		return Collections.singleton(ExternalAnalysisResultFindings.class);
	}

}
