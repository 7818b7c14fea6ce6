package com.melnevo.core.findings;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Maps locations of an original text to a changed version of it (see the base class); locations without text region
 * (whole files, qualified names) stay as they are.
 */
public class LocationAdjuster extends org.solmerio.engine.commons.findings.location.LocationAdjuster
		implements ILineAdjuster {

	/** Constructor. */
	public LocationAdjuster(String originalText, String adjustedText) {
		super(originalText, adjustedText);
	}

	/** Constructor; the path is used in messages. */
	public LocationAdjuster(String originalText, String adjustedText, @Nullable String uniformPath) {
		super(originalText, adjustedText, uniformPath);
	}

	@Override
	public @Nullable ElementLocation adjustLocation(ElementLocation location) {
		if (location instanceof TextRegionLocation textRegionLocation) {
			return adjustLocation(textRegionLocation);
		}
		return location;
	}
}
