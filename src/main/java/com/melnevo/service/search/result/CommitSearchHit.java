/*
 * Turns a hit in a commit message into a result the user may see. The source name is parsed back
 * into a commit, whose entry is read from the repository log held in the lookup indices. The
 * privacy filter then decides whether the commit may be shown. The result title joins the revision
 * with the first line of the message and links to the commit details.
 */
package com.melnevo.service.search.result;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchQuery.SearchHitLookupIndices;

/**
 * A hit in the message of a commit (the source name is the commit in service call format). Commits the privacy
 * filter rejects are not shown.
 */
public class CommitSearchHit extends SearchHitBase {

	/**
	 * These are the shared per-project indices; only the repository log and the privacy filter are
	 * used here.
	 */
	private final SearchHitLookupIndices lookupIndices;

	/** Constructor. */
	public CommitSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
			SearchHitLookupIndices lookupIndices) {
		super(source, tokens, project);
		this.lookupIndices = lookupIndices;
	}

	/** Returns the commit of the hit. */
	public CommitDescriptor getCommitDescriptor() {
		// The commit is parsed again on each call, so the source name must stay in the commit's
		// string representation.
		return CommitDescriptor.fromStringRepresentation(source.getSourceName());
	}

	@Override
	public @Nullable SearchResult createSearchResult() throws StorageException {
		CommitDescriptor commit = getCommitDescriptor();
		RepositoryLogEntryAggregate entry = lookupIndices.logIndex().getEntry(commit);
		// Null covers both a commit no longer in the log and one the filter rejects; either way
		// the search skips the hit without counting it.
		if (entry == null || !lookupIndices.privacyFilter().test(project, entry)) {
			return null;
		}
		// A null message becomes empty, so the title is then just the revision followed by ": ".
		String message = StringUtils.emptyIfNull(entry.getMessage());
		// Only the first line appears; for example, "Fix parser\n\nDetails" gives "Fix parser".
		String firstLine = message.lines().findFirst().orElse("");
		SearchResult result = new SearchResult(entry.getRevision() + ": " + firstLine,
				new MelnevoCommitLinkProvider("", project, commit).createCommitDetailsLink(), project, null);
		getHitLocations().forEach(result::addHit);
		return result;
	}
}
