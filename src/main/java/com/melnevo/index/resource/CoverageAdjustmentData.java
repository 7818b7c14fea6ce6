package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * What is needed to adjust uploaded line coverage to the code of a file.
 *
 * @param language                   the language of the file
 * @param rawCoverableLines          the lines that can be covered according to the parsed code
 * @param excludedRawLines           the lines that never count as coverable, whatever a coverage report says
 * @param multilineStatementRegions  the line regions of statements spanning several lines, to which the coverage of
 *                                   one of their lines is extended
 */
@IndexValueClass
public record CoverageAdjustmentData(ELanguage language, CompactLines rawCoverableLines, CompactLines excludedRawLines,
		RegionSet multilineStatementRegions) implements Serializable {
}
