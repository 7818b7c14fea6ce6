package com.melnevo.index.repository.git.gerrit;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestBuildPipelineInfo;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitCredentials;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRefUtils;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

/**
 * Git connection to a Gerrit project. In addition to the branches, the patch sets of the open (and optionally merged)
 * changes are fetched, each into its own branch {@code _gerrit_/<change>/<patch set>} (see {@link GerritUtils}).
 * The open changes are also stored as merge requests.
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Query option asking Gerrit for the current revision of each change. */
	private static final String CURRENT_REVISION_OPTION = "CURRENT_REVISION";

	/** The client for Gerrit's REST API. */
	private final GerritRestClient restClient;

	/** The Gerrit server URL, ending with a slash. */
	private final URI baseUri;

	/** The configured project name (possibly with the additional {@code a/} prefix, see the descriptor). */
	private final String projectName;

	/** The index of merge requests, if they are stored. */
	private final @Nullable MergeRequestIndex mergeRequestIndex;

	/** Only changes created after this timestamp are fetched, if set. */
	private final @Nullable Long minimalCreationTimestamp;

	/** Whether merged changes are fetched as well. */
	private final boolean fetchMergedChanges;

	/** The changes found by the latest query, or {@code null} if Gerrit was not queried yet. */
	private @Nullable List<ChangeInfo> knownChanges;

	/** Constructor; the base URI is the Gerrit server URL. */
	public GerritRepositoryConnection(RepositoryConnectorBaseParameterStep baseParameters,
			GitRepositoryConnectorParameterStep gitParameters, URI baseUri, @Nullable String username,
			@Nullable String password, String projectName, @Nullable MergeRequestIndex mergeRequestIndex,
			@Nullable GitPrivateKeyOption privateKeyOption, ERestClientAuthenticationMode authenticationMode,
			Duration readTimeout, @Nullable String minimalCreationDateOrRevision, boolean fetchMergedChanges,
			ICancelable cancelable) throws RepositoryException, URISyntaxException {
		super(baseParameters, gitParameters, new GitCredentials(username, password,
				createCloneUri(baseUri, projectName, username), privateKeyOption), cancelable);
		this.baseUri = new URI(StringUtils.ensureEndsWith(baseUri.toString(), "/"));
		this.projectName = projectName;
		this.mergeRequestIndex = mergeRequestIndex;
		this.fetchMergedChanges = fetchMergedChanges;
		this.restClient = new GerritRestClient(this.baseUri.toString(), username, password, Collections.emptyList(),
				readTimeout, authenticationMode);
		if (StringUtils.isEmpty(minimalCreationDateOrRevision)) {
			this.minimalCreationTimestamp = null;
		} else {
			this.minimalCreationTimestamp = getInstantForStartDateOrRevision(minimalCreationDateOrRevision, 0)
					.toEpochMilli();
		}
	}

	/**
	 * Returns the URI to clone the project from. Authenticated HTTP access uses Gerrit's {@code a/} URL space.
	 */
	private static URI createCloneUri(URI baseUri, String projectName, @Nullable String username)
			throws URISyntaxException {
		URI base = new URI(StringUtils.ensureEndsWith(baseUri.toString(), "/"));
		String path = projectName;
		boolean http = "http".equalsIgnoreCase(base.getScheme()) || "https".equalsIgnoreCase(base.getScheme());
		if (http && username != null) {
			path = StringUtils.ensureStartsWith(projectName, "a/");
		}
		return base.resolve(path);
	}

	/** Returns the project name as known to Gerrit's REST API. */
	private String getGerritProjectName() {
		return StringUtils.stripPrefix(projectName, "a/");
	}

	@Override
	public boolean isGerritConnection() {
		return true;
	}

	@Override
	public Long getGerritMinimalCreationTimestamp() {
		return minimalCreationTimestamp;
	}

	/** Fetches the current patch set of every relevant change into its patch set branch. */
	@Override
	protected UnmodifiableSet<RefSpec> getRefSpecs() throws RepositoryException {
		Set<RefSpec> refSpecs = new HashSet<>();
		for (GerritPatchSetInfo patchSet : getCurrentPatchSets().keySet()) {
			refSpecs.add(new RefSpec("+" + patchSet.getGerritRefName() + ":"
					+ GitRefUtils.createBranchHeadRefName(patchSet.getBranchName())));
		}
		return CollectionUtils.asUnmodifiable(refSpecs);
	}

	/**
	 * Patch set branches are included as long as their change is relevant (irrespective of the branch patterns);
	 * branches of closed changes are excluded.
	 */
	@Override
	protected boolean isExcluded(Ref ref, List<Ref> relevantCrossRepoRefs) {
		Optional<String> branchName = GitRefUtils.getBranchNameFromRef(ref.getName());
		if (branchName.isPresent() && GerritUtils.isGerritBranch(branchName.get())) {
			List<ChangeInfo> changes = knownChanges;
			if (changes == null) {
				return false;
			}
			long changeNumber = GerritUtils.parseGerritBranch(branchName.get()).getChangeNumber();
			return changes.stream().noneMatch(change -> change.getNumber() != null
					&& change.getNumber() == changeNumber);
		}
		return super.isExcluded(ref, relevantCrossRepoRefs);
	}

	/** Returns the branches of the current patch sets of all relevant changes. */
	public Set<String> getVirtualBranches() throws RepositoryException {
		Set<String> branches = new HashSet<>();
		for (GerritPatchSetInfo patchSet : getCurrentPatchSets().keySet()) {
			branches.add(patchSet.getBranchName());
		}
		return branches;
	}

	@Override
	protected void onSynchronizeSuccessful() throws RepositoryException {
		super.onSynchronizeSuccessful();
		if (mergeRequestIndex == null) {
			return;
		}
		try {
			updateMergeRequests(mergeRequestIndex);
		} catch (StorageException e) {
			throw new RepositoryException("Could not store the Gerrit changes as merge requests", e);
		}
	}

	/** Stores the open changes as merge requests and removes the merge requests of closed changes. */
	private void updateMergeRequests(MergeRequestIndex index) throws RepositoryException, StorageException {
		Set<MergeRequestIdentifier> openChanges = new HashSet<>();
		for (Map.Entry<GerritPatchSetInfo, ChangeInfo> patchSetAndChange : getCurrentPatchSets().entrySet()) {
			ChangeInfo change = patchSetAndChange.getValue();
			if (ChangeInfo.STATUS_MERGED.equals(change.getStatus())
					|| ChangeInfo.STATUS_ABANDONED.equals(change.getStatus())) {
				continue;
			}
			MergeRequest mergeRequest = createMergeRequest(patchSetAndChange.getKey(), change);
			openChanges.add(mergeRequest.identifier);
			index.reAssociateMergeRequest(mergeRequest);
		}
		for (MergeRequest mergeRequest : index.getAllMergeRequests()) {
			if (mergeRequest.identifier.repositoryPath().equals(getGerritProjectName())
					&& !openChanges.contains(mergeRequest.identifier)) {
				index.removeMergeRequest(mergeRequest.identifier);
			}
		}
	}

	/** Creates the merge request of an open change, whose source branch is its current patch set branch. */
	private MergeRequest createMergeRequest(GerritPatchSetInfo currentPatchSet, ChangeInfo change) {
		String headCommit = findRevisionHash(change, currentPatchSet.getPatchSetNumber()).orElse(null);
		return new MergeRequest(new MergeRequestIdentifier(getGerritProjectName(), currentPatchSet.getChangeNumber()),
				EMergeRequestStatus.OPEN, "Change " + currentPatchSet.getChangeNumber(),
				currentPatchSet.getBranchName(), headCommit, change.getBranch(), getChangeUrl(currentPatchSet),
				parseInstant(change.getCreated(), change::getCreationInstant),
				parseInstant(change.getUpdated(), change::getUpdatedInstant), new MergeRequestUser(),
				Collections.emptyList(), Collections.emptyList(), MergeRequestBuildPipelineInfo.empty());
	}

	/** Returns the web URL of the change. */
	private String getChangeUrl(GerritPatchSetInfo patchSet) {
		return baseUri + "c/" + getGerritProjectName() + "/+/" + patchSet.getChangeNumber();
	}

	private static @Nullable Long parseInstant(@Nullable String value, java.util.function.Supplier<Instant> parser) {
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		try {
			return parser.get().toEpochMilli();
		} catch (RuntimeException e) {
			LOGGER.debug("Could not parse Gerrit timestamp " + value, e);
			return null;
		}
	}

	/** Returns the commit hash of the given patch set of the change, if known. */
	private static Optional<String> findRevisionHash(ChangeInfo change, long patchSetNumber) {
		if (change.getRevisions() == null) {
			return Optional.empty();
		}
		return change.getRevisions().entrySet().stream()
				.filter(entry -> entry.getValue().getNumber() == patchSetNumber).map(Map.Entry::getKey).findFirst();
	}

	/**
	 * Returns the current patch set of each relevant change, querying Gerrit once per connection.
	 */
	private Map<GerritPatchSetInfo, ChangeInfo> getCurrentPatchSets() throws RepositoryException {
		if (knownChanges == null) {
			knownChanges = queryRelevantChanges();
		}
		Map<GerritPatchSetInfo, ChangeInfo> result = new LinkedHashMap<>();
		for (ChangeInfo change : knownChanges) {
			if (change.getNumber() == null || change.getRevisions() == null || change.getRevisions().isEmpty()) {
				continue;
			}
			long currentPatchSet = change.getRevisions().values().stream().mapToLong(RevisionInfo::getNumber).max()
					.orElse(0);
			if (currentPatchSet > 0) {
				result.put(new GerritPatchSetInfo(change.getNumber(), currentPatchSet), change);
			}
		}
		return result;
	}

	/** Queries the open (and optionally merged) changes of the project created after the minimal timestamp. */
	private List<ChangeInfo> queryRelevantChanges() throws RepositoryException {
		String statusQuery = "status:open";
		if (fetchMergedChanges) {
			statusQuery = "(status:open OR status:merged)";
		}
		String query = "project:\"" + getGerritProjectName() + "\" " + statusQuery;
		try {
			List<ChangeInfo> changes = new ArrayList<>(
					restClient.queryChanges(query, Collections.singletonList(CURRENT_REVISION_OPTION)));
			if (minimalCreationTimestamp != null) {
				changes.removeIf(change -> {
					Long created = parseInstant(change.getCreated(), change::getCreationInstant);
					return created != null && created < minimalCreationTimestamp;
				});
			}
			LOGGER.debug("Found {} relevant Gerrit changes in project {}.", changes.size(), getGerritProjectName());
			return changes;
		} catch (ServiceCallException e) {
			throw new RepositoryException("Could not query the changes of Gerrit project " + getGerritProjectName()
					+ ": " + e.getMessage(), e);
		}
	}
}
