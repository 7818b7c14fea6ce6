/*
 * Serves debug endpoints for one project's scheduler: a text dump of assigned jobs, queued jobs,
 * pre-announced commits and a trace of how the next job would be picked, plus listing and deleting
 * job queue entries. Each request builds its own JobQueue from the project's progress index,
 * commit descriptor index, a TriggerCache and an AssignedJobs view, so nothing is kept between
 * requests. Deleting first requires the global scheduling mode to be paused and every requested id
 * to be found in the queue, and only then removes the jobs.
 */
package com.melnevo.service.system.scheduler.debug;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import com.melnevo.core.runtime.impl.scheduling.BestAssignableJobFinder;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.scheduling.RateLimitingSupport;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.parameter.TriggerIdDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Debug-purpose service to inspect the internal state of the Scheduler for a certain project to see why that project is not scheduled.
 */
@Path("api/projects/{project}/scheduler/debug/status")
public class DebugSchedulerStatusService extends DebugDumpServiceBase {

	@GET
	@Operation(
			summary = "Get a textual representation of the scheduler status for a single project.",
			description = "Returns a textual representation of the scheduler status " +
					"for a single project to help with debugging seemingly stuck scheduling.",
			tags = "Debugging"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getSchedulerStatus() throws StorageException {
		return getDebugDumpResults();
	}

	/**
	 * Prints four sections in a fixed order, each job as "triggerId: schedulingCommit" indented by
	 * two spaces. The AssignedJobs object printed first is the same one passed to the queue and
	 * the job finder, so all sections read assigned jobs through one object.
	 */
	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		// On a TriggerCompilationException, the sections already printed stay in the dump and the
		// stack trace is appended, rather than the request failing.
		try {
			InternalProjectId projectId = serviceInfo.getInternalId();
			AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(getIndexLayer(), projectId);

			writer.println("Assigned Jobs:");
			AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
			assignedJobs.getAllJobs().forEach(job -> writer.println("  " + job.getTriggerId() + ": " + job.getSchedulingCommit()));

			writer.println();
			writer.println("Scheduled Jobs:");
			CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(getIndexLayer(), projectId);
			TriggerCache triggerCache = new TriggerCache(projectId, getIndexLayer());
			JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs,
					new RateLimitingSupport());
			jobQueue.getAllJobs().forEach(job -> writer.println("  " + job.getTriggerId() + ": " + job.getSchedulingCommit()));

			writer.println();
			writer.println("Pre-Announcements:");
			jobQueue.getFirstPreAnnouncedCommits().forEach(commit -> writer.println("  " + commit));

			writer.println();
			writer.println("Next Scheduled Job:");
			// All jobs, not only privileged ones, are considered here, so the result answers "what
			// would be picked next" for a worker that takes any job.
			BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, jobQueue, triggerCache, commitDescriptorIndex,
					false, allAssignedJobsSupplier(getIndexLayer()));
			// String.indent puts two spaces before every line of a trace message and ends it with
			// a line break, which is why print is used here instead of println.
			jobFinder.setTraceWriter(message -> writer.print(message.indent(2)));
			// String concatenation writes "null" if the finder returns no job as null.
			writer.println("  Result: " + jobFinder.findBestAssignableJob());
		} catch (TriggerCompilationException e) {
			// The two leading line breaks set the error apart from whatever section was cut off.
			writer.println("\n\nFurther output failed due to exception: ");
			e.printStackTrace(writer);
		}
	}

	/**
	 * Don't actually read the assigned jobs as long as we don't need them.
	 */
	private static SupplierWithException<Collection<JobDescriptor>, StorageException> allAssignedJobsSupplier(
			IndexLayer indexLayer) {
		// Caches the result of the first get() in the field below, so one supplier scans the
		// assigned jobs of all projects at most once, and only if the finder actually asks for
		// them.
		return new SupplierWithException<>() {
			private Collection<JobDescriptor> retrieved = null;

			@Override
			public Collection<JobDescriptor> get() throws StorageException {
				if (retrieved == null) {
					retrieved = getAllAssignedJobs(indexLayer);
					// Null also marks "not yet loaded", so a null result would not be cached and
					// the full scan would run again on the next call.
					CCSMAssert.isNotNull(retrieved);
				}
				return retrieved;
			}

			// Walks every project in the project index, not only the current one, and collects the
			// assigned jobs of each; for example, projects with 3 and 2 assigned jobs give at most
			// 5 descriptors.
			private static Set<JobDescriptor> getAllAssignedJobs(IndexLayer indexLayer) throws StorageException {
				List<ScheduledJob> assignedJobs = new ArrayList<>();
				ProjectIndex projectIndex = indexLayer.openProjectIndex();
				for (InternalProjectId project : projectIndex.getAllInternalProjectIds()) {
					AnalysisProgressIndexBase projectProgressIndex = AnalysisProgressIndexBase.open(indexLayer, project);
					Set<ScheduledJob> allProjectJobs = new AssignedJobs(projectProgressIndex).getAllJobs();
					assignedJobs.addAll(allProjectJobs);
				}
				// Collecting into a set merges equal JobDescriptor values.
				return assignedJobs.stream().map(ScheduledJob::getJob).collect(Collectors.toSet());
			}
		};
	}

	/**
	 * Lists the queue sorted by job id: the whole queue when no trigger parameter is given,
	 * otherwise only the jobs for that trigger.
	 */
	@GET
	@Path("job-queue")
	@Operation(
			summary = "Get the list of scheduled jobs in the job queue.",
			tags = "Debugging"
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<ScheduledJob> getJobsInJobQueue(
			@Parameter(description = "Optional id of a trigger to filter by.")
			@QueryParam("trigger") TriggerIdDto triggerId
	) throws StorageException {
		JobQueue jobQueue = getJobQueue();

		Collection<ScheduledJob> jobs;
		if (triggerId == null) {
			jobs = jobQueue.getAllJobs();
		} else {
			// Jobs are matched by the trigger's full name.
			jobs = jobQueue.getJobsForTrigger(triggerId.get().getFullName());
		}

		// Sorting gives a stable order; queue ids 7, 3, 5 are returned as 3, 5, 7.
		return CollectionUtils.sort(jobs, Comparator.comparing(ScheduledJob::getId));
	}

	@DELETE
	@Path("job-queue")
	@Operation(
			summary = "Deletes jobs with the given IDs from the job queue. This is an expert service that should only be " +
					"used if all potential consequences of deleting the trigger outside of the scheduler have been " +
					"understood. The scheduler must be paused when calling this service.",
			tags = "Debugging"
	)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteJobFromJobQueue(
			@RequestBody(description = "The IDs of the jobs in the job queue to delete.")
			Set<Long> jobIds,
			@Parameter(description = "Whether pre-announcements should be discarded. This is only relevant for jobs" +
					" from pre-announcing triggers that have a non-null input commit. Defaults to true.")
			@QueryParam("discard-pre-announcements")
			@DefaultValue("true")
			boolean discardPreAnnouncements
	) throws StorageException {
		// The scheduling filter is read from the global worker index, so the pause check applies
		// to scheduling as a whole, not just to this project.
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);
		ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		if (projectSchedulingFilter.getSchedulingMode() != ProjectSchedulingFilter.ESchedulingMode.PAUSED) {
			throw new BadRequestException(
					"Scheduling mode must be " + ProjectSchedulingFilter.ESchedulingMode.PAUSED + " when deleting " +
							"jobs."
			);
		}

		// Only ids that appear in the current queue are recorded, which lets the check below find
		// the ids that are not there.
		Set<Long> seenJobIds = new HashSet<>();
		List<ScheduledJob> jobsToDelete = new ArrayList<>(jobIds.size());
		JobQueue jobQueue = getJobQueue();
		for (ScheduledJob job : jobQueue.getAllJobs()) {
			if (jobIds.contains(job.getId())) {
				jobsToDelete.add(job);
				seenJobIds.add(job.getId());
			}
		}

		// Any requested id that is not in the queue causes a 404 before any job is removed. For
		// example, asking for {1, 2, 9} when the queue holds 1 and 2 names 9 and deletes nothing.
		// An empty id set passes the check and removes nothing.
		Set<Long> missingJobIds = CollectionUtils.differenceSet(jobIds, seenJobIds);
		if (!missingJobIds.isEmpty()) {
			throw new NotFoundException("Unable to find jobs with IDs: " + StringUtils.concat(missingJobIds, ", "));
		}

		// Each job is removed and then its pre-announcements are discarded, one job after another.
		for (ScheduledJob job : jobsToDelete) {
			jobQueue.removeJob(job);
			// With the default of true, pre-announcements are discarded for every removed job.
			if (discardPreAnnouncements) {
				jobQueue.discardPreAnnouncements(job);
			}
		}
	}

	/**
	 * Builds the job queue the same way as the dump does. A trigger compilation failure becomes an
	 * HTTP 500 that carries the compiler's message and keeps the cause.
	 */
	private JobQueue getJobQueue() throws StorageException {
		try {
			InternalProjectId projectId = serviceInfo.getInternalId();

			AnalysisProgressIndexBase progressIndex = AnalysisProgressIndexBase.open(getIndexLayer(), projectId);
			CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(getIndexLayer(), projectId);
			TriggerCache triggerCache = new TriggerCache(projectId, getIndexLayer());
			AssignedJobs assignedJobs = new AssignedJobs(progressIndex);

			return new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs, new RateLimitingSupport());
		} catch (TriggerCompilationException e) {
			throw new InternalServerErrorException("Error while compiling triggers: " + e.getMessage(), e);
		}
	}

}
