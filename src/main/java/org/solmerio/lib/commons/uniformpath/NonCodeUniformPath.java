package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/** A path to a non-code element, e.g. a binary or a file only known from external analysis results. */
public final class NonCodeUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	/* package */ NonCodeUniformPath(List<String> segments) {
		super(EType.NON_CODE, segments);
	}
}
