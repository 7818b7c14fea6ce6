package org.solmerio.engine.index.code_clones.report;

import com.melnevo.index.code_clones.core.CloneClass;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for an object accepting clone classes.
 *
 */
public interface ICloneClassReporter {

	/**
	 * Decides whether a class with the given normalized length and number of
	 * clones should be reported. This is used as filter to avoid complex
	 * processing of clone classes that up front can be known not to be
	 * reported.
	 */
	boolean shouldReport(int normalizedLength, int numberOfClones);

	/** Consumes a clone class. */
	void report(CloneClass cloneClass) throws StorageException;

}
