/*
 * Writes a plain-text dump of one project's scheduler state in four sections: assigned jobs,
 * queued jobs, first pre-announced commits, and a traced search for the next job. Each section
 * builds on the objects of the one before. AssignedJobs comes from the project's progress index,
 * JobQueue from that plus the commit descriptor index and a TriggerCache, and
 * BestAssignableJobFinder from all of them. The finder also gets a supplier that gathers assigned
 * jobs across every project once, on first request. A TriggerCompilationException ends the dump
 * with its stack trace, while StorageException goes on to the caller.
 */
package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import com.melnevo.core.runtime.impl.scheduling.BestAssignableJobFinder;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Project specific service enabling the display of textual debug information.
 * 
 */
@Path("api/projects/{project}/debug/scheduler-status")
public class DebugSchedulerStatusService extends DebugDumpServiceBase {

	/** Returns textual scheduler status information for the project for debugging information. */
	@GET
	@Operation(summary = "Get a texttual representation of the scheduler status for a single project.", description = "Returns a textual representation of the scheduler status for a single project to help with debugging seemingly stuck scheduling.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getSchedulerStatus() throws StorageException {
		return getDebugDumpResults();
	}

	/** Generates the scheduler status dump. */
	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		try {
			InternalProjectId projectId = serviceInfo.getInternalId();
			AnalysisProgressIndexBase progressIndex = getIndexLayer().openProgressIndex(projectId);

			writer.println("Assigned Jobs:");
			// This one instance is passed to the queue and to the finder below, so all sections
			// work from the same object.
			AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
			assignedJobs.getAllJobs()
					.forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			writer.println("Scheduled Jobs:");
			CommitDescriptorIndex commitDescriptorIndex = getIndexLayer().openCommitDescriptorIndex(projectId);
			TriggerCache triggerCache = new TriggerCache(projectId, getIndexLayer());
			JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs);
			jobQueue.getAllJobs()
					.forEach(job -> writer.println("  " + job.getTriggerName() + ": " + job.getSchedulingCommit()));
			writer.println();

			writer.println("Pre-Announcements:");
			jobQueue.getFirstPreAnnouncedCommits().forEach(commit -> writer.println("  " + commit));
			writer.println();

			writer.println("Next Scheduled Job:");
			// The finder gets a supplier instead of a collection, so jobs assigned in other
			// projects are loaded only if the finder asks for them.
			BestAssignableJobFinder jobFinder = new BestAssignableJobFinder(assignedJobs, jobQueue, triggerCache,
					commitDescriptorIndex, false, allAssignedJobsSupplier(getIndexLayer()));
			// String.indent adds two spaces to every line and ends each line with a newline, which
			// is why print is used instead of println.
			jobFinder.setTraceWriter(message -> writer.print(message.indent(2)));
			writer.println("  Result: " + jobFinder.findBestAssignableJob());

		} catch (TriggerCompilationException e) {
			writer.println("\n\nFurther output failed due to exception: ");
			e.printStackTrace(writer);
		}
	}

	/** Creates a supplier that lazily retrieves the jobs currently assigned in all projects. */
	private static SupplierWithException<Collection<JobDescriptor>, StorageException> allAssignedJobsSupplier(
			IndexLayer indexLayer) {
		// The cache lives in this anonymous instance, and each dump creates a new supplier, so
		// results are reused only within one dump.
		return new SupplierWithException<>() {

			/** In order to only evaluate assigned jobs once. */
			private Collection<JobDescriptor> retrieved = null;

			@Override
			public Collection<JobDescriptor> get() throws StorageException {
				// Null means not loaded yet. The assertion stops a null result from passing as
				// unloaded and triggering a reload on every call.
				if (retrieved == null) {
					retrieved = getAllAssignedJobs(indexLayer);
					CCSMAssert.isNotNull(retrieved);
				}
				return retrieved;
			}

			/** Collects the jobs currently assigned in all projects. */
			private static Set<JobDescriptor> getAllAssignedJobs(IndexLayer indexLayer) throws StorageException {
				// A storage failure in any single project aborts the whole collection.
				List<ScheduledJob> assignedJobs = new ArrayList<>();
				ProjectIndex projectIndex = indexLayer.openProjectIndex();
				for (InternalProjectId project : projectIndex.getAllInternalProjectIds()) {
					AnalysisProgressIndexBase projectProgressIndex = indexLayer.openProgressIndex(project);
					Set<ScheduledJob> allProjectJobs = new AssignedJobs(projectProgressIndex).getAllJobs();
					assignedJobs.addAll(allProjectJobs);
				}
				// Collecting into a set drops jobs that are equal as JobDescriptors, even if they
				// came from separate ScheduledJobs.
				return assignedJobs.stream().map(ScheduledJob::getJob).collect(Collectors.toSet());
			}
		};
	}

}
