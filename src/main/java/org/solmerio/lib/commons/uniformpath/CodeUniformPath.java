package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/** A path to code, i.e. a file or directory of the analyzed source code. Code paths carry no type prefix. */
public final class CodeUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The root of all code. */
	public static final CodeUniformPath ROOT = new CodeUniformPath(List.of());

	/** The first segment of paths that lie below a code scope. */
	/* package */ static final String CODE_SCOPES_SEGMENT = "-code-scopes-";

	/** Constructor. */
	/* package */ CodeUniformPath(List<String> segments) {
		super(EType.CODE, segments);
	}
}
