/*
 * Works through the SAP test entries queued in the global temporary test-info index, asks the SAP
 * system for each entry's testwise coverage report, and turns each finished report into an upload
 * session that a separately scheduled integration job processes. If a report is not ready yet, the
 * trigger registers its own class in the periodic maintenance registry to run every minute, and
 * removes that registration once the queue is empty. Fetch failures are counted per test key in a
 * static counter shared by all executions. An entry is dropped from the queue after ten failures.
 * Each run ends with the index's cleanup of old and integrated reports.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cron.CronExpression;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.EExistingUploadHandling;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.upload_sessions.IExternalAnalysisImportSessionManager;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.repository.sap.abapsystem.importer.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Triggers the integration of testwise coverage obtained from the SAP system that was manually mapped.
 */
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

	/**
	 * Fires every minute; it is registered only while some SAP report is still pending, so the
	 * trigger keeps polling.
	 */
	private static final CronExpression MINUTELY_SCHEDULING_CRON_EXPRESSION = CronExpression.of("* * * * *");

	/**
	 * Partition into which the coverage session is uploaded, passed to the session creation
	 * parameters below.
	 */
	private static final String TARGET_PARTITION_FOR_COVERAGE_UPLOAD = "sap-coverage";

	/** Branch to which the coverage is uploaded. */
	private static final String TARGET_BRANCH_FOR_COVERAGE_UPLOAD = "master";

	/**
	 * Failure counts keyed by test key, shared by all instances; the counter lives only in memory,
	 * so counts start again from zero after a process restart.
	 */
	private static final CounterSet<String> RETRIES_COUNTER = new CounterSet<>();
	/**
	 * Once a key's counter reaches this value, its entry is removed and its coverage is never
	 * fetched.
	 */
	private static final int MAX_NUMBER_OF_FAILED_RETRIES = 10;

	private static final String MESSAGE_OF_COVERAGE_UPLOAD = "Upload of testwise SAP coverage";

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws SolmeRioException {
		// Only a SolmeRioException from the SAP fetch is caught per entry; any other exception
		// from one entry aborts the whole run before the retry cleanup below.
		TemporarySapTestInfoIndex sapTestIndex = indexLayer.openGlobalIndex(TemporarySapTestInfoIndex.class);

		for (ManualSapTestInfo testInfo : sapTestIndex.getTestsToBeFetched()) {
			fetchReportAndTriggerCoverageIntegration(testInfo, sapTestIndex);
		}

		// Runs after the loop so that it re-reads the queue after the loop's removals; while
		// entries remain, the minutely registration stays.
		unschedulePeriodicalRetry(sapTestIndex);
		sapTestIndex.removeOldAndIntegratedReports();
	}

	private void fetchReportAndTriggerCoverageIntegration(ManualSapTestInfo sapTestInfo,
														  TemporarySapTestInfoIndex sapTestIndex) throws SolmeRioException {
		// An entry whose project no longer resolves is deleted at once instead of being retried.
		if (indexLayer.openGlobalIndex(ProjectIndex.class).tryResolveProject(
				sapTestInfo.getProjectId()).isEmpty()) {
			sapTestIndex.removeTestInfo(sapTestInfo.makeKey());
			LOGGER.warn("Ignoring Manual Sap Test Info because the project with the id {} does not exist.",
					sapTestInfo.getProjectId());
			return;
		}
		SapTestwiseCoverageCommunicator sapTiaCommunicator = new SapTestwiseCoverageCommunicator(
				sapTestInfo.getProjectId(), sapTestInfo.getExecutingUser(), indexLayer);
		Pair<String, String> reportAndLogFromSapServer;
		try {
			// First value is either the report JSON or a status text, second is the SAP log.
			reportAndLogFromSapServer = sapTiaCommunicator.getCoverageReportWithLog(sapTestInfo.makeKey());
		} catch (SolmeRioException e) {
			// The entry stays queued unless this was its tenth failure; the caller's loop then
			// continues with the next entry.
			removeFromQueueIfRetriesExceeded(sapTestInfo.makeKey(), sapTestIndex, e);
			return;
		}

		String returnedReportOrStatusMessage = reportAndLogFromSapServer.getFirst();
		// Only this exact text means SAP has not finished; the entry is left as is and only the
		// minutely retry is ensured, while any other text is treated as a report.
		if (returnedReportOrStatusMessage.equals("Coverage report not yet generated.")) {
			schedulePeriodicalRetry();
		} else {
			String returnedLog = reportAndLogFromSapServer.getSecond();

			String report = returnedReportOrStatusMessage;

			LogManager.getLogger().info(returnedLog);

			try {
				// If the JSON cannot be parsed, the raw SAP text is kept and still stored and
				// integrated.
				report = asPartialReport(returnedReportOrStatusMessage);
			} catch (JsonSerializationException e) {
				LogManager.getLogger().error("Invalid JSON in testwise coverage report.", e);
			}

			sapTestInfo.setReport(report);
			sapTestInfo.setLogMessagesAfterProcessing(returnedLog);
			// Report and log are written back to the index before the upload, so they persist even
			// if integration throws.
			sapTestIndex.setTestInfo(sapTestInfo);

			integrateCoverageReport(sapTestInfo, report);
		}

	}

	@VisibleForTesting
	static String asPartialReport(@Language("JSON") String report) throws SolmeRioException {
		TestwiseCoverageReport testwiseCoverage = JsonUtils.deserializeFromJson(report, TestwiseCoverageReport.class);
		return JsonUtils.serializeToJSON(testwiseCoverage.asPartialReport());
	}

	private void integrateCoverageReport(ManualSapTestInfo sapTestInfo, String report) throws StorageException {
		// The predicate passed here returns false for every descriptor.
		ExternalAnalysisImportSessionManager sessionManager = new ExternalAnalysisImportSessionManager(indexLayer,
				sapTestInfo.getProjectId(), descriptor -> false);

		// Order matters: create the session, attach the report, commit it, mark it as scheduled
		// (asserted), and only then schedule the integration job for the session's commit.
		ExternalAnalysisSessionInfo session = createExternalAnalysisUploadSession(sapTestInfo, sessionManager);

		sessionManager.storeImportInfosForSession(session,
				new ExternalAnalysisImportInfoReport.Builder(null, EReportFormat.TESTWISE_COVERAGE).addReport(
						"SAP-Testwise-Coverage", report).build());
		sessionManager.commitSession(session.getSessionId());
		CCSMAssert.isTrue(sessionManager.markSessionAsScheduled(session.getSessionId()),
				"Could not mark session as scheduled.");
		JobDescriptor integrationJob = JobDescriptor.forProject(sapTestInfo.getProjectId()).withPrivilegedTrigger(
						IntegrateImportedAnalysisResultsTrigger.class)
				.withSchedulingReason("External testwise SAP coverage was downloaded.")
				.withCommit(ISchedulingCommit.plain(session.getCommit()))
				.build();

		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer, integrationJob);
	}

	/**
	 * Builds a session on the master branch at the test's start timestamp, in the coverage
	 * partition, with ACCUMULATE as handling for existing uploads; a rejected upload surfaces as
	 * an IllegalStateException.
	 */
	static @NonNull
	ExternalAnalysisSessionInfo createExternalAnalysisUploadSession(ManualSapTestInfo sapTestInfo,
																	ExternalAnalysisImportSessionManager uploadSessionManager) throws StorageException {
		try {
			return uploadSessionManager.createSession(
					new IExternalAnalysisImportSessionManager.SessionCreationParameters(
							null, TARGET_PARTITION_FOR_COVERAGE_UPLOAD, MESSAGE_OF_COVERAGE_UPLOAD, null,
							sapTestInfo.getExecutingUser(),
							new UnresolvedCommitDescriptor(TARGET_BRANCH_FOR_COVERAGE_UPLOAD,
									sapTestInfo.getStartTimestamp()),
							null, null, EExistingUploadHandling.ACCUMULATE));

		} catch (UploadRejectedException e) {
			throw new IllegalStateException(e);
		}
	}


	private void schedulePeriodicalRetry() {
		PeriodicMaintenanceJobRegistry jobRegistry = PeriodicMaintenanceJobRegistry.getInstance();
		// Looks one minute ahead and checks whether a job with this execution's trigger id is due
		// then, to avoid registering the class twice.
		long timestampNextMinute = System.currentTimeMillis() + 60 * 1000L;
		boolean periodicTrialAlreadyScheduled =
				jobRegistry.getScheduledJobs(timestampNextMinute)
						.stream()
						.anyMatch(job -> job.getTriggerId().equals(this.getContext().getTriggerId()));

		if (!periodicTrialAlreadyScheduled) {
			// Registers the class, so a fresh instance runs each minute, relying on the index
			// queue and the static counter for state.
			jobRegistry.addScheduledTrigger(MINUTELY_SCHEDULING_CRON_EXPRESSION.getExpression(), this.getClass());
		}
	}

	private void unschedulePeriodicalRetry(TemporarySapTestInfoIndex sapTestIndex) throws StorageException {

		// Only when no entries remain is the first registration of this class removed.
		if (sapTestIndex.getTestsToBeFetched().isEmpty()) {
			PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(this.getClass());
		}
	}

	/**
	 * For example, the third failure raises the count to 3, which is below 10, so the method
	 * returns; the tenth failure resets the counter and removes the entry.
	 */
	private static void removeFromQueueIfRetriesExceeded(String testKey, TemporarySapTestInfoIndex sapTestIndex,
														 SolmeRioException e) throws StorageException {
		RETRIES_COUNTER.inc(testKey);
		LogManager.getLogger().error("Failed executing remote function call (RFC) on SAP Server. This was retry #{}. " +
						"Will unschedule integration of {} after unsuccessful " + MAX_NUMBER_OF_FAILED_RETRIES +
						" retries. Coverage data will be lost.", RETRIES_COUNTER.getValue(testKey), testKey,
				e);
		if (RETRIES_COUNTER.getValue(testKey) < MAX_NUMBER_OF_FAILED_RETRIES) {
			return;
		}
		RETRIES_COUNTER.remove(testKey);
		sapTestIndex.removeTestInfo(testKey);
	}
}
