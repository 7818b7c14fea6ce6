package com.melnevo.ide.commons.vcs.svn;

import java.net.URI;
import java.util.List;
import java.util.Optional;

/** Utilities for Subversion repositories laid out in trunk, branches and tags. */
public class SubversionUtils {

	/**
	 * Guesses the branch from the checkout's place in the repository: "trunk" for the trunk, the name after
	 * "branches" or "tags" otherwise, e.g. ".../repo/branches/release/src" gives "release". Empty if the checkout lies
	 * in none of them.
	 */
	public static Optional<String> guessBranchName(URI repositoryRootUri, URI checkoutUri) {
		String relativePath = repositoryRootUri.relativize(checkoutUri).getPath();
		List<String> segments = List.of(relativePath.split("/"));
		for (int i = 0; i < segments.size(); i++) {
			String segment = segments.get(i);
			if ("trunk".equals(segment)) {
				return Optional.of(segment);
			}
			if (("branches".equals(segment) || "tags".equals(segment)) && i + 1 < segments.size()) {
				return Optional.of(segments.get(i + 1));
			}
		}
		return Optional.empty();
	}
}
