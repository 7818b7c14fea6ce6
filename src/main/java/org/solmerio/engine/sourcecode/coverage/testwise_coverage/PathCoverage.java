package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Represents the coverage of a specific directory on disk that can contain several files.
 * Note that we differentiate between "path" and "file" in this context. A "path" can be e.g. a package (Java),
 * a namespace (C#), a directory (Python), etc. Whereas a "file" is a recursively resolved path (typically e.g. a .py, .cs, .java, etc file).
 */
public class PathCoverage {
	/** The path to the files which are coverable via nested files. */
	@JsonProperty
	public final String path;

	/** The files that are contained in the given path. */
	@JsonProperty
	public final List<FileCoverage> files;

	/** Create static instance. */
	@JsonCreator
	public PathCoverage(@JsonProperty String path, @JsonProperty List<FileCoverage> files) {
		// The list is stored as given, so later changes by the caller show through.
		this.path = path;
		this.files = files;
	}
}
