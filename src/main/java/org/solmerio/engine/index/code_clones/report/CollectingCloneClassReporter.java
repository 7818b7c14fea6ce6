package org.solmerio.engine.index.code_clones.report;

import java.util.ArrayList;
import java.util.List;

import com.melnevo.index.code_clones.core.CloneClass;

/**
 * A clone class reporter that collects clone classes in a list.
 *
 */
public class CollectingCloneClassReporter implements ICloneClassReporter {

	/** The collected clone classes. */
	private final List<CloneClass> cloneClasses = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void report(CloneClass cloneClass) {
		cloneClasses.add(cloneClass);
	}

	/** 
	 * Returns the collected clone classes.
	 */
	public List<CloneClass> getCloneClasses() {
		// Returns the live internal list, not a copy, so callers see later reports and any change
		// they make alters the collected state.
		return cloneClasses;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldReport(int normalizedLength, int numberOfClones) {
		// Accepts every class regardless of length or size; subclasses narrow this.
		return true;
	}
}
