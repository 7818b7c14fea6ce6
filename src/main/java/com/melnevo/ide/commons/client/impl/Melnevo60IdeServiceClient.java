/*
 * Connects an IDE client to a Melnevo 6.0 server over HTTP. Each public method builds a URI with
 * ServiceClientUris, runs it through HttpRequest.withHttpClient on the client from
 * getHttpClient(), and turns the deserialized reply into the interface's return type. Many project
 * URIs embed getUsedApiVersion(), so a subclass that overrides it sends those inherited calls to a
 * newer API. Pre-commit upload and retrieval are wrapped so that a health-check call runs first
 * and fails the request when the license is not reported valid, unless the testing flag is set. A
 * null reply becomes an empty result, null or ProjectNotFoundException, depending on the method.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.service.version.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import com.melnevo.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.findings.calculation.FindingDelta;
import org.solmerio.engine.index.shared.PreCommit3Result;
import com.melnevo.index.precommit.PreCommitUploadData;
import org.solmerio.engine.index.shared.ProjectInfo;
import com.melnevo.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import com.melnevo.index.admin.ServerDetails;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientCallable;
import com.melnevo.commons.service.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;
import com.melnevo.service.precommit.PreCommitServerLimits;
import com.melnevo.service.ide.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/**
 * Implementation of the IIdeServiceClient for Melnevo 6.0.
 */
public class Melnevo60IdeServiceClient extends MelnevoIdeServiceClientBase {
	/**
	 * Returned by getUsedApiVersion() and so placed in each URI that is built with that version.
	 */
	private static final Version VERSION_6_0 = new Version(6, 0);
	/**
	 * If set to true, the license check will be skipped. This allows unit testing
	 * pre-commit analysis without stubbing out {@link #hasValidLicense()}.
	 */
	private final boolean disableLicenseCheckForTesting;

	/**
	 * Costs one extra GET to the global "version" endpoint before the instance exists, and always
	 * leaves the license check enabled.
	 */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		return new Melnevo60IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor), false);
	}

	/** Constructor allowing to pass the service API info and to disable the license check */
	@VisibleForTesting
	Melnevo60IdeServiceClient(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo);
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	/**
	 * Uses a client built directly from httpClientConstructor, because getHttpClient() needs an
	 * instance; the "version" URI is built without an API version.
	 */
	static ServiceApiInfo getServiceApiInfo(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {

		// NOTE: It would be cleaner if the api info was retrieved by the super class
		// constructor, so we can call this as parameter to the super()-call. However,
		// since this is a static method, it currently needs to be called from the
		// subclasses, who then pass version info down to the super class.

		return HttpRequest.withHttpClient(httpClientConstructor.apply(server),
				HttpRequest.get(IDeserializationFormat.fromJson(ServiceApiInfo.class),
						ServiceClientUris.getGlobal("version", server)));
	}

	/**
	 * Subclasses override this to move every versioned URI of the inherited methods to their API
	 * level.
	 */
	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_0;
	}

	@Override
	public Set<ProjectInfo> getProjects() throws ServiceCallException {
		// The reply is read as raw text rather than JSON so that the legacy "id" fields can be
		// rewritten before deserialization.
		String projectInfoJsonString = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asUnspecifiedPlainText(),
						ServiceClientUris.getGlobal("projects", server, getUsedApiVersion())));
		// A null reply yields an empty set instead of an error.
		if (projectInfoJsonString == null) {
			return Collections.emptySet();
		}
		try {
			// Deserialization failures surface as ServiceCallException, so callers handle one
			// exception type.
			projectInfoJsonString = transformLegacyProjectInfoJson(projectInfoJsonString);
			// Collecting into a HashSet drops projects that ProjectInfo's equals treats as
			// duplicates.
			return new HashSet<>(
					IDeserializationFormat.fromJsonList(ProjectInfo.class).deserialize(projectInfoJsonString));
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Changes the legacy project info format (single "id") to the format with a
	 * "publicIds" list.
	 */
	private static String transformLegacyProjectInfoJson(String projectInfoJsonList) {
		// Only the whitespace around the colon of each "id" key is removed, so that the "id":"
		// delimiters match regardless of how the server formats the JSON; string values such as
		// project names keep their spaces.
		String projectInfoJsonCopy = projectInfoJsonList.replaceAll("\"id\"\\s*:\\s*\"", "\"id\":\"");
		// Picks the value of the first remaining "id" key, up to the next quote; substringBetween
		// returns null once none is left, which ends the loop.
		String projectId = StringUtils.substringBetween(projectInfoJsonCopy, "\"id\":\"", "\"");
		while (projectId != null) {
			// Rewrites one occurrence per pass, for example {"id":"abc","name":"x"} becomes
			// {"publicIds":["abc"],"name":"x"}, and the next search then finds the following
			// project's id.
			projectInfoJsonCopy = projectInfoJsonCopy.replaceFirst(String.format("\"id\":\"%s\"", projectId),
					String.format("\"publicIds\":[\"%s\"]", projectId));
			projectId = StringUtils.substringBetween(projectInfoJsonCopy, "\"id\":\"", "\"");
		}
		return projectInfoJsonCopy;
	}

	@Override
	public Set<String> getActiveBranches(String projectId) throws ServiceCallException {
		// Shares getBranchesInfo with getDefaultBranch; a null reply gives an empty set here but
		// null there.
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(projectId);
		if (branchesInfo == null) {
			return Collections.emptySet();
		}

		// The returned set is an immutable copy, so callers cannot add to it.
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(String projectId) throws ServiceCallException {
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(projectId);
		if (branchesInfo == null) {
			return null;
		}

		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * A single GET to the versioned "branches" endpoint, read into the legacy branches structure.
	 */
	private Legacy64BranchesInfo getBranchesInfo(String projectId) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromJson(Legacy64BranchesInfo.class),
				ServiceClientUris.getProject("branches", server, getUsedApiVersion(), projectId)));
	}

	@Override
	public String getSourceCode(String projectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException {
		// Sends the commit option and expectFileUnknown=true, then returns the body unchanged as
		// plain text.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("source-code-download", server, getUsedApiVersion(), projectId,
								uniformPath, ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
	}

	@Override
	public FindingsWithCount getFindings(String projectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, ProjectNotFoundException {
		// A plain lookup asks for a non-recursive listing with all=true.
		return getFindings(projectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String projectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, ProjectNotFoundException {
		// A recursive lookup asks with all=false, which is the reverse of the plain lookup.
		return getFindings(projectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, true, false);
	}

	private FindingsWithCount getFindings(String projectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings, boolean recursive,
			boolean fetchAll) throws ServiceCallException, ProjectNotFoundException {

		// Twice the configured timeout, for example 30 seconds becomes 60. This copy goes only to
		// the URI builder, and this URI carries no API version.
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * 2);
		FindingsWithCount findings = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(FindingsWithCount.class),
						ServiceClientUris.getProject("findings/list/with-count", serverWithIncreasedTimeout, projectId,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("uniform-path", uniformPath), Pair.createPair("baseline", baseline),
								Pair.createPair("include-changed-code-findings",
										Boolean.toString(includeChangedCodeFindings)),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll)),
								Pair.createPair("case-insensitive-path",
										Boolean.toString(caseInsensitivePath)))));
		// A null reply is reported as an unknown project rather than as an empty result.
		if (findings == null) {
			throw new ProjectNotFoundException(projectId);
		}
		return findings;
	}

	@Override
	public String addFindingBlacklistInfo(String projectId, FindingBlacklistInfo findingBlacklistInfo,
			String branchName) throws ServiceCallException {
		// The request body names just the single finding taken from the blacklist info.
		FindingBlacklistRequestBody backlistRequest = new FindingBlacklistRequestBody(findingBlacklistInfo,
				Collections.singletonList(findingBlacklistInfo.getFindingId()));
		// PUTs on the latest commit of the given branch with operation=add; the server's reply
		// text is discarded.
		HttpRequest.withHttpClient(getHttpClient(), HttpRequest.put(ISerializationFormat.toJson(), backlistRequest,
				IDeserializationFormat.asPlainText(),
				ServiceClientUris.getProject(buildNewFindingsBlacklistUri(findingBlacklistInfo), server,
						getUsedApiVersion(), projectId,
						ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)),
						Pair.createPair("operation", "add"))));
		// The fixed string is returned whenever the PUT did not throw.
		return "success";
	}

	private static String buildNewFindingsBlacklistUri(FindingBlacklistInfo findingBlacklistInfo) {
		String uri = "findings/";
		// Any type other than FALSE_POSITIVE, including null, is sent to the "tolerated" endpoint.
		if (findingBlacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			uri += "false-positive";
		} else {
			uri += "tolerated";
		}
		return uri;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String projectId, List<String> paths, String branchName)
			throws ServiceCallException {
		// The path list is POSTed as a JSON body, and the branch travels as a query option.
		ProjectMapping[] projectMappings = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), paths, IDeserializationFormat.fromJson(ProjectMapping[].class),
						ServiceClientUris.getProject("auto-prefix-mappings", server, getUsedApiVersion(),
								projectId, Pair.createPair("branch", branchName))));
		return ServiceClientUtils.arrayToList(projectMappings);
	}

	@Override
	public Set<String> getFileExtensionsForProject(String projectId) throws ServiceCallException {
		// Unlike getCommitsForRevision, the deserialized array is handed straight to arrayToSet
		// without a null check.
		String[] fileExtensionsForProject = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getProject("file-extensions", server, getUsedApiVersion(), projectId)));
		return ServiceClientUtils.arrayToSet(fileExtensionsForProject);
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(String projectId) throws ServiceCallException {
		ELanguage[] languagesForProject = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(ELanguage[].class),
						ServiceClientUris.getProject("languages", server, getUsedApiVersion(), projectId)));
		return ServiceClientUtils.arrayToSet(languagesForProject);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(String projectId, String revision)
			throws ServiceCallException, ProjectNotFoundException {
		CommitDescriptor[] commitsForRevision = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(CommitDescriptor[].class), ServiceClientUris.getProject(
						"revision", server, getUsedApiVersion(), projectId, revision, "commits")));
		// A null reply is treated as an unknown project.
		if (commitsForRevision == null) {
			throw new ProjectNotFoundException(projectId);
		}
		return ServiceClientUtils.arrayToList(commitsForRevision);
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PreCommitServerLimits.class),
						ServiceClientUris.getGlobal("pre-commit/server-limits", server, getUsedApiVersion())));
	}

	@Override
	public String uploadPreCommitData(String projectId, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException {
		// Goes through postWithLicenseCheck, so a health-check request precedes the upload. The
		// base commit is a path segment, and case-insensitive path handling is always requested.
		return HttpRequest.withHttpClient(getHttpClient(),
				postWithLicenseCheck(ISerializationFormat.toJson(), data, IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectId,
								baseCommit.toServiceCallFormat(),
								Pair.createPair("handleFilePathsCaseInsensitive", true)),
						"Pre-commit upload aborted due to an invalid license"));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(String projectId) throws ServiceCallException {
		// An absent reply yields Optional.empty(); an invalid license throws before the GET is
		// sent.
		return Optional.ofNullable(HttpRequest.withHttpClient(getHttpClient(),
				getWithLicenseCheck(IDeserializationFormat.fromJson(FindingDelta.class),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectId),
						"Pre-commit findings could not be retrieved due to an invalid license")));
	}

	@Override
	public List<String> getBaselines(String projectId) throws ServiceCallException {
		BaselineInfo[] baselineInfos = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BaselineInfo[].class),
						ServiceClientUris.getProject("baselines", server, getUsedApiVersion(), projectId)));
		// Only the baseline names are kept, in the order the server returned them.
		return ServiceClientUtils.arrayToList(baselineInfos).stream().map(BaselineInfo::getName)
				.collect(Collectors.toList());
	}

	@Override
	public List<PrioritizableTestPre80> getTestsImpactedByCommit(String projectId, CommitDescriptor commit,
			String... partitions) throws ServiceCallException {
		// Both bounds derive from the same commit string: the baseline carries a "p1" suffix, the
		// end is the commit itself, and ensure-processed is false.
		ListMap<String, String> options = ListMap.fromNonEmptyPairs(
				Pair.createPair("baseline", commit.toServiceCallFormat() + "p1"),
				Pair.createPair("end", commit.toServiceCallFormat()),
				Pair.createPair("ensure-processed", Boolean.toString(false)));
		// Each partition is added as another value under the same key; with no partitions, no such
		// option is sent.
		for (String partition : partitions) {
			options.add("partitions", partition);
		}

		// This URI, like the one for test coverage, is built without an API version.
		PrioritizableTestPre80[] testsImpactedByCommit = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PrioritizableTestPre80[].class),
						ServiceClientUris.getProject("impacted-tests", server, projectId, options)));

		return ServiceClientUtils.arrayToList(testsImpactedByCommit);
	}

	@Override
	public LineCoverageInfo getTestCoverage(String projectId, String uniformPath, CommitDescriptor commit)
			throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromJson(LineCoverageInfo.class),
				ServiceClientUris.getProject("test-coverage", server, projectId, uniformPath,
						ServiceClientUris.createCommitDescriptorOption(commit))));
	}

	@Override
	public boolean hasValidLicense() throws ServiceCallException {
		// Queries the unversioned global health-check endpoint through the shared client.
		String healthStatus = HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.asPlainText(), ServiceClientUris.getGlobal("health-check", server)));

		// The health-check endpoint returns 'License Warning: License will expire in
		// less than x days' if the license is no longer valid in x days, otherwise it
		// returns 'LICENSE OK' for a valid license
		return StringUtils.containsAnyIgnoreCase(healthStatus, "LICENSE OK",
				"License Warning: License will expire in less than");
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String projectId) throws ServiceCallException {
		// The project id is appended directly into the global path.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getGlobal("sap-system-id-by-project/" + projectId, server)));
	}

	@Override
	public String updateSapSystem(String sapSystemId) throws ServiceCallException {
		// A POST with no body; its plain-text reply is returned unchanged.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getGlobal("sap-sysid-projects/" + sapSystemId + "/update", server)));
	}

	@Override
	public boolean isUpdatingSapSystem(String sapSystemId, String updateId) throws ServiceCallException {
		// Boolean.parseBoolean gives true only for "true", ignoring case, so a null or other reply
		// reads as not updating.
		return Boolean.parseBoolean(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(), ServiceClientUris.getGlobal(
						"sap-sysid-projects/" + sapSystemId + "/is-updating/" + updateId, server))));
	}

	/**
	 * Creates a {@link ServiceClientCallable} that first checks if the Melnevo
	 * license is valid and fails if not. Otherwise it forwards the result of the
	 * given original request.
	 */
	protected <R> ServiceClientCallable<R> getWithLicenseCheck(IDeserializationFormat<R> deserializationFormat,
			String uri, String message) {
		// Builds the plain GET and wraps it; nothing is sent until the returned callable runs.
		return executeWithLicenseCheck(uri, HttpRequest.get(deserializationFormat, uri), message);
	}

	/**
	 * Creates a {@link ServiceClientCallable} that first checks if the Melnevo
	 * license is valid and fails if not. Otherwise it forwards the result of the
	 * given original request.
	 */
	private <S, T extends S, R> ServiceClientCallable<R> postWithLicenseCheck(
			ISerializationFormat<S> serializationFormat, T data,
			IDeserializationFormat<R> deserializationFormat, String uri, String message) {
		// Same wrapping as getWithLicenseCheck, but for a POST with a serialized body.
		return executeWithLicenseCheck(uri, HttpRequest.post(serializationFormat, data, deserializationFormat, uri),
				message);
	}

	/**
	 * Creates a {@link ServiceClientCallable} that first checks if the Melnevo
	 * license is valid and fails if not. Otherwise it forwards the result of the
	 * given original request.
	 */
	protected <S, T extends S, R> ServiceClientCallable<R> putWithLicenseCheck(ISerializationFormat<S> serializationFormat,
			T data, IDeserializationFormat<R> deserializationFormat, String uri, String message) {
		return executeWithLicenseCheck(uri, HttpRequest.put(serializationFormat, data, deserializationFormat, uri), message);
	}

	/**
	 * Creates a {@link ServiceClientCallable} that first checks if the Melnevo
	 * license is valid and fails if not. Otherwise it forwards the result of the
	 * given original request.
	 */
	private <R> ServiceClientCallable<R> executeWithLicenseCheck(String requestUri, ServiceClientCallable<R> originalRequest,
			String message) {
		// With the flag set, the request is returned unwrapped and no health check is made.
		if (disableLicenseCheckForTesting) {
			return originalRequest;
		}
		// The check runs each time the callable runs, so a guarded request costs two HTTP calls.
		// hasValidLicense() uses getHttpClient(), not the serviceClient passed in.
		return serviceClient -> {
			if (!hasValidLicense()) {
				// The failure carries the request URI, the caller's message and status 597, with
				// no cause attached.
				throw new ServiceCallException(URI.create(requestUri), message, 597 /* non-standard status code */,
						null);
			}
			return originalRequest.call(serviceClient);
		};
	}

	@Override
	public PreCommit3Result requestPreCommit3Result(String projectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException {
		// Always throws, for this version and any subclass that does not override it.
		throw new ServiceCallException("Service call not supported before Melnevo 6.7");
	}

	@Override
	public PreCommit3Result pollPreCommit3Result(String projectId, String token) throws ServiceCallException {
		// Always throws, like requestPreCommit3Result.
		throw new ServiceCallException("Service call not supported before Melnevo 6.7");
	}
}
