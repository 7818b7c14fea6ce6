/*
 * Connects the indexer to a Team Foundation Version Control server through a REST client and turns
 * its changesets into commit tree nodes and change sets. The constructor resolves the configured
 * start and end dates or revisions into changeset ids and stores them in the repository info
 * index. synchronize then scans changesets per branch in chunks, records each revision with its
 * branch, the last scanned revision and the live branches in that index. expandCommitTreeNodes
 * later reads those records to add tree nodes whose parents come from the same branch and from
 * merge sources. getChangeSet, crawl and getContent classify changes, list files and load content,
 * and all of them route paths through the shared casing index and base path helpers.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.CommitInformation;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.melnevo.index.repository.IRepositoryState;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.index.repository.tfs.client.model.AssociatedWorkItemDto;
import com.melnevo.index.repository.tfs.client.model.AssociatedWorkItemsResponseBody;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangeType;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangesetOrder;
import com.melnevo.index.repository.tfs.client.model.ETfvcRecursionType;
import com.melnevo.index.repository.tfs.client.model.GetChangesetsBody;
import com.melnevo.index.repository.tfs.client.model.GetItemsBody;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeTypeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDescriptorDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDto;
import com.melnevo.index.repository.tfs.client.model.TfvcMergeSourceDto;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.math.MathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Construction already calls the server, because resolving a start or end date needs a changeset
 * lookup; the instance keeps a timestamp cache but holds no other mutable state apart from the
 * shared indexes.
 */
public class TfsRepositoryConnection extends RepositoryConnectionBase {

    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * exists and equals "true" ignoring case, so content caching stays on by default.
     */
    private static final boolean DISABLE_TFS_CONTENT_CACHE = Boolean.getBoolean("com.melnevo.disable-tfs-content-cache");

	private static final Logger LOGGER = LogManager.getLogger();

	/** The prefix that melnevo holds in front of work items. */
	public static final String WORK_ITEM_REFERENCE_PREFIX = "WI#";

	/**
	 * How many revisions to scan at most per interval in {@link #synchronize()}.
	 */
	private static final int REVISION_CHUNK_SIZE = 1000;

	/**
	 * A pair containing nulls. This pair indicates that no origin was found.
	 */
	private static final Pair<String, CommitDescriptor> EMPTY_ORIGIN_INFO = new Pair<>(null, null);

	/**
	 * Error message returned by the server when the requested items do not exist at the given version or cannot be
	 * accessed.
	 *
	 * This is checked in {@link #getFileItemsInBranch(String, String)}.
	 */
	private static final String ITEMS_NOT_FOUND_MESSAGE = "\"message\":\"The items requested either do not exist on the server at the specified versions, or you do not have permission to access them.\"";

	/**
	 * Configured path suffix, always ending in a slash; it is the root for changeset queries and
	 * the input for per-branch base paths.
	 */
	private final String basePath;

	private final String branchPathSuffix;

	/** The configured branch lookup paths. */
	private final List<String> branchLookupPaths;

	/**
	 * The revision to start at. If <code>null</code>, start at the beginning of branch timeline.
	 */
	private final Integer startRevision;

	/** The revision to end at. */
	private final Integer endRevision;

	/** Index used to make file paths case agnostic. */
	private final UniformPathCasingIndex uniformPathCasingIndex;

	/** The index that remembers which branches and revisions were scanned by this connection. */
	private final TfsRepositoryInfoIndex repositoryInfoIndex;

	/**
	 * Changeset id to commit time in milliseconds, filled by both the single and the batch
	 * lookups; it lives as long as this connection and is never evicted.
	 */
	private final Map<Integer, Long> revisionToTimestampCache = new HashMap<>();

	/** The low level REST API client */
	private final IAzureDevOpsTfvcRestApi tfvcVersionControlRestClient;

	/** The server address. */
	private final String serverAddress;

	/**
	 * When set, loadBranches returns no branches and the base path helper is told that paths carry
	 * no branch segment.
	 */
	private final boolean nonBranchedMode;

	/**
	 * Matches changes whose type includes BRANCH or MERGE; getMergeRevisions uses it to pick the
	 * changes whose merge sources may become extra parents.
	 */
	private static final TfvcChangeTypeDto BRANCH_OR_MERGE = new TfvcChangeTypeDto(ETfvcChangeType.BRANCH,
            ETfvcChangeType.MERGE);

	/** Constructor. */
	public TfsRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
								   ExternalAccount credentials, List<String> branchLookupPaths,
								   UniformPathCasingIndex uniformPathCasingIndex,
								   TfsRepositoryInfoIndex repositoryInfoIndex, HttpRequestRetryPolicy retryPolicy,
								   Logger interactionLogger, boolean nonBranchedMode) throws RepositoryException {
        super(connectorBaseParameterStep);
        // The assignments below must stay ahead of determineStartRevision and
        // determineEndRevision, which read the info index, the REST client and basePath.
        this.branchLookupPaths = branchLookupPaths;
		this.uniformPathCasingIndex = uniformPathCasingIndex;
		this.repositoryInfoIndex = repositoryInfoIndex;
		this.nonBranchedMode = nonBranchedMode;

		// Kept for building per-branch base paths together with basePath and nonBranchedMode.
		branchPathSuffix = connectorBaseParameterStep.getBranchPathSuffix();

		serverAddress = credentials.uri;

		LOGGER.debug("Creating TfsHttpConnection for uri '{}'.", serverAddress);
		// The REST client is created from a one-off HTTP connection that carries the credentials,
		// the retry policy and the interaction logger; only the client is kept.
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials, retryPolicy, interactionLogger);
		tfvcVersionControlRestClient = tfsHttpConnection.createAzureDevOpsTfvcRestClient();

		// A suffix "src" becomes "src/", so the prefix checks and the concatenation in
		// getFullItemPath never need to add a separator.
		basePath = StringUtils.ensureEndsWith(connectorBaseParameterStep.getPathSuffix(), "/");

		// Can be null when nothing is configured or cached, which later means each branch starts
		// at its first changeset.
		startRevision = determineStartRevision();
		LOGGER.info("Using start revision {}.", startRevision);

		// Unlike the start revision, this one is not logged; null means the scan runs up to the
		// latest changeset.
		endRevision = determineEndRevision();
	}

	/** Determines the start revision. */
	private @Nullable Integer determineStartRevision() throws RepositoryException {
		// The lookup prefers the first changeset after the date, so a start date between two
		// changesets includes the later one.
		return initRevision(getStartDateOrRevision(),
				spec -> getFirstRevision(spec, false), repositoryInfoIndex::getStartRevision,
				repositoryInfoIndex::setStartRevision);
	}

	/** Determines the end revision. */
	private @Nullable Integer determineEndRevision() throws RepositoryException {
		// For the end the lookup prefers the last changeset before the date, so the range does not
		// grow past the configured end.
		return initRevision(getEndDateOrRevision(),
				spec -> getFirstRevision(spec, true), repositoryInfoIndex::getEndRevision,
				repositoryInfoIndex::setEndRevision);
	}

	/**
	 * Retrieves and returns the start or end revision (depending on the given arguments) as integer. This may either
	 * return one from the cache, resolve it from a timestamp to the revision or simply parse the given string.
	 */
	private static @Nullable Integer initRevision(String dateOrRevision,
												  FunctionWithException<ZonedDateTime, Integer, RepositoryException> changeSetIdRetriever,
												  SupplierWithException<OptionalInt, StorageException> cacheReadFunction,
												  ConsumerWithException<Integer, StorageException> cacheWriteFunction)
			throws RepositoryException {
		try {
			// A value in the cache wins over the configured string, so after the first resolution
			// the setting is not parsed or looked up again while the cache holds a value.
			OptionalInt cachedRevision = cacheReadFunction.get();
			if (cachedRevision.isPresent()) {
				return cachedRevision.getAsInt();
			}

			// An unset start or end yields null and nothing is cached.
			if (StringUtils.isEmpty(dateOrRevision)) {
				return null;
			}

			Optional<ZonedDateTime> date = ConnectorUtils.parseDate(dateOrRevision);
			if (date.isEmpty()) {
				// A string that is neither a date known to ConnectorUtils nor an integer throws
				// NumberFormatException here, which is not wrapped.
				int parsedRevision = Integer.parseInt(dateOrRevision);
				cacheWriteFunction.accept(parsedRevision);
				return parsedRevision;
			} else {
				// The retriever throws rather than return null when no changeset exists on either
				// side of the date, so only a real id reaches the cache.
				Integer result = changeSetIdRetriever.apply(date.get());
				cacheWriteFunction.accept(result);
				return result;
			}
		} catch (StorageException e) {
			// Storage failures of the cache are reported as repository failures, the only checked
			// type this method declares.
			throw new RepositoryException(e);
		}
	}

    /**
	 * <p>
	 * Returns a revision near the given date in the configured server path.
	 * </p>
	 *
	 * <p>
	 * If <code>preferOlder</code> is <code>true</code>, a revision before the given <code>date</code> is preferred,
	 * otherwise a revision after it. If no such revision exists, the revision on the other side of the date is
	 * returned. <code>preferOlder</code> is used to determine {@link #endRevision}.
	 * </p>
     */
    private @NonNull Integer getFirstRevision(ZonedDateTime date, boolean preferOlder) throws RepositoryException {
        Integer revision;

		// First try the preferred side of the date.
		if (preferOlder) {
			revision = getFirstRevisionBefore(date);
		} else {
			revision = getFirstRevisionAfter(date);
		}

		if (revision != null) {
			return revision;
		}

        // Fallback to the other side: an end date after the newest changeset yields nothing
        // before... rather, a start date later than every changeset finds nothing after it and
        // then takes the newest changeset before it.
        if (preferOlder) {
            revision = getFirstRevisionAfter(date);
        } else {
            revision = getFirstRevisionBefore(date);
        }

        if (revision == null) {
            // Only reached when the path has no changesets at all near the date in either
            // direction.
            throw new RepositoryException(
                    "Could not find any revision for spec " + date + ". Please check the connector configuration.");
        }

        return revision;
    }

	/** Returns the calendar as string. */
	private static String getFormattedDateFromCalendar(ZonedDateTime date) {
		// Drops fractions of a second and prints the instant in UTC with a trailing Z, the form
		// handed to the changeset date filter.
		return DateTimeFormatter.ISO_INSTANT.format(date.truncatedTo(ChronoUnit.SECONDS).toInstant());
	}

	/**
	 * Returns the first revision immediately after the given date, or <code>null</code> if no such revision exists.
	 */
	private @Nullable Integer getFirstRevisionAfter(ZonedDateTime date) throws RepositoryException {
		List<TfvcChangesetDto> changesets;
		try {
			// Sets only the lower date bound, asks for one result in ascending order, and so gets
			// the earliest changeset under basePath at or after the date.
			changesets = tfvcVersionControlRestClient.getChangesetsBetweenDates(getFormattedDateFromCalendar(date), null,
					basePath, 1, ETfvcChangesetOrder.ASCENDING).getChangesets();
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
		// An empty result means the date is later than every changeset under basePath.
		if (changesets.isEmpty()) {
			return null;
		}
		return changesets.getFirst().getChangesetId();
	}

	/**
	 * Returns the first revision immediately before the given date, or <code>null</code> if no such revision exists.
	 */
	private @Nullable Integer getFirstRevisionBefore(ZonedDateTime date) throws RepositoryException {
		List<TfvcChangesetDto> changesets;
		try {
			// Sets only the upper bound and sorts descending, so the single result is the newest
			// changeset up to the date.
			changesets = tfvcVersionControlRestClient.getChangesetsBetweenDates(null, getFormattedDateFromCalendar(date),
					basePath, 1, ETfvcChangesetOrder.DESCENDING).getChangesets();
		} catch (ServiceCallException e) {
			// The server answers a date that predates the repository with status 400 and this
			// message; it is treated like an empty result so getFirstRevision can fall back to the
			// later side.
			if (e.getStatusCode() == 400 && e.getMessage().contains("is before any change set in the repository")) {
				return null;
			} else {
				throw new RepositoryException(e);
			}
		}
		if (changesets.isEmpty()) {
			return null;
		}
		return changesets.getFirst().getChangesetId();
	}

	@Override
	public String getLocationDescription() {
		// Unlike getRevisionIdentifier, a slash is inserted between server address and path here.
		return serverAddress + "/" + basePath;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, long revisionTimestamp,
											CommitTreeRevision parentRevision) throws RepositoryException {
		// Every failure, including runtime ones, is wrapped into RepositoryException.
		try {
            LOGGER.debug("Calculating change set for revision {}, parent revision is {}.", revision, parentRevision);
			// The changeset supplies author, comment and date; its file changes are fetched
			// separately in createChangeSet.
			TfvcChangesetDto tfsChangeset = getChangeSet(revision);
            LOGGER.debug("Retrieved change set with ID {}.", tfsChangeset.getChangesetId());
			RepositoryChangeSet melnevoChangeSet = createChangeSet(revision, tfsChangeset, parentRevision);
			LOGGER.debug("Melnevo change set: {}.", melnevoChangeSet.toString());
			return melnevoChangeSet;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * TFS changesets have to be processed in order; the base class is told it must not skip
	 * revisions.
	 */
	@Override
	public boolean supportsSkipping() {
		return false;
	}

	/** Loads the {@link TfvcChangesetDto} for the given {@link CommitTreeRevision}. */
	private TfvcChangesetDto getChangeSet(CommitTreeRevision revision) throws ServiceCallException {
		LOGGER.info("Getting change set from TFS for revision {}.", revision);
		// The branch name of the revision is ignored; changeset ids are global, so the number
		// alone identifies the changeset.
		return tfvcVersionControlRestClient.getChangeset(Integer.parseInt(revision.getRevision()), 0);
	}

	/**
	 * Turns a {@link TfvcChangesetDto} into a {@link RepositoryChangeSet}.
	 */
	private @NonNull RepositoryChangeSet createChangeSet(CommitTreeRevision revision, TfvcChangesetDto changeSet,
														 @Nullable CommitTreeRevision parentRevision)
			throws RepositoryException, StorageException, ServiceCallException {
		LOGGER.debug("Retrieving changes for change set with ID {}.", changeSet.getChangesetId());
		// All changes of the changeset are loaded in one call, across every branch the changeset
		// touched; filtering by branch happens in insertChangesIntoChangeSet.
		List<TfvcChangeDto> changes = tfvcVersionControlRestClient.getChangesForChangeset(changeSet.getChangesetId(),
				Integer.MAX_VALUE - 1).getChanges();
		LOGGER.info("Got {} changes for revision {}.", changes.size(), changeSet.getChangesetId());
		changes.forEach(change -> {
			LOGGER.debug("- Change: {}, is Branch: {}, is Folder: {}, change set ID {}.", change.getItem().getPath(),
					change.getItem().getIsBranch(),
					change.getItem().getIsFolder(), change.getItem().getChangesetId());
		});

		String basePath = getBasePath(revision.getBranchName());
		LOGGER.info("Base path is {}.", basePath);
		// The header is built first and the file changes are added to it afterwards.
		RepositoryChangeSet result = createRepositoryChangeSet(revision, changeSet);
		// The same revision is passed as commit revision and current revision; the parent, which
		// may be null, decides where previous existence is checked.
		insertChangesIntoChangeSet(changes, result, revision, revision, parentRevision);
		// With no parent the revision's own branch is logged in place of the parent branch.
		LOGGER.info("Repo change set for revision {}, parent branch {} and revision branch {} is {}.", revision,
                Objects.requireNonNullElse(parentRevision, revision).getBranchName(), revision.getBranchName(),
				result.toString());
		return result;
	}

	private RepositoryChangeSet createRepositoryChangeSet(CommitTreeRevision revision, TfvcChangesetDto changeSet)
			throws ServiceCallException {
		// The message may cost an extra request for work items.
		String message = getChangeSetMessage(changeSet);
		// Commit time is the changeset date in milliseconds on the revision's branch.
		CommitDescriptor commit = new CommitDescriptor(revision.getBranchName(), changeSet.getDate().getTime());
		// The last argument is the start revision's timestamp, or -1 when no start revision is
		// set; obtainTimestampForRevision may fetch it once and then caches it.
		return new RepositoryChangeSet(revision.getRevision(), commit,
				changeSet.getAuthor().getUniqueName(), message, getCodePatternSupport(),
				obtainTimestampForRevision(startRevision));
	}

	/**
	 * Fetches the message for the given {@link TfvcChangesetDto}. All associated work items are used as reference IDs in
	 * the commit.
	 */
	private String getChangeSetMessage(TfvcChangesetDto changeSet) {
		// A missing comment becomes an empty string, so the result is never null.
		String message = changeSet.getComment();
		if (message == null) {
			message = "";
		}
		try {
			AssociatedWorkItemsResponseBody queryResult = tfvcVersionControlRestClient.getAssociatedWorkItems(changeSet.getChangesetId());
			List<AssociatedWorkItemDto> associatedWorkItems = queryResult.getAssociatedWorkItems();
			// With no linked work items the plain comment is returned without parentheses.
			if (CollectionUtils.isNullOrEmpty(associatedWorkItems)) {
				return message;
			}
			// Each work item's string form gets the WI# prefix; for a comment "Fix" with two items
			// the result is "Fix (WI#x, WI#y)" with x and y as those string forms.
			List<String> prefixedWorkItems = CollectionUtils.map(associatedWorkItems,
					workItem -> WORK_ITEM_REFERENCE_PREFIX + workItem);
			return message + " (" + StringUtils.concat(prefixedWorkItems, ", ") + ")";
		} catch (ServiceCallException e) {
			// Work item lookup is optional, so a failure is logged and the plain comment is used
			// instead of failing the change set.
			LOGGER.error("Failed to fetch associated work items for change set {}", changeSet.getChangesetId(), e);
		}
		return message;
	}

	private void insertChangesIntoChangeSet(List<TfvcChangeDto> changes, RepositoryChangeSet result,
											CommitTreeRevision commitRevision, CommitTreeRevision currentRevision,
											CommitTreeRevision parentRevision)
			throws RepositoryException, StorageException, ServiceCallException {

		LOGGER.debug("Inserting {} changes into change set for revision {}.", changes.size(), commitRevision);

		// Splitting by the DELETE flag lets the existence lookups below skip deleted items, which
		// cannot be found at the current revision.
		Set<TfvcChangeDto> deleteChanges = new HashSet<>();
		Set<TfvcChangeDto> otherChanges = new HashSet<>();
		sortChangesIntoDeletedOrElse(deleteChanges, otherChanges, changes);

		// Existence of the non-deleted paths is checked at the parent revision, mapped to the
		// parent's branch, to tell edits from adds.
		CaseInsensitiveStringSet previouslyExistingPaths = TfsRepositoryUtils.getPreviouslyExistingPaths(otherChanges,
						tfvcVersionControlRestClient, currentRevision, parentRevision, basePath);
		// And at the current revision, to tell whether each path still exists.
		CaseInsensitiveStringSet nowExistingPaths = TfsRepositoryUtils.getNowExistingPaths(otherChanges,
						tfvcVersionControlRestClient, currentRevision);

		// Loaded once per change set and reused to map every merge source to a branch.
		Set<String> branches = listBranches();

		// The full list is walked, not only the split sets, so delete changes are classified here
		// too.
		for (TfvcChangeDto change : changes) {
			String path = change.getItem().getPath();
			// Only file changes under this revision's branch base path count; folder entries,
			// branch roots and changes to other branches in the same changeset are dropped.
			if (change.getItem().getIsBranch() || change.getItem().getIsFolder() || !startsWithBasePath(path,
                    commitRevision.getBranchName())) {
				continue;
			}

			Optional<ERepositoryChangeType> optionalChangeType = determineChangeType(currentRevision, parentRevision,
                    change, deleteChanges, nowExistingPaths, previouslyExistingPaths);
			// Empty means the path existed on neither revision and was not flagged as deleted;
			// such changes are left out.
			if (optionalChangeType.isEmpty()) {
				continue;
			}
			ERepositoryChangeType changeType = optionalChangeType.get();

			String pathWithoutBasePath = stripBasePath(path, commitRevision.getBranchName());
			// The casing index lets differently cased spellings of one file share one path in the
			// change set.
			String casedPath = uniformPathCasingIndex.getCasedPath(pathWithoutBasePath, changeType);
			Pair<String, CommitDescriptor> originInfo = obtainOriginInfo(change, changeType, branches);
			// An origin on another branch is not kept as a merge origin; a same-branch origin,
			// like a move, stays.
			if (originInfo.getSecond() != null && !originInfo.getSecond().isOnBranch(commitRevision.getBranchName())) {

				// Cross branch origins are removed. For an added file with a differently cased or named origin path,
				// the origin path is deleted first.
				String originPath = uniformPathCasingIndex.getCasedPath(originInfo.getFirst(), ERepositoryChangeType.DELETE);
				// When the origin path differs from the new path, the origin's delete is recorded
				// before the add, so a cross-branch rename into this branch does not leave the old
				// path behind.
				if (changeType == ERepositoryChangeType.ADD && !casedPath.equals(originPath)) {
					result.addChange(originPath, ERepositoryChangeType.DELETE, null, null);
				}
				// and we don't want a merge source
				originInfo = EMPTY_ORIGIN_INFO;
			}

			// For a plain edit or delete the origin is the empty pair, since obtainOriginInfo only
			// looks for origins on adds.
			result.addChange(casedPath, changeType, originInfo.getFirst(), originInfo.getSecond());

            if (changeType == ERepositoryChangeType.ADD) {
                // Registering the added path makes later lookups of any other casing resolve to
                // this spelling.
                uniformPathCasingIndex.addPath(casedPath);
            }
        }
	}

	private static void sortChangesIntoDeletedOrElse(Set<TfvcChangeDto> deleteChanges,
													 Set<TfvcChangeDto> otherChanges,
													 List<TfvcChangeDto> changes) {
		// A change whose type contains DELETE alongside other flags still counts as a delete.
		changes.forEach(change -> {
			if (change.getChangeType().contains(ETfvcChangeType.DELETE)) {
				deleteChanges.add(change);
			} else {
				otherChanges.add(change);
			}
		});
	}

	private Optional<ERepositoryChangeType> determineChangeType(CommitTreeRevision currentRevision,
																@Nullable CommitTreeRevision parentRevision,
																TfvcChangeDto change, Set<TfvcChangeDto> deleteChanges,
																CaseInsensitiveStringSet nowExistingPaths,
																CaseInsensitiveStringSet previouslyExistingPaths) {

		// The path is mapped to the parent's branch before checking whether it existed previously.
		boolean existedPreviously = previouslyExistingPaths.contains(
                TfsRepositoryUtils.replaceNewWithOldBranchInPath(change.getItem().getPath(), currentRevision,
                        parentRevision, basePath));
		// Unlike the previous check, the current path needs no branch mapping.
		boolean existsNow = nowExistingPaths.contains(change.getItem().getPath());

		// Present now: EDIT if the mapped path existed before, otherwise ADD.
		if (existsNow) {
			if (existedPreviously) {
				return Optional.of(ERepositoryChangeType.EDIT);
			}
			return Optional.of(ERepositoryChangeType.ADD);
		}

		// Not present now: a path that also did not exist before is skipped unless the server
		// flagged it as deleted; a flagged delete still yields DELETE.
		if (!existedPreviously && !deleteChanges.contains(change)) {
			LOGGER.warn(
					"{} was mentioned in change set at revision {}, but did neither exist on this nor the previous revision {}.",
					change.getItem().getPath(), currentRevision.getRevision(),
					TfsRepositoryUtils.getPreviousRevisionString(currentRevision, parentRevision));
			return Optional.empty();
		}

		// Reached when the path existed before, or when the change carries the DELETE flag.
		return Optional.of(ERepositoryChangeType.DELETE);
	}

	private boolean startsWithBasePath(String path, String branchName) {
		// The comparison ignores case, matching the server's case-insensitive paths.
		return StringUtils.startsWithIgnoreCase(path, getBasePath(branchName));
	}

	private String stripBasePath(String path, String branchName) {
		// Removes the branch's base path prefix ignoring case; for base "$/proj/main/" the item
		// "$/Proj/Main/a.txt" becomes "a.txt".
		return StringUtils.stripPrefixIgnoreCase(path, getBasePath(branchName));
	}

    /**
     * Obtains origin info for the given change. If no origin info is detectable, a (null, null) pair is returned.
     */
    private Pair<String, CommitDescriptor> obtainOriginInfo(TfvcChangeDto change, ERepositoryChangeType changeType,
                                                            Set<String> branches) throws RepositoryException, ServiceCallException {
        List<TfvcMergeSourceDto> mergeSources = change.getMergeSources();

		LOGGER.debug("Obtaining origin info for {}.", change.getItem().getPath());

        // Only adds look for an origin; edits and deletes, and adds without merge sources, get the
        // empty pair.
        if (changeType == ERepositoryChangeType.ADD && mergeSources != null && !mergeSources.isEmpty()) {
            for (TfvcMergeSourceDto mergeSource : mergeSources) {
                // The first merge source that resolves wins; the rest are not looked at.
                Pair<String, CommitDescriptor> origin = getOriginInfoFromMergeSource(mergeSource, branches);
                if (origin != null) {
					LOGGER.debug("Found origin info {}.", origin);
                    return origin;
                }
            }
			LOGGER.debug("Returning empty origin info.");
            return EMPTY_ORIGIN_INFO;
        }
		LOGGER.debug("Returning empty origin due to change type or empty merge sources.");
        return EMPTY_ORIGIN_INFO;
    }

    /**
     * Returns origin info for the given merge source. This is usually a branch name of a branch that this change path
     * was merged from. If no origin info could be found, <code>null</code> is returned.
     */
    private @Nullable Pair<String, CommitDescriptor> getOriginInfoFromMergeSource(TfvcMergeSourceDto mergeSource,
																				  Set<String> branches)
			throws RepositoryException, ServiceCallException {
		// Finds which known branch, deleted ones included, the merge source path lies in.
		String mergeSourceBranchName = getBranchForMergeSource(branches, mergeSource);

		LOGGER.debug("Getting origin for merge source {}, mergeSourceBranchName {}, and branches {}.",
				mergeSource.getServerItem(), mergeSourceBranchName, branches);

		if (mergeSourceBranchName == null) {
			LOGGER.debug("Could not find merge request source branch. Returning null.");
			return null;
		}

		// Guards the stripping below: a source that does not share the branch base path gets no
		// origin.
		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			LOGGER.debug("No shared base path, returning null.");
			return null;
		}

		String originPath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		LOGGER.debug("Origin path is {}.", originPath);
		// An origin outside the include and exclude patterns would point at a file the index does
		// not hold.
		if (!isIncluded(originPath)) {
			LOGGER.debug("Origin path '{}' is not included. Returning null.", originPath);
			return null;
		}

		// Asks the server about the item at the source's starting version; folders and branch
		// roots are not valid origins.
		if (!isFile(mergeSource.getServerItem(), mergeSource.getVersionFrom())) {
			LOGGER.debug("Merge source item '{}' from version '{}' is not a file. Returning null.",
					mergeSource::getServerItem, mergeSource::getVersionFrom);
			return null;
		}

        // A null change type is passed, unlike the DELETE and ADD types used elsewhere for the
        // casing index.
        originPath = uniformPathCasingIndex.getCasedPath(originPath, null);
        // The origin commit sits on the source branch at the time of the source's starting
        // version.
        CommitDescriptor commitDescriptor = new CommitDescriptor(mergeSourceBranchName,
				obtainTimestampForRevision(mergeSource.getVersionFrom()));
		LOGGER.debug("Returning {} for {} as origin info.", commitDescriptor, mergeSource.getVersionFrom());
        return new Pair<>(originPath, commitDescriptor);
    }

    /**
     * Returns whether the item in the path and revision is a file or folder by requesting its metadata.
     */
    private boolean isFile(String itemPath, Integer revision) {
        List<TfvcItemDto> items;
		try {
			// One descriptor without recursion yields a single item set; only its first set is
			// read.
			items = tfvcVersionControlRestClient.getItems(new GetItemsBody(
					new TfvcItemDescriptorDto(itemPath, String.valueOf(revision), ETfvcRecursionType.NONE))).getItemSets().getFirst();
        } catch (ServiceCallException e) {
            // A failed lookup is logged and answered with false, so the origin is dropped instead
            // of failing the change set.
            LOGGER.warn("Error checking type of item with path {}: {}.", itemPath, e, e);
            return false;
        }
        // Zero or several items cannot be judged, so both count as not a file.
        if (items.size() != 1) {
            return false;
        }
        TfvcItemDto item = items.getFirst();

        return item != null && !item.getIsBranch() && !item.getIsFolder();
    }

    @Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		String branchName = revision.getBranchName();

		try {
			// Lists the files of the branch as they were at this revision.
			return getFilePaths(revision.getRevision(), branchName);
		} catch (ServiceCallException | RepositoryException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Fetches the {@link TfvcItemDto} instances from the server and maps them to paths.
	 */
	private @NonNull Set<String> getFilePaths(String revision,
											  String branchName) throws ServiceCallException, RepositoryException,
			StorageException {
		List<TfvcItemDto> items = getFileItemsInBranch(branchName, revision);
		Set<String> paths = new HashSet<>();
		for (String path : convertItemsToPaths(items, branchName)) {
			// Each crawled path is treated as an add, so its spelling is resolved and then
			// registered in the casing index for later changes.
			String casedPath = uniformPathCasingIndex.getCasedPath(path, ERepositoryChangeType.ADD);
            paths.add(casedPath);
            uniformPathCasingIndex.addPath(casedPath);
        }
		return paths;
	}

	/**
	 * Returns all files in the given branch.
	 *
	 * @see #ITEMS_NOT_FOUND_MESSAGE
	 */
	private List<TfvcItemDto> getFileItemsInBranch(String branchName, String revision) throws ServiceCallException {
		List<TfvcItemDto> items;
		try {
			// Recursive listing of the branch base path at the revision; the item sets are
			// flattened into one list.
			items = tfvcVersionControlRestClient.getItems(
					new GetItemsBody(new TfvcItemDescriptorDto(getBasePath(branchName), revision,
							ETfvcRecursionType.FULL))).getItemSets()
					.stream().flatMap(Collection::stream).toList();
		} catch (ServiceCallException e) {
			// A branch that does not exist yet at this revision, or cannot be read, gives an empty
			// file list instead of an error.
			if (isTfvcItemNotFoundException(e)) {
				LOGGER.warn(
						"While fetching files for branch {} at revision {}: The branch does not exist at the given revision" +
								" or Melnevo does not have permission to access it. Returning empty list.",
						branchName, revision);
				return new ArrayList<>();
			} else {
				throw e;
			}
		}
		// Folders and branch roots are removed, so only files remain.
		return items.stream().filter(item -> !item.getIsBranch() && !item.getIsFolder()).toList();
	}

	private static boolean isTfvcItemNotFoundException(ServiceCallException e) {
		// Matched against the raw response body, since the server reports this case only by its
		// message text.
		return e.getResponseBody().contains(ITEMS_NOT_FOUND_MESSAGE);
	}

	/**
	 * Converts item descriptors into relative paths and filters them by the branch name and exclude patterns.
	 */
	private Set<String> convertItemsToPaths(List<TfvcItemDto> items, String branchName) {
		// Keeps the server's order and drops duplicate relative paths.
		Set<String> result = new LinkedHashSet<>();
		for (TfvcItemDto item : items) {
			// Items outside this branch's base path cannot be made relative and are skipped.
			if (!startsWithBasePath(item.getPath(), branchName)) {
				continue;
			}
			String path = stripBasePath(item.getPath(), branchName);
			if (isIncluded(path)) {
				result.add(path);
			}
		}
		return result;
	}

	@Override
	public IStreamWithException<byte[], RepositoryException> getContent(List<String> paths,
																		CommitTreeRevision revision,
																		CommitDescriptor commit)
			throws RepositoryException {
		// Relative paths are turned back into full server paths for the branch, the inverse of
		// stripBasePath.
		List<String> fullItemPaths = CollectionUtils.map(paths,
				path -> getFullItemPath(path, revision.getBranchName()));
		try {
			// All items are read at the given revision; the commit argument is not used for the
			// lookup.
			return IStreamWithException.wrap(
					TfsRepositoryUtils.getItemContents(revision.getRevision(), fullItemPaths,
									tfvcVersionControlRestClient).stream())
					.withException(RepositoryException.class);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns the full item path for the given relative <code>path</code> and <code>branchName</code>.
	 */
	private String getFullItemPath(String path, String branchName) {
		return getBasePath(branchName) + path;
	}

    private String getBasePath(String branchName) {
        // Combines the configured base path, the branch name and the branch suffix; in
        // non-branched mode the helper is told to leave the branch out.
        return TfsRepositoryUtils.getBasePath(basePath, branchName, branchPathSuffix, nonBranchedMode);
    }

	/** Returns the timestamp for the given revision number. */
	private long obtainTimestampForRevision(Integer revision) throws ServiceCallException {
		if (revision == null) {
			// No revision means no timestamp; -1 marks that, as for a missing start revision.
			return -1;
		}

		if (revisionToTimestampCache.containsKey(revision)) {
			return revisionToTimestampCache.get(revision);
		}

		// A cache miss costs one changeset request.
		long timestamp = tfvcVersionControlRestClient.getChangeset(revision, 0).getDate()
				.getTime();
		revisionToTimestampCache.put(revision, timestamp);
		return timestamp;
	}

	/** Returns the timestamps for the given revision numbers. */
	private Map<Integer, Long> obtainTimestampsForRevisionBatch(Collection<Integer> revisions) throws ServiceCallException {
		List<Integer> changesetIdsToFetch = new ArrayList<>();
		Map<Integer, Long> revisionsToTimestamps = new HashMap<>();
		// Unboxing here fails on a null element in the collection.
		for (int revision : revisions) {
			if (revisionToTimestampCache.containsKey(revision)) {
				revisionsToTimestamps.put(revision, revisionToTimestampCache.get(revision));
			} else {
				changesetIdsToFetch.add(revision);
			}
		}

		// Only uncached ids go into the single batch request; with all cached, no request is made.
		if (!changesetIdsToFetch.isEmpty()) {
			List<TfvcChangesetDto> changesets = tfvcVersionControlRestClient.getChangesetBatch(
					new GetChangesetsBody(changesetIdsToFetch)).getChangesets();

			for (TfvcChangesetDto changeset : changesets) {
				long timestamp = changeset.getDate().getTime();
				// Results are keyed by the ids the server returns; an id it does not return has no
				// entry in the map.
				revisionsToTimestamps.put(changeset.getChangesetId(), timestamp);
				revisionToTimestampCache.put(changeset.getChangesetId(), timestamp);
			}
		}
		return revisionsToTimestamps;
	}

	/**
	 * Returns a set of all branches contained under this repository's configured server path. This includes deleted
	 * branches.
	 */
	@VisibleForTesting
	Set<String> listBranches() throws RepositoryException {
		// Without branching the whole repository is one branch under the default name.
		if (!isBranchingEnabled()) {
			return Collections.singleton(getDefaultBranchName());
		}

		// Deleted branches are included, so merge sources from removed branches still map to a
		// branch name.
		return loadBranches(/* includeDeleted */ true);
	}

	/**
	 * Returns the branch name of the given {@link TfvcMergeSourceDto}. If no branch could be found, <code>null</code>
	 * is returned.
	 */
	private @Nullable String getBranchForMergeSource(Set<String> allBranches, TfvcMergeSourceDto mergeSource) {
		// The first branch whose base path prefixes the source path wins; with nested branch paths
		// the set's iteration order decides.
		for (String branch : allBranches) {
			if (startsWithBasePath(mergeSource.getServerItem(), branch)) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * Retrieves all branches under {@link #basePath}
	 */
	private UnmodifiableSet<String> loadBranches(boolean includeDeleted) throws RepositoryException {

		if(nonBranchedMode) {
			// In non-branched mode there are no branches to look up.
			return CollectionUtils.asUnmodifiable(Collections.emptySet());
		}

		// With no configured lookup paths an empty list is passed to the branch lookup.
		List<String> paths = CollectionUtils.emptyList();
		if (!branchLookupPaths.isEmpty()) {
			paths = branchLookupPaths;
		}
		// Only branches matching the branch include patterns are returned; the result cannot be
		// modified.
		return CollectionUtils.asUnmodifiable(new HashSet<>(TfsRepositoryUtils.listBranchesForPaths(
				tfvcVersionControlRestClient, basePath, paths, getBranchPatternSupport(), includeDeleted)));
	}

	/**
	 * Returns the latest change set ID.
	 */
	private int getLatestChangesetId() throws ServiceCallException {
		// Neither bound is set; descending order with a limit of one yields the newest changeset
		// under basePath.
		List<TfvcChangesetDto> changesets = tfvcVersionControlRestClient.getChangesetsBetweenRevisions(null, null,
				basePath, 1,
				ETfvcChangesetOrder.DESCENDING).getChangesets();
		// An empty result, such as a base path without history, fails the assertion.
		CCSMAssert.isNotEmpty(changesets, "Did not receive a latest change set");
		return changesets.getFirst().getChangesetId();
	}

	@Override
	public IRepositoryState getRepositoryState() throws RepositoryException, StorageException {
		// A repository that was never scanned reports Integer.MIN_VALUE.
		return new TfsRepositoryState(repositoryInfoIndex.getLastScanRevision().orElse(Integer.MIN_VALUE));
	}

	@Override
	public boolean synchronize() throws RepositoryException, RescheduleRequestedException, StorageException {
		try {
			int latestChangesetID = getLatestChangesetId();
			// Skips the scan when the last scanned revision already reaches the newest changeset.
			if (hasSeenLatestRevision(latestChangesetID)) {
				LOGGER.info("Already up to date with latest change set {}.", latestChangesetID);
				return true;
			}

			// Null marks the first pass, so the message about the next interval is only logged on
			// later passes.
			Set<String> branches = null;
			int toRevision;
			Map<Integer, String> branchRevisions;
			do {
				if (branches != null) {
					LOGGER.info("No revisions found. Scanning next revision interval.");
				}

				// Branches are listed anew on each pass, so branches created meanwhile join the
				// scan.
				branches = listBranches();
				ensureBranchesNotEmpty(branches);
				// Each pass sees the last scan revision written by getRevisions in the previous
				// pass, so the window moves forward even when a chunk held no revisions.
				Map<String, Integer> fromRevisionsByBranch = determineFromRevisions(branches, latestChangesetID);
                LOGGER.info("Checking for new revisions with from revisions: {}.", fromRevisionsByBranch);

				// Upper end of this chunk, capped by the latest changeset and any end revision.
				toRevision = determineToRevision(fromRevisionsByBranch, latestChangesetID);
				// Every branch already starts past the upper end, for example from revision 1501
				// with an upper end of 1500, so nothing is left up to the end revision.
				if (allBranchesAtRevision(fromRevisionsByBranch, toRevision)) {
					LOGGER.info("Reached a configured end commit (exhausted): {}.", toRevision);
					return true;
				}

				// An empty result repeats the loop on the next chunk.
				branchRevisions = getRevisions(fromRevisionsByBranch, toRevision, latestChangesetID);
			} while (branchRevisions.isEmpty());

			// Only a non-empty chunk is stored, together with the current live branches.
			repositoryInfoIndex.addBranchRevisions(branchRevisions);
			repositoryInfoIndex.setLiveBranches(loadLiveBranches());
			// True when this chunk reached the newest changeset or the end revision; false asks
			// the caller to synchronize again for the next chunk.
			return toRevision >= latestChangesetID || (endRevision != null && toRevision >= endRevision);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {
		try {
			LOGGER.info("Expanding commit tree.");
			// Revision strings of the tree's nodes are parsed as numbers to compare with the
			// stored changeset ids.
			Set<Integer> knownRevisions = commitTree.getAllNodes().stream()
					.map(node -> Integer.parseInt(node.getRevision().getRevision())).collect(Collectors.toSet());

			SortedMap<Integer, String> branchRevisions = repositoryInfoIndex.getBranchRevisions();
			// Revisions the tree already holds are removed, so only new ones become nodes.
			branchRevisions.keySet().removeAll(knownRevisions);
			// Parents may come from any branch ever scanned, not only the live ones.
			Set<ICommitTreeNode> addedNodes = processRevisions(commitTree, repositoryInfoIndex.getKnownBranches(),
                    branchRevisions);

			return CommitTreeExpansionResult.of(addedNodes);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private Set<ICommitTreeNode> processRevisions(IChangeRetrieverCommitTree commitTree, Set<String> branches,
                                                  SortedMap<Integer, String> branchRevisions) throws ServiceCallException {
		// Revisions arrive sorted ascending.
		LOGGER.info("Processing revisions: {}.", branchRevisions);
		// The timestamps of all revisions are fetched in one batch request.
		Map<Integer, Long> revisionsToTimestamps = obtainTimestampsForRevisionBatch(
				branchRevisions.keySet());

		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		// Ascending order matters: each node's same-branch predecessor and merge parents must
		// already be in the tree when it is added.
		for (Map.Entry<Integer, String> entry : branchRevisions.entrySet()) {
			addedNodes.add(
					processRevision(commitTree, branches, entry.getValue(), entry.getKey(), revisionsToTimestamps));
		}

		return addedNodes;
	}

	private static void ensureBranchesNotEmpty(Set<String> branches) throws RepositoryException {
		// Without matching branches no scan range can be built, so synchronization stops with a
		// configuration hint.
		if (branches.isEmpty()) {
			throw new RepositoryException(
					"Could not find any matching branches. Did you provide the correct include patterns?");
		}
	}

	/** Returns whether the index has already seen the latest revision. */
	private boolean hasSeenLatestRevision(int latestChangesetID) throws StorageException {
		OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision();
		// Absent means never scanned, so nothing counts as seen.
		return lastScanRevision.isPresent() && lastScanRevision.getAsInt() >= latestChangesetID;
	}

	/** Returns whether the revisions of all branches are higher than the to revision (i.e. no more to process). */
	private static boolean allBranchesAtRevision(Map<String, Integer> revisionsByBranch, Integer revision) {
		// Needs at least one branch: with an empty map it returns false.
		return !revisionsByBranch.isEmpty() && MathUtils.min(revisionsByBranch.values()) > revision;
	}

	/**
	 * Returns the revisions from which to start reading. This is always the lastscan revision + 1 if the branch is
	 * already known. And determine the first revision on a branch otherwise.
	 */
	private Map<String, Integer> determineFromRevisions(Set<String> branches, int latestChangesetID)
			throws ServiceCallException, StorageException {
		Map<String, Integer> fromRevisions = new HashMap<>();
		// The same last scan revision applies to all known branches, since each chunk scans every
		// branch up to one common upper end.
		OptionalInt lastScanRevision = repositoryInfoIndex.getLastScanRevision();
		LOGGER.info("Last scan revision: {}.", lastScanRevision);
		Set<String> knownBranches = repositoryInfoIndex.getKnownBranches();
		for (String branch : branches) {
			int fromRevision;
			// New branches, or every branch on the very first scan, start from their own first
			// revision; known ones resume after the last scan, for example 1501 after 1500.
			if (!knownBranches.contains(branch) || lastScanRevision.isEmpty()) {
				fromRevision = determineFromRevision(branch, latestChangesetID);
			} else {
				fromRevision = lastScanRevision.getAsInt() + 1;
			}
			fromRevisions.put(branch, fromRevision);
		}
		// The current branch set replaces the stored one, so branches that are no longer listed
		// stop being known.
		repositoryInfoIndex.setKnownBranches(branches);
		return fromRevisions;
	}

	/** Determines the first revision of a given branch to use as the from revision. */
	private int determineFromRevision(String branch, int latestChangesetID) throws ServiceCallException {
		// A configured start revision overrides each branch's own first changeset.
		if (startRevision != null) {
			LOGGER.info("Using start revision as from revision {}.", startRevision);
			return startRevision;
		}
		// Asks for at most one revision between 0 and the latest changeset under the branch path,
		// which gives the branch's first changeset.
		List<Integer> firstRevision = TfsRepositoryUtils.getRevisionsBetween(tfvcVersionControlRestClient,
				getBasePath(branch), 0, latestChangesetID, 1);
		if (!firstRevision.isEmpty()) {
			LOGGER.info("Using first revision on branch {}: {}.", branch, firstRevision.getFirst());
			return firstRevision.getFirst();
		}
		// A branch path without changesets starts at 0.
		return 0;
	}

	/** Determines the revision to use as the end revision. */
	private int determineToRevision(Map<String, Integer> fromRevisions, int latestChangesetID) {
		int toRevision;
		if (!fromRevisions.isEmpty()) {
			// The chunk reaches 1000 past the highest from revision: from revisions 501 and 1200
			// give 2200.
			toRevision = (int) MathUtils.max(fromRevisions.values()) + REVISION_CHUNK_SIZE;
		} else {
			toRevision = REVISION_CHUNK_SIZE;
		}

		// Capped by the newest changeset, so with latest 1500 the chunk above ends at 1500.
		toRevision = Math.min(toRevision, latestChangesetID);
		// A non-positive end revision is ignored here.
		if (endRevision != null && endRevision > 0) {
			toRevision = Math.min(toRevision, endRevision);
		}
		return toRevision;
	}

	/** Process the given revision and returns its commit tree node. */
	private ICommitTreeNode processRevision(IChangeRetrieverCommitTree commitTree, Set<String> branches, String branch,
                                            Integer revision, Map<Integer, Long> revisionsToTimestamps) throws ServiceCallException {
		// Nodes are keyed by changeset number and branch name.
		CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, branch);
		List<CommitTreeRevision> parentRevisions = determineParentRevisions(commitTree, branches, branch, revision);
		LOGGER.info("Adding commit tree node for {} with parents {}.", commitTreeRevision, parentRevisions);
		// The timestamp comes from the batch map; a revision the batch did not return gets null.
		return commitTree.addNode(IChangeRetrieverCommitTree.NodeData.of(commitTreeRevision,
				revisionsToTimestamps.get(revision), parentRevisions));
	}

	/** Returns the parent revisions of the given branch and revision. */
	private List<CommitTreeRevision> determineParentRevisions(ICommitTree commitTree, Set<String> branches, String branch,
                                                              Integer revision) throws ServiceCallException {
        LOGGER.debug("Determining parent revisions for branch {} and revision {}, with branches: {}.", branch, revision,
				branches);

		List<CommitTreeRevision> parentRevisions = new ArrayList<>();

		// The newest revision of this branch already in the tree is the first parent; nodes are
		// added in ascending order, so it is the nearest earlier one.
		Optional<String> predecessor = commitTree.getLatestContainedRevisionForBranch(branch);
		predecessor.ifPresent(s -> parentRevisions.add(new CommitTreeRevision(s, branch)));

		// Without branching there are no merge parents.
		if (!isBranchingEnabled()) {
			return parentRevisions;
		}

		// A branch whose path has earlier revisions but none of them in the tree gets no parents
		// at all, so no merge parents are attached either.
		if (predecessor.isEmpty() && !TfsRepositoryUtils
				.getRevisionsBetween(tfvcVersionControlRestClient, getBasePath(branch), revision - 1, 1, 0, false)
				.isEmpty()) {
			// No predecessor in the commit tree although the branch has earlier revisions.
			return Collections.emptyList();
		}

		Map<String, Integer> mergeRevisions = getMergeRevisions(branches, revision);
		for (Map.Entry<String, Integer> branchToRevisionEntry : mergeRevisions.entrySet()) {
			String mergeBranch = branchToRevisionEntry.getKey();
			// Merges inside the same branch do not add a second edge to the branch itself.
			if (mergeBranch.equals(branch)) {
				continue;
			}
			CommitTreeRevision parent = new CommitTreeRevision(branchToRevisionEntry.getValue(), mergeBranch);
			// Only parents already present as nodes are linked; others are logged and left out.
			if (commitTree.nodeExists(parent)) {
				parentRevisions.add(parent);
			} else {
				LOGGER.error("Parent not in commit tree: {}.", parent);
			}
		}
		return parentRevisions;
	}

	/**
	 * Returns the found merge revisions for the given change set revision. Returned map contains the branch name
	 * mapped to its revision.
	 */
	private Map<String, Integer> getMergeRevisions(Set<String> branches,
												   Integer revision) throws ServiceCallException {
		List<TfvcChangeDto> changes = tfvcVersionControlRestClient.getChangesForChangeset(revision,
				Integer.MAX_VALUE - 1).getChanges();
		// Merge sources are gathered from branch and merge changes; changes without sources are
		// ignored.
		List<TfvcMergeSourceDto> mergeSources = changes.stream()
				.filter(change -> change.getChangeType().containsAny(BRANCH_OR_MERGE))
				.map(TfvcChangeDto::getMergeSources)
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.toList();

		Map<String, Integer> branchToRevision = new HashMap<>();
		for (TfvcMergeSourceDto mergeSource : mergeSources) {
			String sourceBranch = getBranchForMergeSource(branches, mergeSource);
			// Sources outside known, included branches or outside the include patterns add no
			// parent.
			if (!isIncludedMergeSource(mergeSource, sourceBranch)) {
				continue;
			}
			int sourceRevision = mergeSource.getVersionTo();

			// Per branch the highest end version is kept: sources from one branch up to 40 and up
			// to 55 give 55, and a source ending before the start revision is dropped.
			if ((branchToRevision.containsKey(sourceBranch) && branchToRevision.get(sourceBranch) >= sourceRevision) ||
					(startRevision != null && sourceRevision < startRevision)) {
				continue;
			}
			branchToRevision.put(sourceBranch, sourceRevision);
		}
		return branchToRevision;
	}

	/**
	 * Returns whether the merge source with the given source branch is included.
	 */
	private boolean isIncludedMergeSource(TfvcMergeSourceDto mergeSource, String mergeSourceBranchName) {
		// A null branch name means getBranchForMergeSource found no branch for the source.
		if (mergeSourceBranchName == null) {
			// Could not find merge request source branch
			return false;
		}
		// The source branch must match the branch patterns or be the default branch.
		if (!isBranchNameIncludedOrDefaultBranch(mergeSourceBranchName)) {
			return false;
		}

		if (!startsWithBasePath(mergeSource.getServerItem(), mergeSourceBranchName)) {
			// No shared base path
			return false;
		}

		// The relative source path must itself pass the include and exclude patterns.
		String sourcePath = stripBasePath(mergeSource.getServerItem(), mergeSourceBranchName);
		return isIncluded(sourcePath);
	}

	/**
	 * Returns all new revisions between the from revisions of the branches and the to revision, mapped to their branch.
	 */
	private Map<Integer, String> getRevisions(Map<String, Integer> fromRevisionsByBranch,
											  Integer toRevision, int latestChangesetID)
			throws ServiceCallException, StorageException {
		LOGGER.debug("Fetching revisions, toRevision: {}, latestChangesetID: {}, fromRevisionsByBranch: {}.",
				toRevision, latestChangesetID, fromRevisionsByBranch);
		Set<String> branches = fromRevisionsByBranch.keySet();
		Map<Integer, String> branchRevisions = new HashMap<>();
		for (Map.Entry<String, Integer> revisionByBranchEntry : fromRevisionsByBranch.entrySet()) {
			String branch = revisionByBranchEntry.getKey();

			String path = getBasePath(branch);
			// A branch whose from revision is past the newest changeset has nothing new.
			if (revisionByBranchEntry.getValue() > latestChangesetID) {
                LOGGER.debug("Skipping branch {} as its from revision is greater than latestChangesetID {}.", branch,
						latestChangesetID);
				continue;
			}

			// No limit is placed on the count; every revision of the branch in the range is
			// collected.
			List<Integer> revisions = TfsRepositoryUtils
					.getRevisionsBetween(tfvcVersionControlRestClient, path, fromRevisionsByBranch.get(branch),
							toRevision, Integer.MAX_VALUE);
			for (Integer revision : revisions) {
				// Keyed by changeset id; if the same id comes from two branch paths, the branch
				// visited last wins.
				branchRevisions.put(revision, branch);
			}
		}
		// Only the default branch is checked for the configured start revision.
		if (branches.contains(getDefaultBranchName())) {
			LOGGER.debug("Ensuring start revision is contained.");
			ensureStartRevisionContained(fromRevisionsByBranch.get(getDefaultBranchName()), branchRevisions);
		}
		// Stored even when nothing was found, which lets the synchronize loop move on to the next
		// chunk.
		repositoryInfoIndex.setLastScanRevision(toRevision);
		return branchRevisions;
	}

	/** Adds the start revision to branchRevisions for the default branch if it exists and is not yet contained. */
	private void ensureStartRevisionContained(Integer fromRevision,
                                              Map<Integer, String> branchRevisions) throws ServiceCallException {
		// Only applies when the default branch starts at exactly the configured start revision and
		// that revision was not already found under the branch path.
		if (fromRevision != null && fromRevision > 0 && fromRevision.equals(startRevision)
				&& !branchRevisions.containsKey(fromRevision)) {
			// Check whether the revision exists.
			if (!TfsRepositoryUtils.getRevisionsBetween(tfvcVersionControlRestClient, "$/", fromRevision,
					fromRevision, 1).isEmpty()) {
				branchRevisions.put(fromRevision, getDefaultBranchName());
			}
		}
	}

	@Override
	protected void updateLiveBranches(IChangeRetrieverCommitTree commitTree) throws StorageException {
		// Reads the set stored by the last synchronize, without a server call.
		Set<String> branches = repositoryInfoIndex.getLiveBranches();
		commitTree.setLiveBranchNames(branches);
	}

	private @NonNull Set<String> loadLiveBranches() throws RepositoryException {
		Set<String> branches = new HashSet<>();
		// The default branch is always live, even when branching is disabled.
		branches.add(getDefaultBranchName());
		if (isBranchingEnabled()) {
			// Deleted branches are left out here, unlike in listBranches.
			branches.addAll(loadBranches(/* includeDeleted */ false));
		}
		return branches;
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision) throws RepositoryException {
		TfvcChangesetDto changeSet;
		try {
			changeSet = getChangeSet(revision);
		} catch (ServiceCallException e) {
			throw new RepositoryException(e);
		}
		// The second field is passed as null; author and message come from the same sources as in
		// the change set.
		return new CommitInformation(changeSet.getAuthor().getUniqueName(), null, getChangeSetMessage(changeSet));
	}

    @Override
    public boolean shouldCacheContent() {
        // True unless the system property disabled caching at startup.
        return !DISABLE_TFS_CONTENT_CACHE;
    }

	@Override
	public String getRevisionIdentifier(CommitTreeRevision revision) {
		// No separator is added here, unlike getLocationDescription; basePath ends with a slash
		// and the revision's string form follows.
		return serverAddress + basePath + revision.toString();
	}

	/**
	 * The last scanned revision is its only state, so two states are equal when the scan reached
	 * the same changeset.
	 */
	@IndexValueClass
	private record TfsRepositoryState(int lastScanRevision) implements IRepositoryState {
	}

}
