package com.melnevo.core.findings;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Maps lines and locations of an original text (e.g. as analyzed by an external tool) to the stored version of the
 * text.
 */
public interface ILineAdjuster extends org.solmerio.engine.commons.findings.location.ILineAdjuster {

	/** Returns the adjusted location, or null if it has no counterpart in the stored text. */
	@Nullable
	ElementLocation adjustLocation(ElementLocation location);
}
