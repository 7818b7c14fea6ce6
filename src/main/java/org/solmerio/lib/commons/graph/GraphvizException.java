package org.solmerio.lib.commons.graph;

import java.io.Serial;

/** Signals that Graphviz could not render a graph, e.g. because it is not installed. */
public class GraphvizException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GraphvizException(String message) {
		super(message);
	}

	/** Constructor. */
	public GraphvizException(String message, Throwable cause) {
		super(message, cause);
	}
}
