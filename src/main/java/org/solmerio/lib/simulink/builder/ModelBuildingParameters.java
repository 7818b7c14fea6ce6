package org.solmerio.lib.simulink.builder;

/** Options for building a Simulink model from a model file. */
public class ModelBuildingParameters {

	/** Whether the encoding of MDL files is taken from the file (or guessed) instead of assuming UTF-8. */
	private boolean guessMdlEncoding;

	/** Whether lines with an unconnected end are kept in the model. */
	private boolean preserveUnconnectedLines;

	/** Returns whether the encoding of MDL files is guessed. */
	public boolean isGuessMdlEncoding() {
		return guessMdlEncoding;
	}

	/** Sets whether the encoding of MDL files is guessed. */
	public ModelBuildingParameters setGuessMdlEncoding(boolean guessMdlEncoding) {
		this.guessMdlEncoding = guessMdlEncoding;
		return this;
	}

	/** Returns whether lines with an unconnected end are kept. */
	public boolean isPreserveUnconnectedLines() {
		return preserveUnconnectedLines;
	}

	/** Sets whether lines with an unconnected end are kept. */
	public ModelBuildingParameters setPreserveUnconnectedLines(boolean preserveUnconnectedLines) {
		this.preserveUnconnectedLines = preserveUnconnectedLines;
		return this;
	}
}
