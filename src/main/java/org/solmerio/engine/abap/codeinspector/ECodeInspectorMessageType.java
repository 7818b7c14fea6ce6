package org.solmerio.engine.abap.codeinspector;

/** The kinds of Code Inspector messages, as given in the KIND column of the results. */
public enum ECodeInspectorMessageType {

	/** Error. */
	E,

	/** Warning. */
	W,

	/** Information. */
	N,

	/** Other (e.g. exceptions of the check). */
	O
}
