/*
 * Provides an HTML form and a form-POST endpoint that force a project rollback to a given commit,
 * and holds the rollback routine shared with the all-branches variant. That routine checks that
 * the project exists, rejects timestamps in a suspicious low range, and resolves each descriptor
 * exactly against the project storage. It then builds a rollback request that marks the resolved
 * commits as exclusive and all their child commits as inclusive. The request is wrapped in a job
 * scheduled on the index layer, and a critical event carrying the rollback ID is logged
 * afterwards.
 */
package com.melnevo.service.admin.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.core.user.User;
import com.melnevo.core.utils.UnresolvableCommitDescriptorException;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.service.admin.ServerRenderedPageServiceBase;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.ICriticalEventLogger;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A debug service that allows to force a rollback to a given commit in a project of Melnevo. This should only be used
 * for debugging and recovery operations.
 */
@Path("api/projects/{project}/admin/debug/force-rollback")
public class ForceRollbackService extends ServerRenderedPageServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Context
	private ICriticalEventLogger criticalEventLogger;

	/** Returns the service page. */
	@GET
	@Hidden
	@Operation(summary = "Perform rollback", description = "Provides an UI to force a rollback to a given commit. " +
			"This should only be used for debugging and recovery operations.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackPage() {
		return buildHttpFormPage();
	}

	@POST
	@Operation(summary = "Perform rollback", description = "This service allows to force a rollback to a given commit. " +
			"This should only be used for debugging and recovery operations. " +
			"For manual operations, use the UI provided by the GET request.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollback(@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor) throws StorageException {
		// A single descriptor is wrapped in a one-element set so it can go through the same
		// collection-based routine.
		performForcedRollback(Set.of(commitDescriptor), getUser(), serviceInfo, criticalEventLogger);
	}

	/**
	 * The project check and timestamp validation run before any resolution, so bad input fails
	 * without reading commits; scheduling comes before the critical-event log, so if scheduling
	 * throws, no event is logged.
	 */
	static void performForcedRollback(Collection<UnresolvedCommitDescriptor> commits, User user,
			IMelnevoServiceInfo serviceInfo,
			ICriticalEventLogger criticalEventLogger) throws StorageException {
		// A null internal ID means the project in the path is unknown; the error message reports
		// the public ID instead.
		if (serviceInfo.getInternalId() == null) {
			throw new NotFoundException(
					String.format("Could not find a project with ID %s.", serviceInfo.getPrimaryPublicId()));
		}

		validateTimestamps(commits);

		// A set is used, so descriptors that resolve to the same commit are kept only once.
		Set<CommitDescriptor> resolvedCommitDescriptors = HashSet.newHashSet(commits.size());
		for (UnresolvedCommitDescriptor commit : commits) {
			try {
				resolvedCommitDescriptors.add(UnresolvedCommitDescriptorUtils.resolveExact(commit,
						serviceInfo.getProjectStorageSystem()));
			} catch (UnresolvableCommitDescriptorException e) {
				// An unresolvable descriptor is only logged, so the commits that did resolve are
				// still rolled back.
				LOGGER.warn(e.getMessage());
			}
		}

		// The request is rejected only when every descriptor failed to resolve, and the message
		// lists all the inputs.
		if (resolvedCommitDescriptors.isEmpty()) {
			throw new BadRequestException("Could not resolve any of the provided commits: %s".formatted(commits));
		}

		// The reason names the resolved commits and the username. The resolved commits themselves
		// are added as exclusive rollback commits.
		RollbackRequest.Builder rollbackRequest = RollbackRequest.builder()
				.withReason("Forced rollback to %s by user %s".formatted(resolvedCommitDescriptors, user.getUsername()))
				.withRollbackCommits(resolvedCommitDescriptors, RollbackRequest.ERollbackInclusiveness.EXCLUSIVE);

		CommitChildrenIndex commitChildrenIndex =
				serviceInfo.getProjectStorageSystem().openProjectIndex(CommitChildrenIndex.class, null);
		for (CommitDescriptor resolvedCommitDescriptor : resolvedCommitDescriptors) {
			// The children of each resolved commit are looked up in the commit children index and
			// added as inclusive, so the builder gathers them across all resolved commits.
			rollbackRequest.withRollbackCommits(commitChildrenIndex.getChildCommits(resolvedCommitDescriptor), RollbackRequest.ERollbackInclusiveness.INCLUSIVE);
		}

		// The job is bound to the project's internal ID and tagged with ForceRollbackTrigger.
		JobDescriptor rollbackJob = JobDescriptor.forRollback(serviceInfo.getInternalId(), rollbackRequest.build(),
				ForceRollbackTrigger.class);

		ISchedulerCommunicator.getInstance().scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);
		// The rollback ID logged here comes from the job just scheduled, which ties the audit
		// entry to that rollback.
		criticalEventLogger.logCriticalEventMessage(serviceInfo.getInternalId(), "Forced rollback event",
				rollbackJob.getRollbackId());
	}

	/**
	 * Rejects any timestamp above 100,000 and up to 631,148,400,000 inclusive. For example,
	 * 1,700,000,000 (a value in seconds) falls inside the range and is rejected, 1,700,000,000,000
	 * ms passes, and values of 100,000 or less pass.
	 */
	private static void validateTimestamps(Collection<UnresolvedCommitDescriptor> commits) throws BadRequestException {
		for (UnresolvedCommitDescriptor commit : commits) {
			// Head descriptors are exempt from the range check.
			if (commit.isHead()) {
				continue;
			}

			long timestamp = commit.getTimestamp();
			int timestampCutoff = 100_000;
			// this corresponds to 1990
			long timestampLower = 631_148_400_000L;
			if (timestamp > timestampCutoff && timestamp <= timestampLower) {
				throw new BadRequestException(
						"Very low timestamp (%d) for rollback given. Please ensure to enter ms since 01/01/1970 0:00".formatted(timestamp));
			}
		}
	}
}
