/*
 * Integrates the upload sessions of the scheduling commit that are closed and have no target
 * storage, then schedules the upload change synchronizer once. `execute` selects the sessions and
 * builds one `Integration` bound to the commit. `Integration` opens the commit's read indexes once
 * and reuses them for every session. For each session it expands raw reports into import infos,
 * turns those infos into results grouped by uniform path, and writes them into the upload index.
 * The inherited `messages` list is shared between `execute` and `Integration`: it is cleared per
 * session and filled during integration. `reportUnparseable` must be read right after `integrate`
 * returns, because the next call resets it.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.CoreConfiguration;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.report.ReportParserFactory;
import com.melnevo.index.report.parser.IPathPrefixedReportParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Integrates the committed upload sessions of the scheduling commit that are stored in Melnevo (not in an external
 * storage): parses their raw reports, adjusts the resulting data to the files' content at the commit, stores it in
 * the {@link ExternalAnalysisUploadIndex} under the session's commit, records the processing status and schedules the
 * change synchronizer of the external analysis uploads, which processes the new upload commit.
 */
public class IntegrateImportedAnalysisResultsTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// This commit both selects the sessions and fixes the historical view from which
		// `Integration` reads the token, line and model indexes.
		CommitDescriptor commit = jobDescriptor.getSchedulingCommit();
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorage
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		List<ExternalAnalysisSessionInfo> sessions = new ArrayList<>();
		for (ExternalAnalysisSessionInfo session : sessionIndex
				.getSessionInfos(sessionIndex.getSessionIdsByCommit(commit))) {
			// Open sessions may still receive data, and sessions with a target storage are
			// uploaded by the external storage path instead, so both are skipped here.
			if (!session.isOpen() && session.getTargetStorage().isEmpty()) {
				sessions.add(session);
			}
		}
		// Returning here also skips scheduling the change synchronizer, so a commit without
		// qualifying sessions causes no synchronization.
		if (sessions.isEmpty()) {
			LOGGER.info("No committed upload session to integrate for {}", commit);
			return;
		}

		// `Integration` is built only after the empty check because its constructor opens several
		// indexes; the same instance then serves all sessions.
		Integration integration = new Integration(projectStorage, commit);
		ExternalAnalysisStatusIndex statusIndex = projectStorage.openProjectIndex(ExternalAnalysisStatusIndex.class,
				null);
		for (ExternalAnalysisSessionInfo session : sessions) {
			// Clearing per session keeps each stored status limited to its own messages, including
			// those the result creator adds through `messages::add`.
			messages.clear();
			// The set is filled by a single `addAll`, so a session whose integration throws stores
			// its status with an empty type set.
			Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);
			boolean success;
			try {
				types.addAll(integration.integrate(session, sessionIndex.getImportInfos(session)));
				// A session fails if any of its reports was unparseable, even though results from
				// its other infos were stored. For example, one unknown-format report plus one
				// valid report stores the valid report's results and a false status.
				success = !integration.reportUnparseable;
			} catch (StorageException | RuntimeException e) {
				LOGGER.error("Failed to integrate upload session {}", session, e);
				messages.add("Fatal: " + e.getMessage());
				success = false;
			}
			storeProcessingStatus(success, session, commit, statusIndex, types);
		}

		// This runs once after the loop whatever the individual outcomes, even when every session
		// failed.
		ISchedulerCommunicator.getInstance().scheduleChangeSynchronizer(indexLayer,
				jobDescriptor.getInternalProjectId(),
				TriggerId.ofChangeSynchronizer(ExternalUploadChangeSynchronizer.class,
						EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId()),
				SchedulingReason.of("Scheduled due to integrated external analysis uploads"));
	}

	/** Integrates the sessions of one commit, reading the project's indexes at this commit. */
	private class Integration {

		private final ProjectStorageSystem projectStorage;

		private final CommitDescriptor commit;

		private final BasicTokenElementIndex basicTokenElementIndex;

		private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

		private final ImportInfoResultCreator resultCreator;

		private final ExternalAnalysisUploadIndex uploadIndex;

		private final ExternalAnalysisReportArchiveIndex archiveIndex;

		/** Whether a report of the last integrated session could not be parsed. */
		private boolean reportUnparseable;

		/**
		 * The token, line and Simulink indexes are read at the commit, while the upload and
		 * archive indexes are opened without a history option.
		 */
		private Integration(ProjectStorageSystem projectStorage, CommitDescriptor commit) throws StorageException {
			this.projectStorage = projectStorage;
			this.commit = commit;
			HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
			basicTokenElementIndex = projectStorage.openProjectIndex(BasicTokenElementIndex.class, atCommit);
			tokenElementLineInfoIndex = projectStorage.openProjectIndex(TokenElementLineInfoIndex.class, atCommit);
			// `messages::add` binds the outer list, so warnings from result creation land in the
			// messages of whichever session is being integrated.
			resultCreator = new ImportInfoResultCreator(basicTokenElementIndex, tokenElementLineInfoIndex,
					projectStorage.openProjectIndex(SimulinkModelInfoIndex.class, atCommit), messages::add);
			uploadIndex = projectStorage.openProjectIndex(ExternalAnalysisUploadIndex.class, null);
			archiveIndex = projectStorage.openProjectIndex(ExternalAnalysisReportArchiveIndex.class, null);
		}

		/**
		 * Stores the data of the session's import infos (by path) under the session's commit and returns the types of
		 * the stored results.
		 */
		private Set<EExternalAnalysisResultType> integrate(ExternalAnalysisSessionInfo session,
				Map<String, ExternalAnalysisImportInfos> importInfosByPath) throws StorageException {
			// The instance is reused across sessions, so without this reset one unparseable report
			// would fail every later session.
			reportUnparseable = false;
			List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();
			for (ExternalAnalysisImportInfos importInfos : importInfosByPath.values()) {
				for (ExternalAnalysisImportInfo<?> info : importInfos.getInfos()) {
					// A report is replaced by the infos its parser yields, which may be none; any
					// other info is kept as is.
					if (info instanceof ExternalAnalysisImportInfoReport report) {
						infos.addAll(parseReport(report));
					} else {
						infos.add(info);
					}
				}
			}

			// A `LinkedHashMap` keeps paths in the order they were first seen, which is the order
			// they are handed to the upload index.
			Map<String, ExternalAnalysisResults> resultsByPath = new LinkedHashMap<>();
			Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);
			for (ExternalAnalysisImportInfo<?> info : infos) {
				Optional<ExternalAnalysisResult<?>> result = resultCreator.createResult(info);
				// Infos for which no result is created are dropped and contribute no result type.
				if (result.isPresent()) {
					// Several infos with the same uniform path collect into one results object for
					// that path.
					resultsByPath.computeIfAbsent(info.getUniformPath(), path -> new ExternalAnalysisResults())
							.add(result.get());
					types.add(EExternalAnalysisResultType.forResultClass(result.get().getClass()));
				}
			}

			PairList<String, ExternalAnalysisResults> pathsAndResults = new PairList<>();
			resultsByPath.forEach(pathsAndResults::add);
			// The lookup of an existing commit info and its registration run together inside
			// `computeLocked`, so a later session for the same commit reuses the commit info
			// registered earlier.
			uploadIndex.computeLocked(() -> {
				Optional<ExternalAnalysisCommitInfo> existing = uploadIndex.getCommitInfo(session.getCommit());
				ExternalAnalysisCommitInfo commitInfo = existing.isPresent() ? existing.get()
						: uploadIndex.registerCommit(session.getCommit(), session.getUsername(),
								session.getMessageWithPartition(), session.getPartition(), session.getSessionId(),
								session.getUploadTimestamp());
				uploadIndex.setAnalysisResults(commitInfo, pathsAndResults);
				return commitInfo;
			});
			// The count is the number of paths with at least one result, not the number of infos.
			messages.add("Stored results of " + resultsByPath.size() + " files");
			return types;
		}

		/**
		 * Parses the raw report and archives it; returns its import infos (none if it cannot be parsed: the session's
		 * step then fails and the archived report is marked unparseable).
		 */
		private List<ExternalAnalysisImportInfo<?>> parseReport(ExternalAnalysisImportInfoReport report)
				throws StorageException {
			String reportPath = report.getReportUniformPath();
			// The report is archived before its format is checked, so unparseable reports are kept
			// too and can be marked by their archive path.
			String archivePath = archiveIndex.storeReport(commit, reportPath, report.getData());
			Optional<EReportFormat> format = EReportFormat.tryParse(report.getReportFormat());
			if (format.isEmpty()) {
				return rejectUnparseableReport(
						"Unknown format " + report.getReportFormat() + " of report " + reportPath, archivePath);
			}
			try {
				IReportParser parser = createParser(format.get(), report);
				// Parsing fills the parser's own state, which the next steps read through
				// `getRules` and `getInfos`.
				parser.parseStringReport(report.getData(), reportPath);
				updateAnalysisProfiles(parser);
				List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>(parser.getInfos().getInfos());
				// Line coverage derived from test-wise coverage is appended after the parser's own
				// infos.
				infos.addAll(AnalysisReportIntegrator.extractLineCoverageFromTestWiseCoverage(parser.getInfos()));
				return infos;
			} catch (ReportParserException | IllegalArgumentException e) {
				LOGGER.warn("Failed to parse report {} of format {}", reportPath, format.get(), e);
				return rejectUnparseableReport("Failed to parse report " + reportPath + ": " + e.getMessage(),
						archivePath);
			}
		}

		/**
		 * Adds the message, marks the archived report unparseable (failing the session's step) and returns no import
		 * infos.
		 */
		private List<ExternalAnalysisImportInfo<?>> rejectUnparseableReport(String message, String archivePath) {
			messages.add(message);
			archiveIndex.tryMarkReportUnparseable(commit, archivePath);
			// Setting the flag only fails the session's status; results from the session's other
			// infos are still stored.
			reportUnparseable = true;
			return Collections.emptyList();
		}

		private IReportParser createParser(EReportFormat format, ExternalAnalysisImportInfoReport report)
				throws StorageException {
			HistoryAccessOption atCommit = HistoryAccessOption.readCommit(commit);
			IReportParser parser = ReportParserFactory.createParser(format);
			// Each parser gets its own `TokenElementIndexCache` and a single-threaded executor,
			// and all its indexes are opened at the commit, matching the view used by the result
			// creator.
			parser.init(basicTokenElementIndex,
					new TokenElementIndexCache(projectStorage.openProjectIndex(TokenElementIndex.class, "content",
							atCommit), Collections.emptyList()),
					tokenElementLineInfoIndex, projectStorage.openProjectIndex(BinaryElementIndex.class, atCommit),
					projectStorage.openProjectIndex(PathLookupIndex.class, atCommit),
					projectStorage.openProjectIndex(TypeIndex.class, atCommit),
					indexLayer.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class),
					projectStorage.openProjectIndex(SimulinkModelInfoIndex.class, atCommit),
					projectStorage.openProjectIndex(MetaIndex.class, null),
					CoreConfiguration.hasDisabledImplausibleLinesCheck(projectStorage),
					ExecuteInParallelBatchesFunction.createSingleThreadedExecutor(), report.getRepositoryId());
			// Only parsers that support a path prefix receive the report's prefix; other parsers
			// ignore it.
			if (parser instanceof IPathPrefixedReportParser prefixedParser) {
				prefixedParser.setPathPrefix(report.getPathPrefix());
			}
			return parser;
		}

		/** Registers the rules of an external tool found by the parser in the project's analysis profiles. */
		private void updateAnalysisProfiles(IReportParser parser) throws StorageException {
			EAnalysisTool tool = parser.getAnalysisTool();
			// With no identified tool or no rules there is nothing to register, so the profile
			// updater is not created.
			if (tool == null || parser.getRules().isEmpty()) {
				return;
			}
			try {
				new AnalysisProfileUpdater(indexLayer).updateAnalysisProfiles(tool, parser.getRules(),
						AnalysisProfileUtils.getEmbeddedAnalysisProfiles(projectStorage));
			} catch (ProjectConfigurationException e) {
				LOGGER.warn("Failed to register rules of {} in the analysis profiles", tool, e);
				messages.add("Failed to register rules of " + tool + ": " + e.getMessage());
			}
		}
	}
}
