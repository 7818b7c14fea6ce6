package com.melnevo.index.repository.artifact_store;

/** Extracts a part (e.g. a revision or date) from the full path of an item in an artifact store. */
public interface IPatternBasedExtractor {

	/** Returns the part extracted from the given full path. */
	String extractFrom(String fullPath) throws ExtractionFailedException;
}
