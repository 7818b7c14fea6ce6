/*
 * Builds a bag-of-words term count from the subject and description of a set of issues. Issue ids
 * are deduplicated in first-seen order, and the issues are read from the project's issue history
 * index at the given state's timestamp, or now. Each stored issue's text is tokenized with the
 * origin label "Issue Text", and all terms are added into one CounterSet.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.tests.information_retrieval.TokenTermExtractor;
import com.melnevo.service.framework.IStorageQueryContext;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Extracts bag-of-words terms from the text contained in {@link MelnevoIssue
 * issues}.
 */
public class LinkedIssueTextExtractor {

	/** Origin - see {@link #getIssueTextBagOfWords(Collection, HistoryAccessOption)} */
	private static final String ISSUE_TEXT_ORIGIN = "Issue Text";

	/**
	 * Used on each call to open the project's IssueHistoryIndex, and no index is cached in this
	 * object.
	 */
	private final IStorageQueryContext queryContext;

	public LinkedIssueTextExtractor(IStorageQueryContext queryContext) {
		this.queryContext = queryContext;
	}

	/**
	 * Retrieves the specified issues from the {@link IssueHistoryIndex}. It then
	 * adds the words of the subject and description of each found
	 * {@link MelnevoIssue}.
	 *
	 */
	public CounterSet<String> getIssueTextBagOfWords(
			Collection<MelnevoIssueId> issueIds, HistoryAccessOption issueState) throws StorageException {
		// Duplicate ids are removed so an issue listed twice contributes its text once. An empty
		// input returns an empty set without opening the index.
		Set<MelnevoIssueId> distinctIssueIds = new LinkedHashSet<>(issueIds);
		if (distinctIssueIds.isEmpty()) {
			return new CounterSet<>();
		}

		CounterSet<String> result = new CounterSet<>();
		// The index is opened without a history option; the point in time is applied instead by
		// passing getTimestampOrNow to the lookup below.
		IssueHistoryIndex issueHistoryIndex = queryContext.openProjectIndex(IssueHistoryIndex.class, null);
		// Null entries in the lookup result are removed before iterating, so they add no terms.
		List<MelnevoIssue> storedIssues =
				CollectionUtils.filterNullEntries(issueHistoryIndex.getByIssueIds(distinctIssueIds, issueState.getTimestampOrNow()));
		for (MelnevoIssue issue : storedIssues) {
			// Every issue's terms go into the same result, labelled with the shared origin
			// constant.
			result.add(TokenTermExtractor.extractTextAsBagOfWords(issueTextOf(issue), ISSUE_TEXT_ORIGIN));
		}
		return result;
	}

	private static String issueTextOf(MelnevoIssue issue) {
		// The subject is used as is, while HTML tags are stripped only from the description, and a
		// newline keeps the last subject word apart from the first description word.
		return issue.getSubject() + "\n" + HttpRequestUtils.removeHtmlTags(issue.getDescription());
	}

}
