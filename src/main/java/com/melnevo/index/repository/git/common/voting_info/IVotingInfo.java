package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;

/** The data of one vote (e.g. on findings) Melnevo casts on a merge request. */
public interface IVotingInfo {

	/** Returns whether the vote is positive. */
	boolean isPositiveVote();

	/** Returns a short title of the vote's result. */
	String getTitle();

	/** Returns a readable description of the vote's result. */
	String toReadableDescription();

	/** Returns the details of the vote in markdown, with links to Melnevo, shortened to the given length. */
	String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength);

	/** Shortens the text to the given length, marking the cut. */
	static String truncate(String text, int maxLength) {
		String marker = "\n...";
		if (text.length() <= maxLength || maxLength < marker.length()) {
			return text;
		}
		return text.substring(0, maxLength - marker.length()) + marker;
	}
}
