package com.melnevo.index.resource.path_lookup;

import org.jspecify.annotations.Nullable;

/** Options of looking up the path of the project that a path from a report names. */
public class PathLookupOptions {

	/** The check the candidate paths have to pass, if any. */
	private final @Nullable IPathMatchingPlausibilityCheck plausibilityCheck;

	/** Whether all candidates are kept if the check rejects all of them. */
	private final boolean ignorePlausibilityCheckIfFiltersOutAllPaths;

	/** Constructor. */
	public PathLookupOptions(@Nullable IPathMatchingPlausibilityCheck plausibilityCheck,
			boolean ignorePlausibilityCheckIfFiltersOutAllPaths) {
		this.plausibilityCheck = plausibilityCheck;
		this.ignorePlausibilityCheckIfFiltersOutAllPaths = ignorePlausibilityCheckIfFiltersOutAllPaths;
	}

	/** Returns the options without plausibility check. */
	public static PathLookupOptions defaults() {
		return new PathLookupOptions(null, false);
	}

	/** Returns the check the candidate paths have to pass, if any. */
	public @Nullable IPathMatchingPlausibilityCheck getPlausibilityCheck() {
		return plausibilityCheck;
	}

	/** Returns whether all candidates are kept if the check rejects all of them. */
	public boolean shouldIgnorePlausibilityCheckIfFiltersOutAllPaths() {
		return ignorePlausibilityCheckIfFiltersOutAllPaths;
	}
}
