/*
 * Serves the REST endpoints under api/instance-comparison, and each endpoint method requires the
 * administrative-services permission. Snapshot creation first stores the snapshot metadata under a
 * fresh UUID, then schedules a maintenance job whose only parameter is that UUID, linking the job
 * to its options. Snapshots of other instances reach this instance in one of two ways: they are
 * uploaded into a separate index under their own UUID, or they are fetched over HTTP at comparison
 * time. A comparison loads the local snapshot, resolves the remote one, hands both to the
 * computation together with the computation index, and returns the computation id. The read
 * endpoints then check that a comparison belongs to the snapshot named in the path.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationMetadata;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationOptions;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonExternalSnapshotIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotMetaData;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Compares two instances: creates snapshots of the data of this instance, serves them to other instances, takes
 * uploaded snapshots of other instances, and computes the differences between a snapshot of this instance and one of
 * another instance (fetched from it or uploaded).
 */
@Path("api/instance-comparison")
public class InstanceComparisonService extends ApiBase {

	/**
	 * Passed as the interaction logger of the client built for fetching snapshots from another
	 * instance.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Starts the creation of a snapshot of this instance and returns its id. */
	@POST
	@Path("snapshots")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Create snapshot", description = "Starts the creation of an instance comparison snapshot and returns its id.", tags = "Instance Comparison")
	public String createSnapshot(@FormParam("project") List<String> projects,
			@FormParam("project-inclusion-pattern") @Nullable String projectInclusionPattern,
			@FormParam("project-exclusion-pattern") @Nullable String projectExclusionPattern,
			@FormParam("end-timestamp") @Nullable Long endTimestamp,
			@FormParam("detailed") @DefaultValue("false") boolean detailed,
			@FormParam("branch") @Nullable String branchName) throws StorageException {
		List<PublicProjectId> projectIds;
		// A null or empty project list means every primary public project of the instance goes
		// into the snapshot.
		if (CollectionUtils.isNullOrEmpty(projects)) {
			projectIds = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class).getAllPrimaryPublicProjectIds();
		} else {
			// Each given name is wrapped as a project id as it stands; nothing here checks that
			// the project exists.
			projectIds = CollectionUtils.map(projects, PublicProjectId::new);
		}
		// Without an end timestamp the snapshot is bounded by the moment this request is handled.
		if (endTimestamp == null) {
			endTimestamp = System.currentTimeMillis();
		}
		InstanceComparisonSnapshotCreationOptions options = new InstanceComparisonSnapshotCreationOptions(
				getUser().getUsername(), projectIds, projectInclusionPattern, projectExclusionPattern, endTimestamp,
				detailed, branchName);
		// The same id is the metadata key, the job parameter and the return value, so a caller can
		// look the snapshot up with it.
		String id = UUID.randomUUID().toString();
		// The metadata must be stored before the job runs, as the job reads its options from it
		openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class)
				.storeSnapshotMetaData(new InstanceComparisonSnapshotMetaData(id, options, createRedirectUri("").toString()));
		// The returned id is the handle callers pass to the snapshot and comparison endpoints.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(),
				JobDescriptor.forMaintenanceProject().withPrivilegedTrigger(InstanceComparisonSnapshotCreationTrigger.class)
						.withSchedulingReason("Scheduled due to instance comparison snapshot '" + id + "'.")
						.withParameter(id).build());
		return id;
	}

	/** Returns the metadata of all snapshots of this instance. */
	@GET
	@Path("snapshots")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get snapshots", description = "Returns the instance comparison snapshots of this instance.", tags = "Instance Comparison")
	public List<InstanceComparisonSnapshotMetaData> getSnapshots() throws StorageException {
		// Only metadata is returned here; contributions are loaded per snapshot by getSnapshot.
		return openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class).getAllSnapshotMetaData();
	}

	/** Returns a snapshot of this instance with all its contributions. */
	@GET
	@Path("snapshots/{id}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get snapshot", description = "Returns an instance comparison snapshot with its data.", tags = "Instance Comparison")
	public InstanceComparisonSnapshotDto getSnapshot(@PathParam("id") String id) throws StorageException {
		// An unknown id yields 404 through getLocalSnapshot.
		return getLocalSnapshot(id, openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class));
	}

	/** Stores a snapshot of another instance to compare with and returns the id it is stored under. */
	@POST
	@Path("snapshots/upload")
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Upload snapshot", description = "Stores the snapshot of another instance and returns the id it is stored under.", tags = "Instance Comparison")
	public String uploadSnapshot(InstanceComparisonSnapshotDto snapshot) throws StorageException {
		// The id is generated here, not taken from the upload, and lives in the external-snapshot
		// index only; a comparison finds it only when externally-uploaded is true.
		String id = UUID.randomUUID().toString();
		openGlobalIndex(InstanceComparisonExternalSnapshotIndex.class).storeSnapshot(id, snapshot);
		return id;
	}

	/**
	 * Compares a snapshot of this instance with a snapshot of another instance, either uploaded before (by the id it
	 * was stored under) or fetched from the other instance, and returns the id of the comparison.
	 */
	@POST
	@Path("snapshots/{id}/comparisons")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Compare snapshots", description = "Compares a snapshot of this instance with one of another instance and returns the id of the comparison.", tags = "Instance Comparison")
	public String compareSnapshots(@PathParam("id") String snapshotId,
			@FormParam("remote-snapshot-id") String remoteSnapshotId,
			@FormParam("externally-uploaded") @DefaultValue("false") boolean externallyUploadedSnapshot,
			@FormParam("remote-url") @Nullable String remoteUrl, @FormParam("remote-user") @Nullable String remoteUser,
			@FormParam("remote-access-token") @Nullable String remoteAccessToken) throws StorageException {
		// The local snapshot is loaded first, so an unknown local id fails with 404 before any
		// remote fetch is attempted.
		InstanceComparisonSnapshotDto localSnapshot = getLocalSnapshot(snapshotId,
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class));
		InstanceCredentials credentials = null;
		// Credentials exist only when a remote URL is non-empty; user and token may still be null.
		// Without a URL, a non-uploaded remote id is resolved against this instance's own
		// snapshots.
		if (!StringUtils.isEmpty(remoteUrl)) {
			credentials = new InstanceCredentials(remoteUrl, remoteUser, remoteAccessToken);
		}
		// Example: externally-uploaded=true reads the upload index; false with no URL reads local
		// snapshots; false with a URL fetches from that instance.
		InstanceComparisonSnapshotDto remoteSnapshot = getRemoteSnapshot(remoteSnapshotId, externallyUploadedSnapshot,
				credentials);
		// The options keep the credentials, both snapshot ids, the upload flag and the requesting
		// user, which is what getComparisonComputation later checks the path snapshot id against.
		InstanceComparisonComputationMetadata computation = new InstanceComparisonComputationMetadata(
				UUID.randomUUID().toString(), new InstanceComparisonComputationOptions(credentials, snapshotId,
						remoteSnapshotId, externallyUploadedSnapshot, getUser().getUsername()));
		// The computation index is passed in so results can later be read back by the comparison
		// id returned below.
		InstanceComparisonComputation.compute(computation, localSnapshot, remoteSnapshot, getGlobalStorageSystem(),
				openGlobalIndex(InstanceComparisonComputationIndex.class));
		return computation.getId();
	}

	/** Returns a comparison of a snapshot of this instance. */
	@GET
	@Path("snapshots/{id}/comparisons/{comparison-id}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get comparison", description = "Returns the state and summary of an instance comparison.", tags = "Instance Comparison")
	public InstanceComparisonComputationMetadata getComparison(@PathParam("id") String snapshotId,
			@PathParam("comparison-id") String comparisonId) throws StorageException {
		return getComparisonComputation(snapshotId, comparisonId,
				openGlobalIndex(InstanceComparisonComputationIndex.class));
	}

	/** Returns the differences found by a comparison of a snapshot of this instance. */
	@GET
	@Path("snapshots/{id}/comparisons/{comparison-id}/results")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get comparison results", description = "Returns the differences found by an instance comparison.", tags = "Instance Comparison")
	public List<InstanceComparisonResultBase> getComparisonResults(@PathParam("id") String snapshotId,
			@PathParam("comparison-id") String comparisonId) throws StorageException {
		InstanceComparisonComputationIndex index = openGlobalIndex(InstanceComparisonComputationIndex.class);
		// Called only for its checks: it throws 404 if the comparison is missing or unrelated to
		// the snapshot, so results are never served under a wrong snapshot path.
		getComparisonComputation(snapshotId, comparisonId, index);
		return index.getResults(comparisonId);
	}

	/**
	 * Returns the comparison with the given id, which must belong to the snapshot with the given id (as local or as
	 * remote snapshot).
	 */
	public static InstanceComparisonComputationMetadata getComparisonComputation(String snapshotId,
			String comparisonId, InstanceComparisonComputationIndex index) throws StorageException {
		// NotFoundException makes JAX-RS answer with status 404.
		InstanceComparisonComputationMetadata computation = index.getComputation(comparisonId)
				.orElseThrow(() -> new NotFoundException("No instance comparison found for id " + comparisonId));
		InstanceComparisonComputationOptions options = computation.getOptions();
		// A comparison is reachable from either of its snapshots; one with local id "a" and remote
		// id "b" resolves under snapshots/a and snapshots/b, but not under snapshots/c.
		if (!snapshotId.equals(options.getLocalSnapshotId()) && !snapshotId.equals(options.getRemoteSnapshotId())) {
			throw new NotFoundException(
					"Instance comparison " + comparisonId + " does not belong to snapshot " + snapshotId);
		}
		return computation;
	}

	/** Returns the only snapshot of the given user whose id starts with the given prefix. */
	public static InstanceComparisonSnapshotMetaData getSnapshotForPrefix(String snapshotIdPrefix, String user,
			InstanceComparisonSnapshotCreationIndex index) throws StorageException {
		// Scans all snapshot metadata linearly; a snapshot counts only if both its id prefix and
		// its creating user match.
		List<InstanceComparisonSnapshotMetaData> matches = new ArrayList<>();
		for (InstanceComparisonSnapshotMetaData snapshot : index.getAllSnapshotMetaData()) {
			if (snapshot.getId().startsWith(snapshotIdPrefix) && snapshot.getOptions().getUsername().equals(user)) {
				matches.add(snapshot);
			}
		}
		// No match gives 404 and more than one gives 400. For example, ids "3f2a…" and "3f9c…"
		// with prefix "3f" are ambiguous, while "3f2" picks the first. An empty prefix matches
		// every snapshot of the user, so it succeeds only when that user has exactly one.
		if (matches.isEmpty()) {
			throw new NotFoundException("No snapshot of user " + user + " found for id " + snapshotIdPrefix);
		}
		if (matches.size() > 1) {
			throw new BadRequestException("The snapshot id " + snapshotIdPrefix + " is ambiguous");
		}
		return matches.get(0);
	}

	/**
	 * Combines stored metadata with the stored contributions into one transfer object.
	 */
	private static InstanceComparisonSnapshotDto getLocalSnapshot(String id,
			InstanceComparisonSnapshotCreationIndex index) throws StorageException {
		// Metadata existence is checked first, so an unknown id gives 404 instead of an empty set
		// of contributions.
		InstanceComparisonSnapshotMetaData metaData = index.getSnapshotMetaData(id)
				.orElseThrow(() -> new NotFoundException("No snapshot found for id " + id));
		return InstanceComparisonSnapshotDto.of(metaData, index.getSnapshotContributions(id));
	}

	private InstanceComparisonSnapshotDto getRemoteSnapshot(String remoteSnapshotId, boolean externallyUploadedSnapshot,
			@Nullable InstanceCredentials credentials) throws StorageException {
		// The upload flag takes precedence: credentials given alongside it are ignored for
		// fetching.
		if (externallyUploadedSnapshot) {
			return openGlobalIndex(InstanceComparisonExternalSnapshotIndex.class).getSnapshot(remoteSnapshotId)
					.orElseThrow(() -> new NotFoundException("No uploaded snapshot found for id " + remoteSnapshotId));
		}
		// No credentials means the remote id names another snapshot of this same instance.
		if (credentials == null) {
			return getLocalSnapshot(remoteSnapshotId, openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class));
		}
		// A client is built per call against the instance URL from the credentials. It
		// authenticates with the given user and token and uses the shared JSON mapper so the
		// snapshot deserializes into the same transfer object.
		IRemoteInstanceComparisonApi remoteApi = Retrofit.builder(credentials.getMelnevoUrl())
				.withBasicNTLMAuthentication(credentials.getUsername(), credentials.getApiToken())
				.withInteractionLogger(LOGGER).withObjectMapper(JsonUtils.getJsonMapper())
				.create(IRemoteInstanceComparisonApi.class);
		try {
			// Both an empty answer and a failed service call become 502 Bad Gateway; the failure
			// keeps the original exception as cause and its message in the text.
			return Retrofit.executeServiceCall(remoteApi.getSnapshot(remoteSnapshotId))
					.orElseThrow(() -> new WebApplicationException("Empty snapshot from the remote instance",
							Response.Status.BAD_GATEWAY));
		} catch (ServiceCallException e) {
			throw new WebApplicationException("Could not fetch the snapshot from the remote instance: "
					+ e.getMessage(), e, Response.Status.BAD_GATEWAY);
		}
	}
}
