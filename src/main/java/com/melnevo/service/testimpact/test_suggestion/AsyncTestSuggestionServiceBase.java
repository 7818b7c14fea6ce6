package com.melnevo.service.testimpact.test_suggestion;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.index.utils.AsyncServiceJobRun;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.testimpact.TestReductionApiBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Base facade implementation for {@link IAsyncTestSuggestionServiceApi}.
 */
public abstract class AsyncTestSuggestionServiceBase<O extends ITestSuggestionJobOptions, S extends ITestSuggestionJobResultSummary>
		extends TestReductionApiBase implements IAsyncTestSuggestionServiceApi<O, S> {

	/** The project-ID as extracted from the URL. */
	@PathParam("project")
	private PublicProjectId project;

	/**
	 * The job is stored before it is optionally started, because startJob reads it back from the
	 * index and fails with NotFoundException if it is absent.
	 */
	@Override
	public String setupJob(O testMinimizationRequestOptions, boolean startImmediately, HttpServletRequest servletRequest)
			throws StorageException {
		TestSuggestionJobsIndex jobsIndex = openJobsIndex();

		TestSuggestionJobRun<S> job = new TestSuggestionJobRun<>(getUser().getUsername(),
				extractUserIp(servletRequest), DateTimeUtils.getClock().millis(), "");
		// Options are stored before the job entry, so any job visible in the jobs index already
		// has its options.
		storeJobOptions(job.getId(), testMinimizationRequestOptions);
		jobsIndex.setJob(job.getId(), job);
		if (startImmediately) {
			startJob(job.getId());
		}
		return job.getId();
	}

	@Override
	public void startJob(String jobId) throws StorageException {
		TestSuggestionJobRun<S> job = getJobRun(jobId);
		// The status and start time are written before scheduling, so the job reads as SCHEDULED
		// even before the scheduler picks it up.
		openJobsIndex()
				.setJob(jobId, job.withJobStatus(AsyncServiceJobRun.EJobStatus.SCHEDULED).withStartTimestamp(DateTimeUtils.getClock().millis()));

		JobDescriptor jobDescriptor = JobDescriptor.forProject(serviceInfo.getInternalId())
				.withPrivilegedTrigger(TestSuggestionTrigger.class)
				.withSchedulingReason(
						"Scheduled through the AsyncTestMinimizationService by the user '" + getUser().getUsername()
								+ "'.")
				.withParameter(job.getId()).build();

		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				jobDescriptor);
	}

	@Override
	public TestSuggestionJobRun<S> getJobRun(String jobId) throws StorageException {
		TestSuggestionJobRun<S> result = openJobsIndex().getJobWithId(jobId,
				getJobSummaryClass());
		if (result == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
		return result;
	}

	/**
	 * Asserts that the given test minimization job is still present.
	 */
	public void assertJobStillPresent(String jobId) throws StorageException {
		if (openJobsIndex().getJobWithId(jobId) == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
	}

	/**
	 * Asserts that the given test minimization job is still present and has status DONE.
	 */
	public void assertJobPresentAndDone(String jobId) throws StorageException {
		TestSuggestionJobRun<?> job = openJobsIndex().getJobWithId(jobId);
		if (job == null) {
			throw new NotFoundException(String.format("The queried job %s does not exist.", jobId));
		}
		if (job.getStatus() != AsyncServiceJobRun.EJobStatus.DONE) {
			throw new IllegalStateException(String.format("The queried job %s is not (yet) in status DONE.", jobId));
		}
	}

	/**
	 * Returns the {@link Class} of the {@link ITestSuggestionJobResultSummary} used in the implementation of this
	 * facade.
	 */
	protected abstract Class<S> getJobSummaryClass();

	@Override
	public O getJobOptions(String jobId) throws StorageException {
		O result = openJobOptionsIndex().getJobOptionsFor(jobId, getJobOptionsClass());
		if (result == null) {
			throw new NotFoundException(String.format("The queried options for job '%s' do no longer exist.", jobId));
		}
		return result;
	}

	/**
	 * Returns the {@link Class} of the {@link ITestSuggestionJobOptions} used in the implementation of this facade.
	 */
	protected abstract Class<O> getJobOptionsClass();

	/**
	 * Stores the requested options.
	 */
	protected void storeJobOptions(String jobId, O jobOptions) throws StorageException {
		// The end commit in the options is resolved before storing, so a job that runs later uses
		// the commit resolved at setup time.
		TestSuggestionEndCommitUtils.resolveEndCommit(jobOptions, getProjectStorageSystem());
		openJobOptionsIndex().setJobOptions(jobId, jobOptions);
	}

	@Override
	@RequiresProjectPermission(EProjectPermission.TEST_SELECTION_RANKING)
	public void stopAndDeleteJob(String jobId) throws StorageException {
		// Presence is checked through the options index, not the jobs index, so a job whose
		// options were already removed gives NotFoundException.
		checkJobStillPresent(jobId);
		// Removal runs in this order without a transaction, so a failure partway leaves the later
		// entries in place.
		openJobsIndex().removeJob(jobId);
		openJobOptionsIndex().removeJobOptions(jobId);
		openTestListIndex().clearRankingResult(jobId);
	}

	/**
	 * Accesses the {@link PrioritizedTestListIndex} of the project as specified at the endpoint.
	 */
	protected PrioritizedTestListIndex openTestListIndex() throws StorageException {
		// A null history access option opens the index without pinning a commit, unlike the
		// commit-specific openers below.
		return openProjectIndex(PrioritizedTestListIndex.class, null);
	}

	/**
	 * Accesses the {@link TestSuggestionJobOptionsIndex} of the project as specified at the endpoint.
	 */
	protected TestSuggestionJobOptionsIndex openJobOptionsIndex() throws StorageException {
		return openProjectIndex(TestSuggestionJobOptionsIndex.class, null);
	}

	/**
	 * Accesses the {@link TestSuggestionJobsIndex} of the project as specified at the endpoint.
	 */
	protected TestSuggestionJobsIndex openJobsIndex() throws StorageException {
		return openProjectIndex(TestSuggestionJobsIndex.class, null);
	}

	/**
	 * Opens the {@link TestHistoryIndex} at the specific commit in the project.
	 */
	protected TestHistoryIndex openTestHistoryIndex(CommitDescriptor resolvedCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		return openProjectIndex(TestHistoryIndex.class, historyAccessOption);
	}

	/**
	 * Opens the {@link ExecutionUnitIndex} at the specific commit in the project.
	 */
	protected ExecutionUnitIndex openExecutionUnitIndex(
			CommitDescriptor resolvedCommit) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(resolvedCommit);
		return openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);
	}

	/**
	 * Reads the user who set up the job.
	 */
	protected User readUserWhoSetUpJob(String jobId) throws StorageException {
		TestSuggestionJobRun<?> job = openJobsIndex().getJobWithId(jobId);
		if (job == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
		// A user no longer in the index is returned as a temporary user rather than causing a
		// failure.
		return getIndexLayer().openGlobalIndex(UserIndex.class)
				.getUserOrTemporaryUser(job.getUsername());
	}

	/**
	 * Checks if the job is still present and raises a not found exception otherwise.
	 */
	protected void checkJobStillPresent(String jobId) throws StorageException {
		if (openJobOptionsIndex().getJobOptionsFor(jobId) == null) {
			throw new NotFoundException(String.format("The queried job %s does no longer exist.", jobId));
		}
	}
}
