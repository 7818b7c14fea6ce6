/*
 * Lets a client start an incremental synchronization of the ABAP projects tied to a SAP system id,
 * and then poll whether it has finished. Both endpoints first map the system id to exactly one
 * ABAP connection id through the projects visible to the caller. The POST registers a sync record
 * in AbapMelnevoSyncIndex, or reuses one, and returns its id. The GET reads that record; while it
 * is UPDATING, it compares each project's master analysis against the record's commit time and
 * marks the record DONE once nothing is left. Clients call update first and pass the returned id
 * to is-updating.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.accounts.ExternalAccountIndex;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.options.ShadowModeOption;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapTriggerUtils;
import com.melnevo.index.sap.AbapMelnevoSync;
import com.melnevo.index.sap.AbapMelnevoSyncIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;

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

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Rest service for triggering and checking the state of an {@link AbapMelnevoSync}
 */
@Path("api/sap-sysid-projects/{sysid}")
public class AbapMelnevoSyncService extends ApiBase {

	/**
	 * When the index already yields a synchronization id for the connection, that id is returned
	 * and nothing new is scheduled, so repeated calls share one id and one scheduled run.
	 */
	@POST
	@Path("/update")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Triggers ABAP Melnevo Sync", description = "Incrementally synchronizes all "
			+ "ABAP projects with the given sap system id configured.", tags = {
			"Project" }, responses = { @ApiResponse(responseCode = "500", description = "SAP system id "
			+ "is not configured.") })
	@RequiresNoPermission
	public String synchronizeAbapProjects(
			@Parameter(description = "The id of the SAP Netweaver system, which shall be "
					+ "configured under `Project Options` or the 'Global SAP Settings'.") @PathParam("sysid") String sapSystemId)
			throws StorageException {
		// Resolved before entering the lock, so an unknown system id or an ambiguous connection
		// mapping fails without touching the sync index.
		String abapConnectionUuid = getConfigurationId(sapSystemId);
		AbapMelnevoSyncIndex abapMelnevoSyncIndex = openGlobalIndex(AbapMelnevoSyncIndex.class);

		// The synchronize lock used here is only JVM-local
		synchronized (AbapMelnevoSyncIndex.class) {
			// Lookup and registration happen together inside the lock, so two concurrent requests
			// in this JVM cannot both register and schedule.
			Optional<String> synchronizationId = abapMelnevoSyncIndex.getSynchronizationId(abapConnectionUuid);
			if (synchronizationId.isEmpty()) {
				synchronizationId = Optional.of(abapMelnevoSyncIndex.registerAbapMelnevoSync(abapConnectionUuid));
				// In shadow mode the record is still registered but immediately canceled, so
				// pollers get false right away instead of waiting for a run that never starts.
				if (ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem())) {
					// skip scheduling for a shadow mode request
					abapMelnevoSyncIndex.setStateToCanceled(abapConnectionUuid, synchronizationId.get());
				} else {
					AbapTriggerUtils.scheduleIncrementalSynchronization(getIndexLayer(), abapConnectionUuid,
							"Scheduled due to findings retrieval of SAP system '" + abapConnectionUuid + "'.");
				}
			}
			return synchronizationId.get();
		}
	}

	@GET
	@Path("/is-updating/{updateid}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Checks if any relevant ABAP project is synchronizing", description = "Checks if any ABAP project"
			+ " with a configured SAP system id relative to the given synchronization id (to allow multiple synchronization requests)"
			+ " is currently synchronizing.", tags = {
			"Project" }, responses = { @ApiResponse(responseCode = "500", description = "SAP system id "
			+ "is not configured.") })
	@RequiresNoPermission
	public boolean areAbapProjectsUpdating(
			@Parameter(description = "SAP system id.") @PathParam("sysid") String sapSystemId,
			@Parameter(description = "Synchronization UUID.") @PathParam("updateid") String synchronizationId)
			throws StorageException {
		AbapMelnevoSyncIndex abapMelnevoSyncIndex = openGlobalIndex(AbapMelnevoSyncIndex.class);
		String abapConnectionUuid = getConfigurationId(sapSystemId);
		AbapMelnevoSync abapMelnevoSync = getSynchronizationState(abapConnectionUuid, synchronizationId,
				abapMelnevoSyncIndex);
		ProjectSchedulingFilter workerIndexSchedulingFilter = openGlobalIndex(WorkerIndex.class)
				.getSchedulingFilterAccess().get();
		// Only UPDATING needs real work. INITIATED counts as still running, and DONE or CANCELED
		// count as finished.
		switch (abapMelnevoSync.getState()) {
		case INITIATED:
			return true;
		case UPDATING:
			boolean isCommitBeingProcessed = isAnyCommitBeingProcessed(sapSystemId, abapMelnevoSync,
					workerIndexSchedulingFilter);
			if (isCommitBeingProcessed) {
				return true;
			} else {
				// This GET has a side effect: once no project is pending, the record is stored as
				// DONE, so later polls return false without rechecking projects.
				abapMelnevoSyncIndex.setStateToDone(abapConnectionUuid, synchronizationId);
				return false;
			}
		case DONE, CANCELED:
			return false;
		default:
			CCSMAssert.fail("No valid synchronization state.");
			return false;
		}
	}

	/**
	 * Returns true as soon as one project still lags behind the sync's commit time and the
	 * scheduling filter accepts it. Projects the filter rejects are not waited for. When the
	 * record has no commit time, every project is skipped and the sync ends up treated as done.
	 */
	private boolean isAnyCommitBeingProcessed(String sapSystemId, AbapMelnevoSync abapMelnevoSync,
			ProjectSchedulingFilter workerIndexSchedulingFilter) throws StorageException {
		for (InternalProjectId internalProjectId : getProjectsWithSapSystemId(sapSystemId)) {
			Optional<Instant> commitTime = abapMelnevoSync.getCommitTime();
			if (commitTime.isPresent() && !isCommitProcessed(internalProjectId,
					commitTime.get().toEpochMilli()) && workerIndexSchedulingFilter.isSchedulable(
					internalProjectId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the connection ids of all matching projects into a set and requires exactly one.
	 * For example, two projects resolving to the same connection give a set of size one, and that
	 * id is returned. If one also resolves to a second connection, or none resolve, the size is
	 * two or zero and a 500 is thrown.
	 */
	private String getConfigurationId(String sapSystemId) throws StorageException {
		List<InternalProjectId> internalProjectIds = getProjectsWithSapSystemId(sapSystemId);
		if (internalProjectIds.isEmpty()) {
			throw new SapSystemIdNotFoundException(sapSystemId);
		}
		ExternalAccountIndex externalAccountIndex = openGlobalIndex(ExternalAccountIndex.class);
		IndexLayer indexLayer = getIndexLayer();
		Set<String> abapConfigurationIds = new HashSet<>();
		for (InternalProjectId internalProjectId : internalProjectIds) {
			abapConfigurationIds.addAll(AbapProjectUtils.resolveSapConfigurationIdsForProject(
					externalAccountIndex, indexLayer.openMetaIndex(internalProjectId)));
		}
		if (abapConfigurationIds.size() != 1) {
			throw new InternalServerErrorException(
					"There must be exactly one SAP ABAP Connection for all projects with a configured SAP system id.");
		}
		return abapConfigurationIds.iterator().next();
	}

	/**
	 * Only projects returned for the caller's permissions count, so one system id can resolve
	 * differently for different callers. Public ids are mapped to internal ids, and resolution
	 * errors propagate.
	 */
	private List<InternalProjectId> getProjectsWithSapSystemId(String sapSystemId)
			throws StorageException, SapSystemIdNotFoundException {
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		List<PublicProjectId> publicProjectIds = AbapProjectUtils.getProjects(sapSystemId, getIndexLayer(),
				getPermissions());
		return CollectionUtils.mapWithException(publicProjectIds, projectIndex::resolveToInternalId);
	}

	/**
	 * Turns an absent record into a 404 naming the requested id. areAbapProjectsUpdating passes
	 * the resolved connection id as the first argument.
	 */
	private static AbapMelnevoSync getSynchronizationState(String sapSystemId, String synchronizationId,
			AbapMelnevoSyncIndex abapMelnevoSyncIndex) throws StorageException, NotFoundException {
		AbapMelnevoSync abapMelnevoSync = abapMelnevoSyncIndex
				.getSynchronizationState(sapSystemId, synchronizationId).orElse(null);
		if (abapMelnevoSync == null) {
			throw new NotFoundException("No synchronization found with synchronization id " + synchronizationId);
		}
		return abapMelnevoSync;
	}

	/**
	 * A project counts as processed when its master branch is in live analysis and the original
	 * timestamp of its analysis state is at or after the commit time. For a commit at 1000 ms, an
	 * original timestamp of 1200 with LIVE_ANALYSIS counts as processed, while 900 or any other
	 * state does not.
	 */
	private boolean isCommitProcessed(IProjectId internalProjectId, long gitCommitTimestamp) throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(internalProjectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = projectStorageSystem
				.openProjectIndex(BranchAnalysisStateIndex.class, null);
		TimestampAdjustmentIndex timestampAdjustmentIndex = projectStorageSystem
				.openProjectIndex(TimestampAdjustmentIndex.class, null);

		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState("master");
		// The stored analysis timestamp is mapped back to its original value before comparing. An
		// empty result means not processed, and a missing master state fails the requireNonNull.
		OptionalLong analysisTimestamp = timestampAdjustmentIndex
				.getOriginalTimestamp("master", Objects.requireNonNull(analysisState).getTimestamp());
		return analysisTimestamp.isPresent() && analysisTimestamp.getAsLong() >= gitCommitTimestamp && analysisState
				.getState() == EAnalysisState.LIVE_ANALYSIS;
	}
}
