/*
 * Runs one queued test suggestion job. The job id comes from the descriptor parameter, and the
 * job's state is held in the jobs index while its options are held in a separate options index
 * under the same id. A SCHEDULED job is first marked RUNNING, then dispatched by its options type
 * to a matching processor, and finally stored as DONE with the result summary and an emptied
 * progress stack. Any other job is not processed: unless it is already FAILED, it is marked
 * FAILED. Progress and failure messages go through a callback built over freshly opened handles to
 * both indexes.
 */
package com.melnevo.service.testimpact.test_suggestion;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.suggestion.ChangeBasedSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ChangeIndependentSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.EmbeddingClusteringSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobOptions;
import com.melnevo.index.testimpact.suggestion.ITestSuggestionJobResultSummary;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobRun;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.utils.AsyncServiceJobRun.EJobStatus;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.service.testimpact.JobProgressCallback;
import com.melnevo.service.testimpact.test_suggestion.job_processing.ChangeBasedSuggestionJobProcessor;
import com.melnevo.service.testimpact.test_suggestion.job_processing.ChangeIndependentSuggestionJobProcessor;
import com.melnevo.service.testimpact.test_suggestion.job_processing.EmbeddingClusteringSuggestionJobProcessor;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

public class TestSuggestionTrigger extends PrivilegedTriggerBase {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void execute() throws Exception {
        InternalProjectId projectId = this.jobDescriptor.getInternalProjectId();
        TestSuggestionJobsIndex jobsIndex = openJobIndex(projectId);
        String jobId = this.jobDescriptor.getParameter();
        TestSuggestionJobRun<?> job = jobsIndex.getJobWithId(jobId);
        if (job == null) {
            throw new StorageException(String.format("Job with id '%s' not found!", jobId));
        }
        // A job found in any state other than SCHEDULED is never run again. For example, a job
        // left RUNNING is switched to FAILED here, and a job already FAILED is left untouched.
        if (job.getStatus() != EJobStatus.SCHEDULED) {
            if (job.getStatus() != EJobStatus.FAILED) {
                jobsIndex.setJob(job.getId(), job.withJobStatus(EJobStatus.FAILED));
                LOGGER.warn(String.format("Unfinished test suggestion job %s set to FAILED.", job.getId()));
            }
            return;
        }

        // RUNNING is written before any user lookup or processing. This way, a crash later on
        // leaves the job in a state that the check above will turn into FAILED on a rerun.
        JobProgressCallback callback = setupProgressReporting(jobsIndex, job, projectId);

        // The top-level progress step is closed by try-with-resources, so it ends whether
        // processing returns or throws.
        try (JobProgressCallback ignored = callback.processStarts("Overall Progress")) {
            UserIndex userIndex = this.indexLayer.openGlobalIndex(UserIndex.class);
            // Processing runs in a storage context bound to the user named on the job, not to the
            // trigger's own identity.
            User user = userIndex.getUserOrTemporaryUser(job.getUsername());
            IStorageQueryContext storageQueryContext = IStorageQueryContext.create(this.indexLayer, projectId, user);
            ITestSuggestionJobResultSummary resultSummary = processJob(job, storageQueryContext, callback);
            // The job is read again instead of reusing the snapshot from the start of the method.
            // This keeps anything stored for it during processing, and requireNonNull fails loudly
            // if the entry has disappeared meanwhile.
            jobsIndex.setJob(jobId,
                    Objects.requireNonNull(jobsIndex.getJobWithId(jobId)).withJobStatus(EJobStatus.DONE)
                            .withProgressStack(Collections.emptyList()).withResultSummary(resultSummary));
        } catch (InterruptedException e) {
            callback.reportFailure(e.getMessage());
        } catch (Exception e) {
            callback.reportFailure(e.getMessage());
            throw e;
        }
    }

    /**
     * The switch has no default branch, so the compiler only accepts it if the options interface
     * permits exactly these three types. Adding a new options type therefore needs a new case
     * here. Only the change-independent processor runs without the parallel executor, and only
     * embedding clustering also needs the public project id.
     */
    private ITestSuggestionJobResultSummary processJob(TestSuggestionJobRun<?> job,
                                                       IStorageQueryContext storageQueryContext, JobProgressCallback callback)
            throws StorageException, AiModelResolutionException, InterruptedException {
        ITestSuggestionJobOptions jobOptions = loadJobOptions(job.getId());
        return switch (jobOptions) {
            case ChangeBasedSuggestionJobOptions changeBasedOptions ->
                    new ChangeBasedSuggestionJobProcessor(storageQueryContext, callback, getParallelTaskExecutor())
                            .process(job, changeBasedOptions);
            case ChangeIndependentSuggestionJobOptions changeIndependentOptions ->
                    new ChangeIndependentSuggestionJobProcessor(storageQueryContext, callback).process(job,
                            changeIndependentOptions);
            case EmbeddingClusteringSuggestionJobOptions embeddingClusteringOptions ->
                    new EmbeddingClusteringSuggestionJobProcessor(storageQueryContext, callback,
                            getParallelTaskExecutor(), getPublicProjectId()).process(job, embeddingClusteringOptions);
        };
    }

    /**
     * Looks the project up by the descriptor's internal id without public-id resolution. An empty
     * result means the trigger's own project is unknown, which is treated as a storage error.
     */
    private PublicProjectId getPublicProjectId() throws StorageException {
        Optional<ProjectInfo> project =
                indexLayer.openProjectIndex().getProjectWithoutPublicIdResolution(jobDescriptor.getInternalProjectId());
        if (project.isEmpty()) {
            throw new StorageException(
                    "Could not open project, although we should run in the context of " + jobDescriptor.getInternalProjectId());
        }
        return project.get().getPrimaryPublicId();
    }

    /**
     * Options live apart from the job run, so a job whose options entry is missing fails here
     * before any processor is built.
     */
    private @NonNull ITestSuggestionJobOptions loadJobOptions(String jobId) throws StorageException {
        TestSuggestionJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(this.jobDescriptor.getInternalProjectId());
        ITestSuggestionJobOptions options = jobOptionsIndex.getJobOptionsFor(jobId);
        if (options == null) {
            throw new StorageException(String.format("No options for job with id '%s' found!", jobId));
        }
        return options;
    }

    /**
     * Resets the progress stack together with the status, so entries written before this run are
     * not shown as current progress.
     */
    private @NonNull JobProgressCallback setupProgressReporting(TestSuggestionJobsIndex jobsIndex,
                                                                TestSuggestionJobRun<?> job, InternalProjectId projectId) throws StorageException {
        jobsIndex.setJob(job.getId(),
                job.withJobStatus(EJobStatus.RUNNING).withProgressStack(Collections.emptyList()));
        return this.createMinimizationProgressCallback(projectId, job);
    }

    /**
     * Opens its own index handles for the callback rather than sharing the caller's jobs index
     * handle.
     */
    private JobProgressCallback createMinimizationProgressCallback(InternalProjectId projectId,
                                                                   TestSuggestionJobRun<?> initialJob) throws StorageException {
        TestSuggestionJobsIndex jobIndex = openJobIndex(projectId);
        TestSuggestionJobOptionsIndex jobOptionsIndex = openJobOptionsIndex(projectId);
        return new AsyncJobProgressCallback<>(initialJob.getId(), jobIndex, jobOptionsIndex);
    }

    private TestSuggestionJobsIndex openJobIndex(InternalProjectId projectId) throws StorageException {
        return this.indexLayer.openProjectStorageSystem(projectId)
                .openProjectIndex(TestSuggestionJobsIndex.class, null);
    }

    private TestSuggestionJobOptionsIndex openJobOptionsIndex(InternalProjectId projectId)
            throws StorageException {
        return this.indexLayer.openProjectStorageSystem(projectId)
                .openProjectIndex(TestSuggestionJobOptionsIndex.class, null);
    }

    /**
     * A failed run is not rescheduled. A rerun would find the job no longer SCHEDULED and would
     * only mark it FAILED anyway.
     */
    @Override
    public boolean shouldRescheduleOnError() {
        return false;
    }

    @Override
    public ETriggerConcurrency getConcurrency() {
        return ETriggerConcurrency.MAINTENANCE;
    }

    /**
     * Lists every store the trigger may write. The prioritized test list index is never opened in
     * this class itself but still has to be listed here.
     */
    @Override
    public Set<String> getWriteStores() {
        return ImmutableSet.of(getIndexName(TestSuggestionJobOptionsIndex.class),
                getIndexName(TestSuggestionJobsIndex.class), getIndexName(PrioritizedTestListIndex.class));
    }

    /**
     * The store name is read from the index annotation on the given index class.
     */
    private static <I extends IStorageIndex> String getIndexName(Class<I> indexClass) {
        return IStorageIndex.getIndexAnnotation(indexClass).name();
    }
}
