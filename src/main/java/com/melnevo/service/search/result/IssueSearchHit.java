package com.melnevo.service.search.result;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

/**
 * A hit in the subject or description of an issue or specification item (the source name is the internal ID of the
 * item).
 *
 * @param <T> the type of the items of the index the item is read from
 */
public class IssueSearchHit<T extends MelnevoIssue> extends SearchHitBase {

	/** The index holding the item, or {@code null} if the item's connector has no index (any more). */
	private final @Nullable IssueIndexBase<T> issueIndex;

	/** Constructor. */
	public IssueSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
			@Nullable IssueIndexBase<T> issueIndex) {
		super(source, tokens, project);
		this.issueIndex = issueIndex;
	}

	@Override
	public @Nullable SearchResult createSearchResult() throws StorageException {
		if (issueIndex == null || !MelnevoIssueId.isValidInternalId(source.getSourceName())) {
			return null;
		}
		MelnevoIssueId issueId = MelnevoIssueId.fromInternalId(source.getSourceName());
		T issue = issueIndex.getIssue(issueId);
		if (issue == null) {
			return null;
		}
		String subject = StringUtils.emptyIfNull(issue.getSubject());
		IssueSearchResult result = new IssueSearchResult(issueId.getExternalId() + ": " + subject,
				new MelnevoProjectLinkProvider("", project).createIssuePerspectiveLink(issueId.getInternalId(), null,
						false),
				project, subject.length());
		getHitLocations().forEach(result::addHit);
		return result;
	}
}
