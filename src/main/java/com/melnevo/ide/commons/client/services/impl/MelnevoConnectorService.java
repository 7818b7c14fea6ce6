package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.client.ApiExceptionBase;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallBiFunction;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.Melnevo60IdeServiceClient;
import com.melnevo.ide.commons.client.impl.Melnevo65IdeServiceClient;
import com.melnevo.ide.commons.client.impl.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.client.impl.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.commons.util.UriUtils;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingDelta;
import org.solmerio.engine.index.shared.PreCommit3Result;
import com.melnevo.index.precommit.PreCommitUploadData;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import com.melnevo.index.admin.ServerDetails;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.service.precommit.PreCommitServerLimits;
import com.melnevo.service.ide.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Communicates with a Melnevo server.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	/** Register this type as a LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger(MelnevoConnectorService.class);

	/** Broadcasts server state. */
	private final IServerStateBroadcastService stateBroadcast;

	/** Constructs HTTP clients which we delegate to for actual communication. */
	private final Function<ServerDetails, CloseableHttpClient> httpClientConstructor;

	/**
	 * Creates a new {@link MelnevoConnectorService}. The user agent used will be the space-separated concatenation of all substrings passed.
	 */
	public MelnevoConnectorService(IServerStateBroadcastService stateBroadcast,
			String... userAgents) {
		// Every HTTP client built here sends the same user agent: all given parts joined with
		// single spaces. Passing no parts gives an empty string.
		this(stateBroadcast, (ServerDetails serverDetails) -> ServiceClientUtils.getHttpClient(serverDetails,
				String.join(" ", userAgents)));
	}

	/** Creates a new {@link MelnevoConnectorService}. */
	@VisibleForTesting
	/* package */ MelnevoConnectorService(IServerStateBroadcastService stateBroadcast,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) {
		// Neither argument is null-checked here. A null broadcast service fails only on the first
		// call.
		this.stateBroadcast = stateBroadcast;
		this.httpClientConstructor = httpClientConstructor;
	}

	/**
	 * Cache for reusing API clients with the same credentials.
	 */
	private final LoadingCache<CacheKey, IIdeServiceClient> serviceClientCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<CacheKey, IIdeServiceClient>() {

				@Override
				public IIdeServiceClient load(CacheKey key) throws ServiceCallException {
					// Runs on a cache miss only. A failure here is not cached, so the next call
					// for the same key retries the version probe.
					return createServiceClient(key.server);
				}
			});

	/**
	 * The key used for storing {@link IIdeServiceClient} in {@link #serviceClientCache}.
	 */
	@VisibleForTesting
	/* package */ static final class CacheKey {

		/** The server details. */
		private final NamedServerDetails server;

		/** Creates a new {@link CacheKey}. */
		/* package */ CacheKey(NamedServerDetails server) {
			this.server = Objects.requireNonNull(server);
		}

		@Override
		public int hashCode() {
			// Hashes exactly the fields compared in equals (URL, password, username). Keys for the
			// same login then share one cached client even when other NamedServerDetails fields
			// differ. A field added to equals must be added here too.
			return Objects.hash(server.getUrl(), server.getPassword(), server.getUsername());
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof CacheKey)) {
				return false;
			}
			CacheKey that = (CacheKey) other;
			// Two servers with the same URL and username but a changed password are different
			// keys. A credential change therefore builds a new client rather than reusing one
			// logged in with old credentials.
			return Objects.equals(this.server.getUrl(), that.server.getUrl()) &&
					Objects.equals(this.server.getUsername(), that.server.getUsername()) &&
					Objects.equals(this.server.getPassword(), that.server.getPassword());
		}

		@Override
		public String toString() {
			return ToStringHelpers.toReflectiveStringHelper(this).toString();
		}
	}

	/**
	 * Determines the server version and creates the corresponding service client proxy.
	 *
	 * @throws ServiceCallException if either the server is not reachable or found to be of an unsupported version
	 */
	@VisibleForTesting
	/* package */ IIdeServiceClient createServiceClient(NamedServerDetails server) throws ServiceCallException {
		// Creators are tried in list order and the first that succeeds wins. So order decides
		// which client a server gets whenever several would accept it. Reordering can give a
		// server a client for a different API level.
		ImmutableList<IServiceCallBiFunction<ServerDetails, Function<ServerDetails, CloseableHttpClient>, IIdeServiceClient>> creators = ImmutableList
				.of(Melnevo71IdeServiceClient::create, Melnevo67IdeServiceClient::create,
						Melnevo65IdeServiceClient::create, Melnevo60IdeServiceClient::create);
		// Stays null only if a creator succeeds, since the method then returns early. If every
		// creator fails, it holds a wrapper with one suppressed cause per creator, in order tried.
		ServiceCallException exception = null;
		for (IServiceCallBiFunction<ServerDetails, Function<ServerDetails, CloseableHttpClient>, IIdeServiceClient> creator : creators) {
			try {
				return creator.apply(server, httpClientConstructor);
			} catch (ServiceCallException e) {
				if (exception == null) {
					exception = new ServiceCallException(String.format("Unable to establish a connection to <%s>",
							server.getUrl()));
				}
				exception.addSuppressed(e);
			}
		}
		// Reached only after every creator failed. The list is non-empty, so the exception is
		// never null here.
		throw exception;
	}

	/** Returns a service client for the given {@link NamedServerDetails}. */
	private IIdeServiceClient loadServiceClientFromCache(NamedServerDetails server) throws ServiceCallException {
		try {
			return serviceClientCache.get(new CacheKey(server));
		} catch (ExecutionException e) {
			// The cache wraps loader failures in ExecutionException. Rewrapping keeps callers on
			// the single ServiceCallException type.
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Returns the state of the Melnevo instance denoted by the given server details and broadcast this
	 * state via {@link #stateBroadcast}.
	 */
	@Override
	public EMelnevoServerState getAndBroadcastServerState(NamedServerDetails server) {
		// The null message logs entry with only the parameters; the same pattern is used by every
		// public method below.
		LOGGER.traceEntry((String) null, server);
		try {
			// The project list is fetched only to prove the server answers with these credentials;
			// the result is discarded. If it fails, the license check is skipped and the state
			// comes from the exception.
			tryCall(false, server, IIdeServiceClient::getProjects);
			// A false result returns LICENSE_INVALID. Because tryCall ran with callRequiresLicense
			// false, the state it broadcast keeps any earlier LICENSE_INVALID. But from a state
			// such as UNREACHABLE it broadcasts REACHABLE, which can differ from the value
			// returned here.
			boolean licenseValid = tryCall(false, server, IIdeServiceClient::hasValidLicense);
			if (!licenseValid) {
				return LOGGER.traceExit(EMelnevoServerState.LICENSE_INVALID);
			}

			return LOGGER.traceExit(EMelnevoServerState.REACHABLE);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// Unreachable or unauthorized servers produce a state value instead of an exception,
			// so callers of this method never see ServiceCallException.
			return LOGGER.traceExit(MelnevoConnectorUtils.deduceServerStateFromException(e));
		}
	}

	@Override
	public FindingsWithCount getFindings(NamedServerDetails server, PublicProjectId melnevoProject,
			UniformPath uniformPath, boolean caseInsensitivePath, CommitDescriptor commit, boolean includeSubpaths,
			String baseline) throws ServiceCallException, ProjectNotFoundException {
		LOGGER.traceEntry((String) null, server, melnevoProject, uniformPath,
				commit, includeSubpaths, baseline);
		FindingsWithCount result;
		// Recursive mode also returns findings under the given path, not just at it. Both branches
		// pass false as the last flag and map a missing project to ProjectNotFoundException.
		if (includeSubpaths) {
			result = tryCall(false, server,
					client -> client.getFindingsRecursive(melnevoProject.toString(), uniformPath.toString(),
							caseInsensitivePath, commit, baseline, false),
					ProjectNotFoundException.class);
		} else {
			result = tryCall(false, server,
					client -> client.getFindings(melnevoProject.toString(), uniformPath.toString(),
							caseInsensitivePath, commit, baseline, false),
					ProjectNotFoundException.class);
		}
		return LOGGER.traceExit(result);
	}

	@Override
	public List<ProjectMapping> getProjectMappings(NamedServerDetails server, PublicProjectId melnevoProject,
			String branchName, List<String> relativePaths) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject, branchName,
				relativePaths);

		List<ProjectMapping> result = tryCall(false, server, client -> client
				.calculateProjectMappings(melnevoProject.toString(), relativePaths, branchName));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject);
		Set<ELanguage> result = tryCall(false, server,
				client -> client.getLanguagesForProject(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getFileExtensionsForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject);
		Set<String> result = tryCall(false, server,
				client -> client.getFileExtensionsForProject(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String addFindingBlacklistInfo(NamedServerDetails server, PublicProjectId melnevoProject,
			String branchName, FindingBlacklistInfo blacklistInfo) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject, branchName,
				blacklistInfo);
		String result = tryCall(false, server,
				client -> client.addFindingBlacklistInfo(melnevoProject.toString(), blacklistInfo, branchName));
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<PublicProjectId> getProjects(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server);
		Set<ProjectInfo> response = tryCall(false, server, IIdeServiceClient::getProjects);
		// One project can carry several public IDs, so all are flattened into one set. A duplicate
		// ID appears once. An empty project list gives an empty set.
		Set<PublicProjectId> result = response.stream().map(ProjectInfo::getPublicIds)
				.flatMap(Collection::stream).collect(Collectors.toSet());
		return LOGGER.traceExit(result);
	}

	@Override
	public Set<String> getBranches(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject);
		Set<String> result = tryCall(false, server, client -> client.getActiveBranches(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getDefaultBranch(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject);
		String result = tryCall(false, server, client -> client.getDefaultBranch(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String getSourceCode(NamedServerDetails server, PublicProjectId melnevoProject, String uniformPath,
			CommitDescriptor commit) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject, uniformPath,
				commit);
		String result = tryCall(false, server,
				client -> client.getSourceCode(melnevoProject.toString(), uniformPath, commit));
		return LOGGER.traceExit(result);
	}

	@Override
	public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, PublicProjectId melnevoProject,
			RevisionDescriptor revisionDescriptor)
			throws ServiceCallException, ProjectNotFoundException {
		LOGGER.traceEntry((String) null, server, melnevoProject,
				revisionDescriptor);
		List<CommitDescriptor> result = tryCall(false, server, client -> client
						.getCommitsForRevision(melnevoProject.toString(), toExternalRepresentation(revisionDescriptor)),
				ProjectNotFoundException.class);
		return LOGGER.traceExit(result);
	}

	/**
	 * Converts the given revision to its external string representation: the revision, followed by "@" and the
	 * repository URI if one is known.
	 */
	private static String toExternalRepresentation(RevisionDescriptor revisionDescriptor) {
		StringBuilder externalRepresentation = new StringBuilder(revisionDescriptor.getRevision());
		if (revisionDescriptor.getRepositoryUri() != null) {
			externalRepresentation.append("@");
			String repositoryUri = UriUtils.ensurePathHasTrailingSlash(revisionDescriptor.getRepositoryUri())
					.toString();
			externalRepresentation.append(repositoryUri);
		}
		return externalRepresentation.toString();
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server);
		PreCommitServerLimits result = tryCall(false, server, IIdeServiceClient::getPreCommitServerLimits);
		return LOGGER.traceExit(result);
	}

	@Override
	public String uploadPreCommitData(NamedServerDetails server, PublicProjectId melnevoProject,
			CommitDescriptor baseCommit, Map<UniformPath, String> updatedUniformPaths, Set<UniformPath> removedUniformPaths)
			throws ServiceCallException {
		// Suppliers defer building the trace arguments until tracing is on. Only the keys of the
		// updated paths are logged, not the file contents in the map values.
		LOGGER.traceEntry((String) null, () -> server, () -> melnevoProject, () -> baseCommit,
				updatedUniformPaths::keySet, () -> removedUniformPaths);

		PreCommitUploadData data = new PreCommitUploadData(
				CollectionUtils.map(updatedUniformPaths, UniformPath::toString, content -> content),
				CollectionUtils.map(removedUniformPaths, UniformPath::toString), Set.of());
		// Pre-commit calls pass true: success proves the license works, so a LICENSE_INVALID state
		// is lifted to REACHABLE.
		String result = tryCall(true, server,
				client -> client.uploadPreCommitData(melnevoProject.toString(), baseCommit, data));
		return LOGGER.traceExit(result);
	}

	@Override
	public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject);
		Optional<FindingDelta> result = tryCall(true, server,
				client -> client.getPreCommitResult(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public PreCommit3Result requestPreCommit3Result(NamedServerDetails server, PublicProjectId projectId,
			String branch, PreCommitUploadData uploadData) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, projectId);
		PreCommit3Result result = tryCall(true, server,
				client -> client.requestPreCommit3Result(projectId.toString(), branch, uploadData));
		return LOGGER.traceExit(result);
	}

	@Override
	public PreCommit3Result pollPreCommit3Result(NamedServerDetails server, PublicProjectId projectId, String token)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server);
		PreCommit3Result result = tryCall(true, server,
				client -> client.pollPreCommit3Result(projectId.toString(), token));
		return LOGGER.traceExit(result);
	}

	@Override
	public List<String> getBaselines(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject);
		List<String> result = tryCall(false, server, client -> client.getBaselines(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public List<PrioritizableTestPre80> getTestsImpactedByCommit(NamedServerDetails server,
																 PublicProjectId melnevoProject, CommitDescriptor commit, String... partitions)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject, commit,
				partitions);
		List<PrioritizableTestPre80> result = tryCall(false, server,
				client -> client.getTestsImpactedByCommit(melnevoProject.toString(), commit, partitions));
		return LOGGER.traceExit(result);
	}

	@Override
	public LineCoverageInfo getTestCoverage(NamedServerDetails server, PublicProjectId melnevoProject,
			String uniformPath, CommitDescriptor commit) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject, uniformPath,
				commit);
		LineCoverageInfo result = tryCall(false, server,
				client -> client.getTestCoverage(melnevoProject.toString(), uniformPath, commit));
		return LOGGER.traceExit(result);
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, melnevoProject);
		String result = tryCall(false, server,
				client -> client.resolveMelnevoIdToSapSystemID(melnevoProject.toString()));
		return LOGGER.traceExit(result);
	}

	@Override
	public String updateSapSystem(NamedServerDetails server, String sapSystemId) throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, sapSystemId);
		String result = tryCall(false, server, client -> client.updateSapSystem(sapSystemId));
		return LOGGER.traceExit(result);
	}

	@Override
	public boolean isUpdatingSapSystem(NamedServerDetails server, String sapSystemId, String updateId)
			throws ServiceCallException {
		LOGGER.traceEntry((String) null, server, sapSystemId);
		boolean result = tryCall(false, server, client -> client.isUpdatingSapSystem(sapSystemId, updateId));
		return LOGGER.traceExit(result);
	}

	/**
	 * Attempts the service call by returning an object based on the current server version.
	 *
	 * @param callRequiresLicense whether a license is required for this service call
	 * @throws ServiceCallException if either the server is not reachable or found to be of an unsupported version
	 */
	private <T> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
						  IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall)
			throws ServiceCallException {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Callers of this overload declare no extra API exceptions. Any ApiExceptionBase other
			// than ServiceCallException is treated as a programming error, not a server condition.
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Attempts the service call by returning an object based on the current server version. If possibleException is
	 * thrown, it will be rethrown or else any other exception will be handled as usual.
	 *
	 * @param callRequiresLicense   whether a license is required for this service call
	 * @param possibleException the exception type that the given service call may throw apart from the common
	 *                          {@link ApiExceptionBase}s
	 * @throws ServiceCallException if either the server is not reachable or found to be of an unsupported version
	 */
	private <T, E1 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense, NamedServerDetails server,
													   IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
													   Class<E1> possibleException)
			throws ServiceCallException, E1 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Only the declared subtype is rethrown with its own type. Others become
			// AssertionError, as in the plain overload.
			if (possibleException.isInstance(e)) {
				throw LOGGER.throwing(possibleException.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Attempts the service call by returning an object based on the current server version. If possibleException is
	 * thrown, it will be rethrown or else any other exception will be handled as usual.
	 *
	 * @param callRequiresLicense    whether a license is required for this service call
	 * @param possibleException1 the exception type that the given service call may throw apart from the common
	 *                           {@link ApiExceptionBase}s
	 * @param possibleException2 the exception type that the given service call may throw apart from the common
	 *                           {@link ApiExceptionBase}s
	 * @throws ServiceCallException if either the server is not reachable or found to be of an unsupported version
	 */
	private <T, E1 extends ApiExceptionBase, E2 extends ApiExceptionBase> T tryCall(boolean callRequiresLicense,
																					NamedServerDetails server,
																					IServiceCallFunction<IIdeServiceClient, T, ApiExceptionBase> serviceCall,
																					Class<E1> possibleException1,
																					Class<E2> possibleException2)
			throws ServiceCallException, E1, E2 {
		try {
			return callAndBroadcastServerState(callRequiresLicense, server, serviceCall);
		} catch (ServiceCallException e) {
			throw LOGGER.throwing(e);
		} catch (ApiExceptionBase e) {
			// Checked in parameter order. If one exception matches both classes, it is rethrown as
			// possibleException1.
			if (possibleException1.isInstance(e)) {
				throw LOGGER.throwing(possibleException1.cast(e));
			}
			if (possibleException2.isInstance(e)) {
				throw LOGGER.throwing(possibleException2.cast(e));
			}
			throw LOGGER.throwing(new AssertionError("Unexpected subtype of ApiExceptionBase:" + e.getClass(), e));
		}
	}

	/**
	 * Calls the passed service call function and updates the server state.
	 */
	private <T, E extends ApiExceptionBase> T callAndBroadcastServerState(
			boolean callRequiresLicense, NamedServerDetails server,
			IServiceCallFunction<IIdeServiceClient, T, E> serviceCall) throws ServiceCallException, E {
		try {
			// Client lookup sits inside the try, so a failed version probe also updates the
			// broadcast state before the exception is rethrown.
			IIdeServiceClient client = loadServiceClientFromCache(server);

			T result = serviceCall.apply(client);

			// A server with no recorded state counts as UNREACHABLE. Any successful call then
			// moves it to REACHABLE.
			EMelnevoServerState currentState = stateBroadcast.getServerState(server)
					.orElse(EMelnevoServerState.UNREACHABLE);
			EMelnevoServerState newState = deduceNextServerState(currentState, callRequiresLicense);
			stateBroadcast.updateServerState(server, newState);
			return result;
		} catch (ServiceCallException e) {
			stateBroadcast.updateServerState(server, MelnevoConnectorUtils.deduceServerStateFromException(e));
			throw e;
		}
	}

	/**
	 * Returns the next {@link EMelnevoServerState} derived from the previous state and whether the successful call
	 * required a license.
	 */
	private static EMelnevoServerState deduceNextServerState(EMelnevoServerState previousState,
															   boolean callRequiresLicense) {

		// Only a call that needs a license can clear LICENSE_INVALID. Every other success ends in
		// REACHABLE, whatever the earlier state.
		if (!callRequiresLicense && (previousState == EMelnevoServerState.LICENSE_INVALID)) {
			// A successful call that needs no license says nothing about the license, so a known invalid license
			// stays.
			return EMelnevoServerState.LICENSE_INVALID;
		}

		return EMelnevoServerState.REACHABLE;
	}

	/** Builds the user agent using the given parameters in the format product/version (comment). */
	public static String buildUserAgent(@Nullable String product, @Nullable String version,
			@Nullable String comment) {
		// Null or empty product and version fall back to "unknown". Example: (null, "", null)
		// gives "unknown/unknown".
		if (StringUtils.isEmpty(product)) {
			product = "unknown";
		}
		if (StringUtils.isEmpty(version)) {
			version = "unknown";
		}
		// An empty comment leaves out the parentheses. Example: ("Java", "17", "") gives
		// "Java/17", and with comment "VM" gives "Java/17 (VM)".
		if (StringUtils.isEmpty(comment)) {
			return String.format("%s/%s", product, version);
		}
		return String.format("%s/%s (%s)", product, version, comment);
	}

	/** Builds a user agent string for the java application that uses the commons package. */
	public static String buildJavaUserAgent() {
		// Missing system properties reach buildUserAgent as null and become "unknown".
		return buildUserAgent("Java", System.getProperty("java.version"),
				System.getProperty("java.vm.name"));
	}

}
