package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/** A path to code, i.e. a file or directory of the analyzed source code. Code paths carry no type prefix. */
public final class CodeUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The root of all code. */
	public static final CodeUniformPath ROOT = new CodeUniformPath(List.of());

	/** Constructor. */
	/* package */ CodeUniformPath(List<String> segments) {
		super(EType.CODE, segments);
	}
}
