package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * SearchResult for issues, separating hits in the subject from hits in the description.
 */
public class IssueSearchResult extends SearchResult {

	@JsonProperty
	private final List<SearchHitLocation> subjectHits = new ArrayList<>();

	@JsonProperty
	private final List<SearchHitLocation> descriptionHits = new ArrayList<>();

	/** The length of the subject. */
	@JsonProperty
	private final int subjectLength;

	/** Constructor. */
	public IssueSearchResult(String title, String url, PublicProjectId project, int subjectLength) {
		super(title, url, project, null);
		this.subjectLength = subjectLength;
	}

	/** Adds the hit. */
	@Override
	public void addHit(SearchHitLocation hit) {
		// Offsets past the subject length belong to the description, which starts one character
		// after the subject. For example, with subjectLength 10 a hit at offset 15 is stored at 15
		// - 10 - 1 = 4. An offset equal to subjectLength still counts as a subject hit.
		if (hit.getOffset() > subjectLength) {
			// We note the description offset relative to its beginning
			descriptionHits.add(new SearchHitLocation(hit.getOffset() - subjectLength - 1, hit.getLength()));
		} else {
			subjectHits.add(hit);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Hits are not compared, so two results with different hit lists can still be equal. Only
		// the fields of the superclass and the subject length decide equality.
		if (obj instanceof IssueSearchResult that) {
			if (!super.equals(obj)) {
				return false;
			}
			return subjectLength == that.subjectLength;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// This must stay consistent with equals, which adds only subjectLength to the fields the
		// superclass compares.
		return Objects.hash(super.hashCode(), subjectLength);
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof IssueSearchResult;
	}

}
