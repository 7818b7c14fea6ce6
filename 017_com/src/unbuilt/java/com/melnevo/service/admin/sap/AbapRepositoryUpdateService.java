/*
 * Exposes two REST endpoints under a SAP system id: a POST that starts an incremental ABAP
 * synchronization and returns an update id, and a GET that polls whether that update is still
 * running. Both first map the system id to the projects that carry it, then to the single ABAP
 * connection configuration those projects share. That configuration id is the key for entries in
 * SapSystemUpdateIndex. The poll needs an update id that the POST returned. The poll treats an
 * initiated entry as running, and it marks an updating entry done once no matching project is left
 * behind.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapIncrementalSynchronizeTrigger;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.sap.SapSystemUpdate;
import com.melnevo.index.sap.SapSystemUpdateIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.options.ShadowModeOption;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to update ABAP Repository corresponding to a certain SAP system id.
 */
@Path("api/sap-sysid-projects/{sysid}")
public class AbapRepositoryUpdateService extends ApiBase {

	/**
	 * Triggers the synchronization of all ABAP projects with the given SAP system id.
	 *
	 * @param sapSystemId the id of the SAP system the synchronization should be triggered for.
	 */
	@POST
	@Path("/update")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Synchronize ABAP projects", description = "Incrementally synchronizes all ABAP projects with the " +
			"given sap system id configured.", tags = "Project", responses = @ApiResponse(responseCode = "500", description = "SAP system id is not configured."))
	@RequiresNoPermission
	public String updateAbapProjects(@Parameter(description = "The id of the SAP Netweaver system, which shall be configured under `Project Options` or the " +
			"'Global SAP Settings'.") @PathParam("sysid") String sapSystemId) throws StorageException {
		// This throws before the lock is taken if no project has the id or if the projects do not
		// resolve to exactly one configuration.
		String configurationId = getConfigurationId(sapSystemId);
		SapSystemUpdateIndex sapSystemUpdateIndex = openGlobalIndex(SapSystemUpdateIndex.class);
		// Locking on the class object serializes lookup and registration within this JVM. Two
		// concurrent calls for the same configuration therefore get one update id and schedule one
		// job, not two.
		synchronized (SapSystemUpdateIndex.class) {
			Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);
			// A new update is registered only when none is stored for the configuration. Otherwise
			// the existing id is returned and no further job is scheduled.
			if (updateId.isEmpty()) {
				updateId = Optional.of(sapSystemUpdateIndex.registerSapSystemUpdate(configurationId));
				// In shadow mode the update is still registered but is canceled at once. No
				// synchronization job is scheduled, and any poll of this id returns false.
				if (ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem())) {
					sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId.get());
				} else {
					scheduleAbapUpdateTrigger(configurationId);
				}
			}
			return updateId.get();
		}
	}

	/**
	 * Checks whether the ABAP projects associated with the provided SAP system id, relative to the provided update id,
	 * is updating.
	 *
	 * @param updateId The unique update id of the update request.
	 */
	@GET
	@Path("/is-updating/{updateid}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Checks if any relevant ABAP project is updating", description = "Checks if any ABAP project with a configured SAP system id relative to the given " +
			"update id (to allow multiple update requests) is currently updating.", tags = "Project", responses = @ApiResponse(responseCode = "500", description = "SAP system id is not configured."))
	@RequiresNoPermission
	public boolean areAbapProjectsUpdating(@Parameter(description = "SAP system id.") @PathParam("sysid") String sapSystemId,
			@Parameter(description = "Update UUID.") @PathParam("updateid") String updateId) throws StorageException {
		SapSystemUpdateIndex sapSystemUpdateIndex = openGlobalIndex(SapSystemUpdateIndex.class);
		String configurationId = getConfigurationId(sapSystemId);

		// An update id unknown for this configuration raises NotFoundException instead of
		// returning false.
		SapSystemUpdate sapSystemUpdate = getUpdateState(configurationId, updateId, sapSystemUpdateIndex);
		ProjectSchedulingFilter workerIndexSchedulingFilter = openGlobalIndex(WorkerIndex.class).getSchedulingFilterAccess().get();

		switch (sapSystemUpdate.getState()) {
			case INITIATED:
				return true;
			case UPDATING:
				// The update counts as running while some project has a commit time, has not
				// processed that commit on master, and is accepted by the worker scheduling
				// filter. A project the filter rejects does not hold the update open. If the
				// commit time is absent, no project is pending.
				for (InternalProjectId projectId : getProjectsWithSapSystemId(sapSystemId)) {
					Optional<Instant> commitTime = sapSystemUpdate.getCommitTime();
					if (commitTime.isPresent()
							&& !isCommitProcessed(projectId, commitTime.get().toEpochMilli())
							&& workerIndexSchedulingFilter.isSchedulable(projectId)) {
						return true;
					}
				}
				// This GET writes state: the entry is stored as done, so later polls take the DONE
				// branch without checking the projects again.
				sapSystemUpdateIndex.setStateToDone(configurationId, updateId);
				return false;
			case CANCELED:
			case DONE:
				return false;
			// This branch is reached only if EAnalysisState-like update states gain a value not
			// listed above.
			default:
				CCSMAssert.fail("No valid update state.");
				return false;
		}
	}

	/**
	 * The configuration ids of all matching projects are collected into a set. For example, if
	 * three projects resolve to "A", "A", "B", the set {A, B} has size 2 and the call fails with a
	 * server error. If all three resolve to "A", then "A" is returned.
	 */
	private String getConfigurationId(String sapSystemId) throws StorageException {
		List<InternalProjectId> projectIds = getProjectsWithSapSystemId(sapSystemId);
		if (projectIds.isEmpty()) {
			throw new SapSystemIdNotFoundException(sapSystemId);
		}

		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);
		IndexLayer indexLayer = getIndexLayer();
		Set<String> configurationIds = new HashSet<>();
		for (InternalProjectId projectId : projectIds) {
			configurationIds.addAll(AbapProjectUtils.resolveSapConfigurationIdsForProject(externalCredentialsIndex, indexLayer.openMetaIndex(projectId)));
		}

		// A set with zero ids also fails here, for instance when projects exist but none resolves
		// to a configuration.
		if (configurationIds.size() != 1) {
			throw new InternalServerErrorException("There must be exactly one SAP ABAP Connection for all projects " +
					"with a configured SAP system id.");
		}

		return configurationIds.iterator().next();
	}

	private List<InternalProjectId> getProjectsWithSapSystemId(String sapSystemId)
			throws StorageException, SapSystemIdNotFoundException {
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		// The project lookup receives the request's permissions together with the index layer.
		// Each public id is then resolved to its internal id, and a failing resolution propagates
		// as StorageException.
		List<PublicProjectId> publicProjectIds = AbapProjectUtils.getProjects(sapSystemId, getIndexLayer(), getPermissions());
		return CollectionUtils.mapWithException(publicProjectIds,
				publicProjectId -> projectIndex.resolveToInternalId(publicProjectId));
	}

	/**
	 * The first argument is used as the index key as given; both callers pass the configuration id
	 * here.
	 */
	private static SapSystemUpdate getUpdateState(String sapSystemId, String updateId,
												  SapSystemUpdateIndex sapSystemUpdateIndex) throws StorageException, NotFoundException {
		Optional<SapSystemUpdate> sapSystemUpdateState = sapSystemUpdateIndex.getUpdateState(sapSystemId, updateId);
		if (sapSystemUpdateState.isEmpty()) {
			throw new NotFoundException("No update found with update id " + updateId);
		}
		return sapSystemUpdateState.get();
	}

	/**
	 * Only the "master" branch is consulted, and it must be in LIVE_ANALYSIS. For example, with a
	 * commit at 1000 ms, an original analysis timestamp of 1200 counts as processed and 900 does
	 * not.
	 */
	private boolean isCommitProcessed(IProjectId projectId, long gitCommitTimestamp) throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		TimestampAdjustmentIndex timestampAdjustmentIndex =
				projectStorageSystem.openProjectIndex(TimestampAdjustmentIndex.class, null);
		// Objects.requireNonNull throws if master has no analysis state. The stored timestamp is
		// translated through getOriginalTimestamp before the comparison, and an empty result
		// counts as not processed.
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState("master");
		OptionalLong analysisTimestamp = timestampAdjustmentIndex
				.getOriginalTimestamp("master", Objects.requireNonNull(analysisState).getTimestamp());
		return analysisTimestamp.isPresent() && analysisTimestamp.getAsLong() >= gitCommitTimestamp
				&& analysisState.getState() == EAnalysisState.LIVE_ANALYSIS;
	}

	/**
	 * The job is filed under the maintenance project id, with the key "sap.abap.system/" plus the
	 * configuration id, for example "sap.abap.system/X". It is handed to the scheduler rather than
	 * run in this request.
	 */
	private void scheduleAbapUpdateTrigger(String configurationId) throws StorageException {
		JobDescriptor synchronizationJob = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				AbapIncrementalSynchronizeTrigger.class, null,
				"sap.abap.system/" + configurationId,
				"Scheduled due to findings retrieval of SAP system '" + configurationId + "'.");
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), synchronizationJob);
	}

}
