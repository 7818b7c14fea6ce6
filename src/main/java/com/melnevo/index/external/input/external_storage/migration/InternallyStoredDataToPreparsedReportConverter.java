package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoExecutionUnit;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoIssues;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoSpecItems;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoTestExecution;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.external.result.ExternalAnalysisResultDependencyInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.external.result.ExternalAnalysisResultMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;
import com.melnevo.index.external.result.ExternalAnalysisResultSpecItems;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;
import com.melnevo.index.external.result.ExternalAnalysisResults;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class takes all internally stored data for all commits in an upload cluster for one partition and converts
 * them into a {@link ExternalAnalysisImportInfos} object that contains {@link ExternalAnalysisImportInfoReport}s.
 */
final class InternallyStoredDataToPreparsedReportConverter {

	/**
	 * Every preparsed report produced by the migration uses this same file name.
	 */
	private static final String PREPARSED_REPORT_FILE_NAME = "migrated-preparsed.json";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Takes a list of {@link InternallyStoredExternalAnalysisData} (this data stems from the internal storage) and
	 * converts it into {@link ExternalAnalysisImportInfos} which are uploaded to external storage.
	 * This mimics the processing of external storage upload bypassing the need for the import-definitions which
	 * are already included in the stored data.
	 */
	public static ExternalAnalysisImportInfos convert(CommitDescriptor commit, String partition,
			List<InternallyStoredExternalAnalysisData> dataForCommit) {
		// The entry message is reused in traceExit so both log lines pair up.
		var entryMessage = LOGGER.traceEntry("Converting internally stored data for partition '{}' and commit '{}'.",
				partition, commit);

		ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
		// Each entry's infos are appended, so an entry whose results are all empty contributes
		// nothing.
		for (InternallyStoredExternalAnalysisData data : dataForCommit) {
			// For each archive, we create a pre-parsed report that contains all entries found in that archive
			importInfos.addAll(toPreparsedReport(data.path(), data.results()));
		}

		LOGGER.traceExit(entryMessage, "Created %s preparsed import info(s).".formatted(importInfos.getInfos().size()));
		return importInfos;
	}

	/**
	 * Converts a single {@link ExternalAnalysisResults} object (which contains data from one archive) into
	 * an {@link ExternalAnalysisImportInfoReport} that contains all data.
	 */
	@VisibleForTesting
	static ExternalAnalysisImportInfos toPreparsedReport(String path, ExternalAnalysisResults results) {
		// Each result becomes one import info, all sharing the archive path of this entry.
		List<ExternalAnalysisImportInfo<?>> importInfos = new ArrayList<>();
		// We sort the internal types to ensure we always create the same output. This makes unit testing easier,
		// because otherwise the ExternalAnalysisImportInfo objects are created in non-deterministic order.
		for (String canonicalTypeName : CollectionUtils.sort(results.getCanonicalTypeNames())) {
			for (ExternalAnalysisResult<?> result : results.getByType(canonicalTypeName)) {
				importInfos.add(toImportInfo(result, path));
			}
		}
		// Without this check an archive with no results would still produce an empty preparsed
		// report; the caller relies on emptiness to skip commits.
		if (importInfos.isEmpty()) {
			return new ExternalAnalysisImportInfos();
		}
		return ExternalAnalysisImportInfoReport
				.buildPreparsedReport(PREPARSED_REPORT_FILE_NAME, importInfos);
	}

	/**
	 * Converts the {@link ExternalAnalysisResult} to a matching {@link ExternalAnalysisImportInfo}.
	 */
	private static ExternalAnalysisImportInfo<?> toImportInfo(ExternalAnalysisResult<?> result, String path) {
		// A switch without a default compiles only if the listed cases cover every permitted
		// subtype of ExternalAnalysisResult; a new result type must be added here.
		return switch (result) {
			case ExternalAnalysisResultCompileCommand compileCommand ->
					new ExternalAnalysisImportInfoCompilationCommand(path, compileCommand.getData());
			case ExternalAnalysisResultDependencyInfo dependencyInfo ->
					new ExternalAnalysisImportInfoDependencyInfo(path, dependencyInfo.getData());
			case ExternalAnalysisResultExecutionUnit executionUnit ->
					new ExternalAnalysisImportInfoExecutionUnit(path, executionUnit.getData());
			case ExternalAnalysisResultFindings findings ->
					new ExternalAnalysisImportInfoFindings(path, findings.getData(),
							findings.getDeletedFindings());
			case ExternalAnalysisResultIssues issues ->
					new ExternalAnalysisImportInfoIssues(path, issues.getData(), issues.getConnectorId());
			case ExternalAnalysisResultSpecItems specItems ->
					new ExternalAnalysisImportInfoSpecItems(path, specItems.getData(), specItems.getConnectorId());
			case ExternalAnalysisResultLineCoverage lineCoverage ->
					new ExternalAnalysisImportInfoLineCoverage(path, lineCoverage.getData());
			case ExternalAnalysisResultProbeCoverage probeCoverage ->
					new ExternalAnalysisImportInfoProbeCoverage(path, probeCoverage.getData());
			case ExternalAnalysisResultMultiFileRangeCoverage testwiseCoverage ->
					new ExternalAnalysisImportInfoMultiFileRangeCoverage(path, testwiseCoverage.getData(),
							testwiseCoverage.isPartOfPartialReport(), testwiseCoverage.isPartOfMethodAccurateReport());
			case ExternalAnalysisResultTestExecution testExecution ->
					new ExternalAnalysisImportInfoTestExecution(path, testExecution.getData(),
							testExecution.isPartOfPartialReport());
			case ExternalAnalysisResultMetrics metrics ->
					new ExternalAnalysisImportInfoMetrics(path, metrics.getData());
			// Metric schema changes take no path, unlike every other info type.
			case ExternalAnalysisResultMetricSchemaChange metricSchemaChange ->
					new ExternalAnalysisImportInfoMetricSchemaChange(metricSchemaChange.getData());
			case ExternalAnalysisResultProcessStepInfo processStepInfo ->
					new ExternalAnalysisImportInfoProcessStepInfo(path, processStepInfo.getData());
			case ExternalAnalysisResultSimulinkCodeGeneration codeGeneration ->
					new ExternalAnalysisSimulinkCodeGenerationTraceInfo(path, codeGeneration.getData());
		};
	}

	/**
	 * Accumulation of internally stored data from an external analysis upload for one commit.
	 */
	record InternallyStoredExternalAnalysisData(String path, ExternalAnalysisResults results) {
	}

}
