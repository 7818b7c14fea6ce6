/*
 * Pages and sorts issues looked up by ID in the project's issue history index. applyIssueFilters
 * resolves every ID, sorts the whole list with sortIssues and only then cuts out the requested
 * window, so paging follows the sort order.
 */
package com.melnevo.service.issues;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.wia.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for issue services. */
public class IssueServiceBase extends ApiBase {

	/** Pattern used to extract numbers from issue IDs. */
	private static final Pattern ISSUE_NUMBER_PATTERN = Pattern.compile(".*?(\\d+).*?");

	/**
	 * Applies the filters selected in the issue service parameters. The list of issues is filtered by {@code issueIds}.
	 */
	protected List<MelnevoIssue> applyIssueFilters(List<String> issueIds, IssueServiceQueryOptions parameters)
			throws StorageException {
		IssueHistoryIndex index = openProjectIndex(IssueHistoryIndex.class, null);
		// A negative start counts as 0; a start at or past the end yields an empty list before any
		// issue is loaded.
		int startIndex = Math.max(0, parameters.getStartIndex());
		if (startIndex >= issueIds.size()) {
			return Collections.emptyList();
		}
		int maxResults = parameters.getMaxResults();
		// Negative maxResults means no limit.
		if (maxResults < 0) {
			maxResults = issueIds.size();
		}

		List<MelnevoIssue> issues = CollectionUtils.mapWithException(issueIds, index::getById);
		sortIssues(issues, parameters.getSortBy(), parameters.getSortOrder());
		// End is capped at the list size: 10 IDs, start 8, max 5 gives 8 + min(5, 2) = 10, i.e.
		// two issues, returned as a subList view.
		return issues.subList(startIndex, startIndex + Math.min(maxResults, issueIds.size() - startIndex));
	}

	/**
	 * Sorts {@code issues} using the provided (sort) {@code sortBy} field and {@code sortOrder}.
	 */
	private static void sortIssues(List<MelnevoIssue> issues, EIssueSortFields sortBy, ESortOrder sortOrder) {
		if (sortBy == null) {
			return;
		}
		// Every field other than SUBJECT uses this order: "PROJ-9" before "PROJ-12" since 9 < 12,
		// numbered IDs before number-less ones, and two number-less IDs by their ID objects.
		Comparator<MelnevoIssue> fieldComparator = (MelnevoIssue first, MelnevoIssue second) -> {
			Optional<Long> optFirstIssueId = getNumberFromIssueId(first.getId().getExternalId());
			Optional<Long> optSecondIssueId = getNumberFromIssueId(second.getId().getExternalId());
			if (optFirstIssueId.isPresent() && optSecondIssueId.isPresent()) {
				return optFirstIssueId.get().compareTo(optSecondIssueId.get());
			} else if (optFirstIssueId.isPresent()) {
				return -1;
			} else if (optSecondIssueId.isPresent()) {
				return 1;
			} else {
				return first.getId().compareTo(second.getId());
			}
		};
		if (sortBy == EIssueSortFields.SUBJECT) {
			fieldComparator = Comparator.comparing(issue -> issue.getSubject().toLowerCase());
		}

		if (sortOrder == ESortOrder.DESCENDING) {
			// Reversal covers the whole comparator, so descending ID order also puts number-less
			// IDs first.
			fieldComparator = fieldComparator.reversed();
		}
		issues.sort(fieldComparator);
	}

	private static Optional<Long> getNumberFromIssueId(String id) {
		if (id == null || id.isEmpty()) {
			return Optional.empty();
		}

		Matcher matcher = ISSUE_NUMBER_PATTERN.matcher(id);
		if (matcher.matches()) {
			// The reluctant prefix makes group 1 the first digit run: "AB-12-34" yields 12; a run
			// too long for a long makes parseLong throw.
			return Optional.of(Long.parseLong(matcher.group(1)));
		}
		return Optional.empty();
	}

}
