package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Set;

/**
 * Adjusts the incremental computation of a test gap trend to an architecture element: only files mapped into the
 * element count, and files that were added to or removed from the element (by changes of the architecture) must be
 * (re)considered even if they were not touched.
 */
public interface IArchitectureTgaTrendAdjuster {

	/** Removes the files from the trend data that are no longer mapped into the architecture element. */
	void invalidateFilesRemovedFromTheArchitecture();

	/** Returns those of the given touched methods whose files are mapped into the architecture element. */
	Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods);

	/**
	 * Returns the files whose test gap data must be recalculated: the touched files mapped into the architecture
	 * element and the files newly mapped into it.
	 */
	List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles);
}
