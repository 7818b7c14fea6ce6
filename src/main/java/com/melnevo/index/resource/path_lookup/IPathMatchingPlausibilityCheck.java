package com.melnevo.index.resource.path_lookup;

/** Checks whether a path of the project is a plausible match for a path from an uploaded report. */
@FunctionalInterface
public interface IPathMatchingPlausibilityCheck {

	/** Returns whether the candidate path of the project plausibly is the file the report path names. */
	boolean check(String pathMatchingCandidate, String pathFromReport);
}
