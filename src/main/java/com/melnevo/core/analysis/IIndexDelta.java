package com.melnevo.core.analysis;

/**
 * The changes of an index between two commits, as handed to analysis steps that declare the index as delta source.
 */
public interface IIndexDelta {

	/** Returns whether nothing changed. */
	boolean isEmpty();

	/** Returns the delta with its keys as strings, as written to the worker log. */
	IndexDelta<String> asLogDelta();
}
