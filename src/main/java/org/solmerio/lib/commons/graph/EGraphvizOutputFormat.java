package org.solmerio.lib.commons.graph;

/** Output formats Graphviz renders graphs to. */
public enum EGraphvizOutputFormat {

	/** PNG images. */
	PNG("png");

	/** The file extension, which is also the Graphviz name of the format. */
	private final String fileExtension;

	EGraphvizOutputFormat(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	/** Returns the file extension, which is also the Graphviz name of the format (as in "-Tpng"). */
	public String getFileExtension() {
		return fileExtension;
	}
}
