package org.solmerio.engine.index.code_clones.suffixtree;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for an object accepting clone classes and their individual clones.
 * This is a upgraded form of the report clone class interface.
 *
 */
public interface ICloneReporter {

	/**
	 * Starts the creation of a clone class.
	 * 
	 * @param normalizedLength
	 *            The normalized length of the clone class.
	 * @param numberOfClones
	 *            The number of clones in the clone class.
	 * 
	 * @return True if the clone class should be reported.
	 */
	boolean startCloneClass(int normalizedLength, int numberOfClones);

	/**
	 * Reports a individual clone of the current clone class.
	 * 
	 * @param startIndex
	 *            start index into the text block list.
	 * @param length
	 *            length of the clone.
	 * 
	 * @return the clone for further processing (normalized length set).
	 */
	Clone addClone(int startIndex, int length) throws StorageException;

	/**
	 * Completes reporting a clone class and returns whether the clone class
	 * should be retained for further analysis steps.
	 */
	boolean completeCloneClass() throws StorageException;

}
