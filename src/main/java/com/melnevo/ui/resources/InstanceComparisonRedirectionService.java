/*
 * Redirects a link to an instance comparison example first to the instance that holds the example,
 * then to the matching UI page there. The top-level GET endpoint loads the comparison and caches,
 * per snapshot and comparison, the local and remote snapshot parameters, the remote version and
 * the base URI builders. It then picks a factory by target version, and that factory builds a 307
 * target on the chosen instance. The target is the nested example endpoint, which maps the example
 * type to a perspective URI on its own instance and redirects again. Query parameter names live on
 * the two parameter types, so both hops read and write the same names.
 */
package com.melnevo.ui.resources;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationMetadata;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonExternalSnapshotIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotMetaData;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue.EInstanceComparisonType;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue.MethodReference;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue.ParserLogId;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue.WorkerLogId;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.service.admin.instance_comparison.InstanceComparisonService;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.PublicApi;
import com.melnevo.ui.EMelnevoPerspective;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Collections;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Service to handle instance comparison redirects. The locally running Melnevo determines the instance hosting an
 * example and redirects to it.
 */
@Path("api/instance-comparison/redirect")
public class InstanceComparisonRedirectionService extends ApiBase {

	/**
	 * Mapping from Melnevo version to method that builds the corresponding redirection URI.
	 */
	private static final NavigableMap<Version, IRedirectionUriFactory> URI_FACTORY_FOR_VERSION = buildUriFactoryForVersionMap();

	/**
	 * Cache which contains relevant information about an instance, keyed by snapshot ID and comparison ID.
	 */
	private static final ConcurrentHashMap<String, InstanceInformation> CACHED_INSTANCE_INFORMATION = new ConcurrentHashMap<>();

	/**
	 * Builds the map of how redirects are built based on the Melnevo version of the target instance.
	 * For a given version, the redirection method of the next lower or equal version in this map is used.
	 */
	private static NavigableMap<Version, IRedirectionUriFactory> buildUriFactoryForVersionMap() {
		// Only two versions are registered, and floorEntry in getUriForVersion picks the highest
		// key not above the target. For example, 8.3.2 uses the 7.6.0 factory, while 9.1.0 or 10.0
		// uses the 9.1.0 one.
		NavigableMap<Version, IRedirectionUriFactory> uriFactoryForVersion = new TreeMap<>();
		// These are unbound references to instance methods, so each factory receives the service
		// as its first argument; that is why IRedirectionUriFactory takes the service as a
		// parameter.
		uriFactoryForVersion.put(EMelnevoVersion.VERSION_7_6_0.toVersionObject(),
				InstanceComparisonRedirectionService::getUriForVersion760);
		uriFactoryForVersion.put(EMelnevoVersion.VERSION_9_1_0.toVersionObject(),
				InstanceComparisonRedirectionService::getUriForVersion910);
		// The map is static and shared by every request, so it is exposed read-only.
		return Collections.unmodifiableNavigableMap(uriFactoryForVersion);
	}

	/** Redirects to /example endpoint. */
	@Operation(summary = "Redirect to the example hosting host",
			description = "Redirects to /example on the instance, which hosts the actual example.",
			tags = "Instance Comparison")
	@ApiResponses(value = { //
			@ApiResponse(responseCode = "307", description = "Redirects to the /example endpoint"), //
			@ApiResponse(responseCode = "404", description = "No comparison found for \"comparison-id\"") })
	@GET
	@RequiresNoPermission
	public Response redirectToCorrectHost(
			@QueryParam(RedirectionInstanceParameter.SNAPSHOT_ID_PARAMETER) @Parameter(description = "Id of the snapshot the comparison belongs to") @NonNull String snapshotId,
			@QueryParam("comparison-id") @Parameter(description = "Id of the comparison the example belongs to") @NonNull String comparisonId,
			@QueryParam(RedirectionExampleParameter.PROJECT_PARAMETER) @Parameter(description = "Project ID of the example") @NonNull PublicProjectId project,
			@QueryParam(RedirectionExampleParameter.EXAMPLE_ID_PARAMETER) @Parameter(description = "ID of the example") @NonNull String exampleId,
			@QueryParam(RedirectionExampleParameter.EXAMPLE_TYPE_PARAMETER) @Parameter(description = "Type of the example") @NonNull EInstanceComparisonType exampleType,
			@QueryParam("is-remote-example") @Parameter(description = "Whether the example is on the remote instance") boolean remote)
			throws StorageException {

		// The key joins both ids with '#', so snapshot s1 and comparison c2 give "s1#c2".
		String key = makeKey(snapshotId, comparisonId);
		// The instance information is built once per key, and nothing in this class removes
		// entries, so later requests for the same snapshot and comparison reuse it. The cached
		// builders are only handed out as clones, so path and query changes made per request do
		// not reach the cache.
		InstanceInformation instanceInformation = CollectionUtils.computeIfAbsentWithException(
				CACHED_INSTANCE_INFORMATION, key, ignoredKey -> buildInstanceInformation(snapshotId, comparisonId));
		RedirectionInformation redirectionInformation = buildRedirectionInformation(instanceInformation, project, exampleId, exampleType);

		URI redirectUri;
		// Remote links target the comparison's remote instance, so the URI format must match the
		// version running there.
		if (remote) {
			Version remoteInstanceMelnevoVersion = instanceInformation.remoteVersion;
			// A comparison with no recorded remote version fails this assertion before any factory
			// lookup.
			CCSMAssert.isNotNull(remoteInstanceMelnevoVersion,
					() -> String.format("Expected \"%s\" to be not null", "remoteInstanceMelnevoVersion"));
			redirectUri = getUriForVersion(remoteInstanceMelnevoVersion, redirectionInformation, true);
		} else {
			// Local links use this instance's own version, so the chosen factory matches the
			// endpoint that runs here.
			redirectUri = getUriForVersion(EMelnevoVersion.CURRENT_VERSION.toVersionObject(), redirectionInformation, false);
		}
		// A 307 makes the client repeat the GET against the target.
		return Response.temporaryRedirect(redirectUri).build();
	}

	private String makeKey(String snapshotId, String comparisonId) {
		return snapshotId + "#" + comparisonId;
	}

	/**
	 * Reads the comparison options once and derives both sides from them. The local parameter and
	 * builder are always present. The remote ones are null when the options hold no remote
	 * credentials, and the record's accessors turn that into a 400 only when a remote redirect
	 * actually needs them.
	 */
	private InstanceInformation buildInstanceInformation(String snapshotId, String comparisonId) throws StorageException {
		InstanceComparisonComputationMetadata comparison;
		try {
			comparison = getComparison(snapshotId, comparisonId);
		}catch (StorageException e) {
			throw new RuntimeException(e);
		}
		InstanceComparisonComputationOptions comparisonOptions = comparison.getOptions();

		RedirectionInstanceParameter instanceParameter = buildInstanceParameter(false,
				comparisonOptions);

		RedirectionInstanceParameter oppositeParameter = buildInstanceParameter(true,
				comparisonOptions);

		// The local side cannot be empty, because the local branch of getBaseUriBuilder wraps its
		// value with Optional.of; the remote side is empty without credentials.
		UriBuilder uriBuilder = getBaseUriBuilder(false, comparisonOptions).orElseThrow(() -> new AssertionError("Local URI must always be present"));
		UriBuilder remoteUriBuilder = getBaseUriBuilder(true, comparisonOptions).orElse(null);
		Version version = comparison.getRemoteInstanceMelnevoVersion();

		return new InstanceInformation(instanceParameter, oppositeParameter, version, uriBuilder, remoteUriBuilder);
	}

	private RedirectionInformation buildRedirectionInformation(
			InstanceInformation instanceInformation, PublicProjectId project,
			String exampleId, EInstanceComparisonType exampleType) {
		RedirectionExampleParameter exampleInformation = buildInstanceRedirectInformation(project,
				exampleId, exampleType);
		return new RedirectionInformation(instanceInformation, exampleInformation);
	}

	/**
	 * Returns null when no user is known for that side, which happens only for the remote side
	 * without credentials. The snapshot id is resolved only after a user is found, so such a
	 * comparison never opens the external snapshot index here.
	 */
	private RedirectionInstanceParameter buildInstanceParameter(boolean remote, InstanceComparisonComputationOptions comparisonOptions)
			throws StorageException {
		Optional<String> optionalUser = getSnapshotUser(remote, comparisonOptions);
		if(optionalUser.isPresent()){
			return new RedirectionInstanceParameter(getSnapshotId(remote, comparisonOptions), optionalUser.get());
		}
		return null;
	}

	private RedirectionExampleParameter buildInstanceRedirectInformation(PublicProjectId project,
			String exampleId, EInstanceComparisonType exampleType) {
		return new RedirectionExampleParameter(project, exampleId, exampleType);
	}

	private URI getUriForVersion(Version targetMelnevoVersion, RedirectionInformation redirectionInformation, boolean remote)
			throws StorageException {
		// The target must be 7.6.0 or later, because a lower version has no floor entry in the
		// map.
		return URI_FACTORY_FOR_VERSION.floorEntry(targetMelnevoVersion).getValue()
				.buildRedirectionUri(this, redirectionInformation, remote);
	}


	private URI getUriForVersion760(RedirectionInformation redirectionInformation, boolean remote)
			throws StorageException {
		// Only finding lists differ for targets between 7.6.0 and 9.1.0. Their list URI is built
		// on this instance and resolved against the remote base URI, which throws a 400 when no
		// remote URL is known. Every other type falls through to the 9.1.0 format.
		switch (redirectionInformation.exampleInformation().exampleType) {
		case FINDING_LIST -> {
			// Finding lists are resolved directly against the base URI of the remote instance
			return redirectionInformation.instanceInformation()
					.remoteUriBuilder().build().resolve(getFindingListRedirectionUri(redirectionInformation.instanceInformation().instanceParameter(),
							redirectionInformation.exampleInformation()));
		}
		}
		return getUriForVersion910(redirectionInformation, remote);
	}

	/**
	 * Sends the client to the nested example endpoint of the chosen instance. It passes that
	 * instance's snapshot id and user together with the example parameters, so the target can look
	 * up its own snapshot and branch.
	 */
	private URI getUriForVersion910(RedirectionInformation redirectionInformation, boolean remote) {
		UriBuilder root;
		RedirectionInstanceParameter instanceParameter;
		if (remote) {
			// These accessors return clones, so appending the path below leaves the cached builder
			// unchanged. For a remote target they throw a 400 when the comparison has no remote
			// URL or user.
			root = redirectionInformation.instanceInformation().remoteUriBuilder();
			instanceParameter = redirectionInformation.instanceInformation().remoteInstanceParameter();
		} else {
			root = redirectionInformation.instanceInformation().uriBuilder();
			instanceParameter = redirectionInformation.instanceInformation().instanceParameter();
		}
		RedirectionExampleParameter redirectionParameter = redirectionInformation.exampleInformation();

		// Appended after the api segment, this gives .../api/instance-comparison/redirect/example,
		// which is the path of redirectToExample under this class's @Path.
		root.path("instance-comparison/redirect/example");

		// The values are passed as template arguments to build, which converts them with toString
		// and percent-encodes them, so spaces or '&' in an id stay inside a single query value.
		return root
				.queryParam(RedirectionInstanceParameter.SNAPSHOT_ID_PARAMETER, "{snapshotId}")
				.queryParam(RedirectionExampleParameter.EXAMPLE_ID_PARAMETER, "{exampleId}")
				.queryParam(RedirectionExampleParameter.EXAMPLE_TYPE_PARAMETER, "{exampleType}")
				.queryParam(RedirectionExampleParameter.PROJECT_PARAMETER, "{project}")
				.queryParam(RedirectionInstanceParameter.SNAPSHOT_USER_PARAMETER, "{snapshotUser}")
				.build(
						instanceParameter.snapshotId(),
						redirectionParameter.getExampleId(),
						redirectionParameter.getExampleType(),
						redirectionParameter.getProject(),
						instanceParameter.snapshotUser());
	}

	private InstanceComparisonComputationMetadata getComparison(String snapshotId, String comparisonId)
			throws StorageException {
		InstanceComparisonComputationIndex comparisonIndex = openGlobalIndex(InstanceComparisonComputationIndex.class);
		return InstanceComparisonService.getComparisonComputation(snapshotId, comparisonId, comparisonIndex);
	}

	/** Gets the snapshot id to use for either local or remote instance, depending on {@code remote}. */
	private String getSnapshotId(boolean remote, InstanceComparisonComputationOptions comparisonOptions) throws StorageException {
		if (remote) {
			// For externally uploaded snapshots, the stored remote id is resolved through the
			// external snapshot index and that snapshot's id is used instead. A missing entry
			// fails with IllegalStateException.
			if (comparisonOptions.isExternallyUploadedSnapshot()) {
				InstanceComparisonExternalSnapshotIndex externalSnapshotIndex = openGlobalIndex(InstanceComparisonExternalSnapshotIndex.class);
				return externalSnapshotIndex
						.getSnapshot(comparisonOptions.getRemoteSnapshotId())
						.orElseThrow(() -> new IllegalStateException("Snapshot not found for the given id"))
						.id();

			} else {
				return comparisonOptions.getRemoteSnapshotId();
			}
		} else {
			return comparisonOptions.getLocalSnapshotId();
		}
	}

	/** Gets the snapshot user to use for either local or remote instance, depending on {@code remote}. */
	private static Optional<String> getSnapshotUser(boolean remote, InstanceComparisonComputationOptions comparisonOptions) {
		if (remote) {
			// Empty when the options carry no remote credentials, which leaves the remote instance
			// parameter null.
			return comparisonOptions.getRemoteInstanceCredentials().map(InstanceCredentials::getUsername);
		} else {
			// Optional.of throws on a null username, so the local side is either present or fails
			// here.
			return Optional.of(comparisonOptions.getUsername());
		}
	}

	/** Gets the base URI builder to use for either local or remote instance, depending on {@code remote}. */
	private Optional<UriBuilder> getBaseUriBuilder(boolean remote, InstanceComparisonComputationOptions comparisonOptions) {
		final Optional<UriBuilder> result;
		if (remote) {
			result = comparisonOptions.getRemoteInstanceCredentials().map(InstanceCredentials::getMelnevoUrl)
					.map(UriBuilder::fromUri);
		} else {
			// The local base comes from the service's own redirect URI for an empty path.
			result = Optional.of(UriBuilder.fromUri(createRedirectUri("")));
		}
		// Both sides get an api segment appended, so the path added by the 9.1.0 format lands
		// under that instance's service API.
		return result.map(uri -> uri.path("api"));
	}

	@Path("example")
	@GET
	@RequiresNoLogin(description = "login and permissions will be checked at redirection target")
	@PublicApi(since = EMelnevoVersion.VERSION_7_6_0)
	@Hidden
	public Response redirectToExample(@BeanParam RedirectionInstanceParameter instanceParameter,
			@BeanParam RedirectionExampleParameter redirectionParameter) throws StorageException {

		// This endpoint runs on the instance that holds the example and needs no login, since the
		// final page checks access. The switch has no default, so a new example type fails
		// compilation until a case is added here.
		URI redirectionUri = switch (redirectionParameter.getExampleType()) {
		case FINDING -> getFindingRedirectionUri(instanceParameter, redirectionParameter);
		case PARSE_LOG_ERROR -> getParserLogRedirectionUri(redirectionParameter);
		// Maintenance log errors share the worker log target.
		case MAINTENANCE_LOG_ERROR, WORKER_LOG_ERROR -> getWorkerLogRedirectionUri(redirectionParameter);
		case METHOD_COVERAGE -> getCoveredMethodRedirectionUri(redirectionParameter);
		case USER -> getUserRedirectionUri(redirectionParameter);
		case GROUP -> getGroupRedirectionUri(redirectionParameter);
		case FINDING_LIST -> getFindingListRedirectionUri(instanceParameter, redirectionParameter);
		};

		// The perspective URI is passed as a string to createRedirectUri, which forms the location
		// of the final 307.
		return Response.temporaryRedirect(createRedirectUri(redirectionUri.toString())).build();
	}

	private static URI getGroupRedirectionUri(RedirectionExampleParameter redirectionParameter) {

		String groupName = redirectionParameter.getExampleId();

		// The example id is used as the group name in the admin edit form.
		return EMelnevoPerspective.ADMIN.createUri("groups")
				.queryParam("action", "edit")
				.queryParam("groupId", groupName)
				.build();
	}

	private static URI getUserRedirectionUri(RedirectionExampleParameter redirectionParameter) {

		String userName = redirectionParameter.getExampleId();

		return EMelnevoPerspective.ADMIN.createUri("users")
				.queryParam("action", "edit")
				.queryParam("username", userName)
				.build();
	}

	private URI getFindingRedirectionUri(RedirectionInstanceParameter instanceParameter,
										 RedirectionExampleParameter redirectionParameter) throws StorageException {

		// Loads this instance's snapshot from the snapshot id and user given in the query; its
		// branch and end timestamp fix the commit at which the finding page opens.
		InstanceComparisonSnapshotMetaData snapshot = getSnapshot(instanceParameter);

		PublicProjectId project = redirectionParameter.getProject();
		String branchName = determineBranchName(snapshot, project);

		// The commit is an unresolved descriptor made of the chosen branch and the snapshot's end
		// timestamp. build encodes both the finding id and the descriptor.
		return EMelnevoPerspective.FINDINGS.createUri("details", project)
				.queryParam("id", "{id}")
				.queryParam("t", "{commit}")
				.build(redirectionParameter.getExampleId(),
						new UnresolvedCommitDescriptor(branchName,
								snapshot.getOptions().getEndTimestamp()));
	}


	private URI getFindingListRedirectionUri(RedirectionInstanceParameter instanceParameter,
											 RedirectionExampleParameter redirectionParameter) throws StorageException {

		InstanceComparisonSnapshotMetaData snapshot = getSnapshot(instanceParameter);

		PublicProjectId project = redirectionParameter.getProject();
		String branchName = determineBranchName(snapshot, project);

		long timestamp = snapshot.getOptions().getEndTimestamp();


		// The filter value is taken from the end of the example id, split on "/" with 2 passed to
		// the helper, and it is sent with invert set to true.
		String checkName = StringUtils.getLastPart(redirectionParameter.getExampleId(),
				"/", 2);

		return EMelnevoPerspective.FINDINGS.createUri("list", project)
				.queryParam("filter", "{filter}")
				.queryParam("invert", true)
				.queryParam("t", "{commit}")
				.build(checkName, new UnresolvedCommitDescriptor(branchName, timestamp));
	}

	/**
	 * Falls back to the project's default branch when the snapshot's branch does not exist here.
	 * For example, a snapshot taken on feature-x opens on the default branch in a project that has
	 * no feature-x.
	 */
	private String determineBranchName(InstanceComparisonSnapshotMetaData snapshot, PublicProjectId project)
			throws StorageException {
		String branchName = snapshot.getOptions().getBranchName();
		if (!ProjectComparisonContributorBase.branchExistsInProject(getProjectStorageSystem(project), branchName)) {
			branchName = getDefaultBranchName(getProjectStorageSystem(project));
		}
		return branchName;
	}

	/** Redirects a parser log error to the corresponding line on {@link EMelnevoPerspective#METRICS}. */
	private static URI getParserLogRedirectionUri(RedirectionExampleParameter redirectionParameter) {
		ParserLogId logId = deserializeExampleId(redirectionParameter.getExampleId(), ParserLogId.class);
		return EMelnevoPerspective.METRICS.createUri("code", redirectionParameter.getProject(),
						logId.getUniformPath())
				.queryParam("t", logId.getCommit().toServiceCallFormat())
				.queryParam("selection", String.format("%1$d-%1$d", logId.getLineNumber())).build();
	}

	/** Redirects the example to a worker log error to the worker log perspective of {@link EMelnevoPerspective#SYSTEM}. */
	private static URI getWorkerLogRedirectionUri(RedirectionExampleParameter redirectionParameter) {
		// The worker log entry is found by project and by the entry timestamp stored in the JSON
		// id.
		WorkerLogId workerLogId = deserializeExampleId(redirectionParameter.getExampleId(), WorkerLogId.class);

		PublicProjectId project = redirectionParameter.getProject();
		return EMelnevoPerspective.SYSTEM.createUri("worker-log")
				.queryParam("project", "{project}")
				.queryParam("entry-timestamp", "{timestamp}")
				.build(project, workerLogId.getTimestamp());
	}

	/**
	 * Redirects the example to a method coverage example on the correct page of {@link EMelnevoPerspective#ACTIVITY}.
	 */
	private static URI getCoveredMethodRedirectionUri(RedirectionExampleParameter redirectionParameter) {
		// The method is located by its uniform path and by the start and end offsets of its region
		// at the given commit, with partitions set to all.
		MethodReference methodReference = deserializeExampleId(redirectionParameter.getExampleId(),
				MethodReference.class);

		return EMelnevoPerspective.ACTIVITY.createUri("method-history", redirectionParameter.getProject(),
						methodReference.getMethodLocation().getUniformPath().toStringAsMigrationFrontier())
				.queryParam("startOffset", methodReference.getMethodLocation().getRegion().getStart())
				.queryParam("endOffset", methodReference.getMethodLocation().getRegion().getEnd())
				.queryParam("t", methodReference.getCommit().toServiceCallFormat())
				.queryParam("partitions", "all")
				.build();
	}

	/**
	 * The snapshot is looked up in the global snapshot creation index through
	 * getSnapshotForPrefix, using both the snapshot id and the user.
	 */
	private InstanceComparisonSnapshotMetaData getSnapshot(RedirectionInstanceParameter redirectionParameter) throws StorageException {
		String snapshotUser = redirectionParameter.snapshotUser();
		InstanceComparisonSnapshotCreationIndex snapshotCreationIndex = openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		return InstanceComparisonService.getSnapshotForPrefix(
				redirectionParameter.snapshotId(), snapshotUser, snapshotCreationIndex);
	}

	/**
	 * Deserializes the example id from {@code exampleId} as specified in the redirection parameters, assuming it is in
	 * {@code JSON} format and must be of type {@code idClass}.
	 */
	private static <T> T deserializeExampleId(String exampleId, Class<T> idClass) {
		try {
			return JsonUtils.deserializeFromJson(exampleId, idClass);
		} catch (JsonSerializationException e) {
			// Malformed JSON becomes a 400 response that names the id, rather than a server error.
			throw new BadRequestException(String.format("Could not parse example id \"%s\"", exampleId), e);
		}
	}

	/**
	 * Record to encapsulate the redirection example information.
	 */
	private record RedirectionInformation(InstanceInformation instanceInformation,
										  RedirectionExampleParameter exampleInformation) {

	}

	/**
	 * Cached per snapshot and comparison and shared between requests. The overridden uriBuilder
	 * accessor and the remote accessors return clones, or fail with a 400 when the remote data is
	 * missing, so callers never change the stored builders.
	 */
	private record InstanceInformation(RedirectionInstanceParameter instanceParameter, @Nullable RedirectionInstanceParameter remoteInstanceParameter,
									   Version remoteVersion, UriBuilder uriBuilder, @Nullable UriBuilder remoteUriBuilder) {

		@Override
		public UriBuilder uriBuilder() {
			return uriBuilder.clone();
		}

		public UriBuilder remoteUriBuilder() {
			// Throws a 400 when the comparison had no remote credentials, and otherwise returns a
			// fresh clone.
			return verifyRemoteDataExistence(remoteUriBuilder).clone();
		}

		public RedirectionInstanceParameter remoteInstanceParameter() {
			return verifyRemoteDataExistence(remoteInstanceParameter);
		}

		private static <T> T verifyRemoteDataExistence(@Nullable T parameter){
			if (parameter == null) {
				throw new BadRequestException("Can't redirect to a remote instance if URL is unknown");
			}
			return parameter;
		}
	}

	/**
	 * Interface for factories which build the actual redirection URI to an example.
	 */
	@FunctionalInterface
	private interface IRedirectionUriFactory {

		/**
		 * Builds a redirection URI to an example with the given service.
		 */
		URI buildRedirectionUri(InstanceComparisonRedirectionService service,
								RedirectionInformation redirectionInformation, boolean remote) throws StorageException;
	}

	/**
	 * Parameters for redirecting to a specific snapshot belonging to an instance comparison.
	 */
	public record RedirectionInstanceParameter(
			@NonNull @QueryParam(SNAPSHOT_ID_PARAMETER) String snapshotId,
			@NonNull @QueryParam(SNAPSHOT_USER_PARAMETER) String snapshotUser
	) {
		/**
		 * These names are used both to read this endpoint's query and to write it in the 9.1.0
		 * format, so renaming one breaks redirects between instances.
		 */
		private static final String SNAPSHOT_ID_PARAMETER = "snapshot-id";
		private static final String SNAPSHOT_USER_PARAMETER = "snapshot-user";

		/**
		 * Rejects a missing snapshot id or user from the query before any snapshot lookup.
		 */
		public RedirectionInstanceParameter{
			CCSMAssert.isNotNull(snapshotId, () -> String.format("Expected \"%s\" to be not null", SNAPSHOT_ID_PARAMETER));
			CCSMAssert.isNotNull(snapshotUser, () -> String.format("Expected \"%s\" to be not null", SNAPSHOT_USER_PARAMETER));

		}
	}

	/**
	 * Parameters for redirecting to a specific example belonging to an instance comparison.
	 */
	public static class RedirectionExampleParameter {
		/**
		 * These names are shared by the top-level endpoint's query, the nested endpoint's query
		 * and the query generated in the 9.1.0 format.
		 */
		private static final String PROJECT_PARAMETER = "project";
		private static final String EXAMPLE_ID_PARAMETER = "example-id";
		private static final String EXAMPLE_TYPE_PARAMETER = "example-type";

		private final @NonNull
		PublicProjectId project;

		private final @NonNull String exampleId;

		private final @NonNull EInstanceComparisonType exampleType;

		public RedirectionExampleParameter(
				@NonNull @QueryParam(PROJECT_PARAMETER) PublicProjectId project,
				@NonNull @QueryParam(EXAMPLE_ID_PARAMETER) String exampleId,
				@NonNull @QueryParam(EXAMPLE_TYPE_PARAMETER) EInstanceComparisonType exampleType) {

			// Asserting every value here is what lets the getters below be declared non-null.
			CCSMAssert.isNotNull(project, () -> String.format("Expected \"%s\" to be not null", PROJECT_PARAMETER));
			CCSMAssert.isNotNull(exampleId, () -> String.format("Expected \"%s\" to be not null", EXAMPLE_ID_PARAMETER));
			CCSMAssert.isNotNull(exampleType, () -> String.format("Expected \"%s\" to be not null", EXAMPLE_TYPE_PARAMETER));

			this.exampleId = exampleId;
			this.project = project;
			this.exampleType = exampleType;
		}

		public @NonNull PublicProjectId getProject() {
			return project;
		}

		public @NonNull String getExampleId() {
			return exampleId;
		}

		public @NonNull EInstanceComparisonType getExampleType() {
			return exampleType;
		}
	}
}
