/*
 * Serves a project's repository log through two GET endpoints: the full list and a count. Both
 * load log aggregates from the project's repository log index, taking all entries when no commit
 * is given and otherwise those of the listed commits. They then drop nulls and apply the data
 * privacy filter when the privacy-aware query parameter is set. The list endpoint resolves the
 * aggregates into extended entries and runs the query-bound RepositoryLogFilter, but only when
 * commits were given. The count endpoint never runs that filter, so with commits its number can be
 * larger than the list's size.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Provides access to repository log entries.
 * </p>
 *
 * @see RepositoryLogRangeService
 */


@Path("api/projects/{project}/repository-logs")
public class RepositoryLogListingService extends ApiBase {

	private static final String COMMIT_DESCRIPTION_TEXT = "A commit is identified as branch1@timestamp1All timestamps are interpreted as milliseconds since 1970. If no commits are provided, all log entries are returned. Commits are separated by comma.";
	private static final String PRIVACY_AWARE_PARAMETER = "privacy-aware";
	private static final String PRIVACY_AWARE_PARAMETER_DOC = "Optional parameter that controls whether only repository log \tentries are returned where the current user was the committer. This defaults to false.";

	/**
	 * Bound from the query on every request and shared by both endpoints through
	 * getPrivacyAwareResult; it also sets the privacy flag of the RepositoryLogFilter in the list
	 * endpoint.
	 */
	@Parameter(
			description = PRIVACY_AWARE_PARAMETER_DOC)
	@QueryParam(PRIVACY_AWARE_PARAMETER)
	private boolean isPrivacyAware;

	/**
	 * Returns all repository log entries for the given commits. If no commits are given, all commits are returned.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all repository log entries", description = "Returns repository log entries for given commits." + COMMIT_DESCRIPTION_TEXT)
	public List<ExtendedRepositoryLogEntry> getRepositoryLog(@QueryParam("commit") List<CommitDescriptor> commits,
															 @QueryParam("merge-request-id") @Nullable String mergeRequestId, @BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		List<RepositoryLogEntryAggregate> result = getPrivacyAwareResult(commits);

		// The merge request id goes to the resolver unchecked and may be null.
		List<ExtendedRepositoryLogEntry> extendedRepositoryLogEntries = LogEntryResolver.of(serviceInfo).resolveRepositoryLogEntryAggregatesAsAggregatedEntries(result, mergeRequestId);
		// The original commit list is passed along because tryFilter decides from it whether to
		// filter at all.
		return tryFilter(extendedRepositoryLogEntries, repositoryLogFilter, commits);
	}

	@GET
	@Path("count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the number of all repository log entries", description = "Returns the number of repository log entries for given commits." + COMMIT_DESCRIPTION_TEXT)
	public int getRepositoryLogCount(@QueryParam("commit") List<CommitDescriptor> commits,
																					 @QueryParam("merge-request-id") @Nullable String mergeRequestId)
			throws StorageException {
		// Uses the same loading and privacy step as the list endpoint, so both count the same
		// aggregates before resolution.
		List<RepositoryLogEntryAggregate> result = getPrivacyAwareResult(commits);
		return LogEntryResolver.of(serviceInfo).resolveRepositoryLogEntryAggregatesAsAggregatedEntries(result, mergeRequestId).size();
	}

	/**
	 * Opens the {@link RepositoryLogIndex} of the current projects
	 */
	protected RepositoryLogIndex getIndex() throws StorageException {
		return openProjectIndex(RepositoryLogIndex.class, null);
	}

	/**
	 * Retrieves the repository log entries of the given commits and privacy filters the received entries if necessary.
	 *
	 * @param commits provided commits to search repository log entries for
	 */
	private List<RepositoryLogEntryAggregate> getPrivacyAwareResult(List<CommitDescriptor> commits) throws StorageException {
		List<RepositoryLogEntryAggregate> result;
		if (commits.isEmpty()) {
			// With no commits, the bounds 1 and Long.MAX_VALUE are passed so that all entries are
			// requested.
			result = getIndex().getEntries(1, Long.MAX_VALUE);
		} else {
			result = getIndex().getEntries(commits);
		}
		// Nulls are dropped here so the privacy filter and the resolver never receive them.
		result.removeIf(Objects::isNull);

		if (isPrivacyAware) {
			// A fresh UserAliasLookup is built from global storage for this call.
			result = RepositoryLogFileUtils
					.applyDataPrivacyFilterToLog(result, getGlobalStorageSystem(), getPermissions(), getUser(), UserAliasLookup.createInstance(getGlobalStorageSystem()));
		}
		return result;
	}

	/**
	 * Filters the extendedRepositoryLogEntries if commits are given.
	 *
	 * @param extendedRepositoryLogEntries the extended repository entries to filter
	 * @param repositoryLogFilter          the filter
	 * @param commitDescriptors            the commits corresponding to the extended repository entries to filter
	 * @return the filtered list of extended repository entries
	 */
	private List<ExtendedRepositoryLogEntry> tryFilter(
			List<ExtendedRepositoryLogEntry> extendedRepositoryLogEntries,
			RepositoryLogFilter repositoryLogFilter,
			List<CommitDescriptor> commitDescriptors)
			throws StorageException {
		// Without commits, no filter parameters take effect: users, groups, commit types, commit
		// attribute and branch options are all ignored.
		if (commitDescriptors.isEmpty()) {
			return extendedRepositoryLogEntries;
		} else {
			// Only the first commit's branch is used to exclude other branches; for commits
			// main@100 and dev@200 the branch is main.
			setFilterOptions(repositoryLogFilter, commitDescriptors.get(0).getBranchName(), isPrivacyAware);
			return repositoryLogFilter.filter(extendedRepositoryLogEntries);
		}
	}

	private void setFilterOptions(RepositoryLogFilter filter, String branchName, boolean privacyAware) throws StorageException {
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// An empty revision set excludes nothing. This call also fills the filter's commit types
		// with every type when none were requested, and it rebuilds the user and group caches; it
		// must run before filter().
		filter.setFilteringOptions(Set.of(), userAliasLookup, branchName);
		filter.setPrivacyRelatedFilteringInfo(privacyAware, getGlobalStorageSystem(), getPermissions(), getUser());
	}

}
