package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;

/** Determines the lines of a file that are excluded from coverage, e.g. because of markers in the code. */
public interface ICoverageExclusionStrategy {

	/** Returns the (1-based) lines to exclude, given the shallow entities and tokens of the file. */
	CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens);
}
