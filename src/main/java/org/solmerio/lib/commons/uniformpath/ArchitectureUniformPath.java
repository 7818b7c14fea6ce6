package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/**
 * A path within an architecture, of the form {@code -architectures-/<architecture file>/<component>...}. Code files
 * assigned to a component follow the segment {@value #COMPONENT_TO_FILE_SEGMENT}, e.g.
 * {@code -architectures-/a.architecture/Comp/-src-/src/Foo.java}; such a path is a virtual view of the code path
 * {@code src/Foo.java}. Other paths within an architecture are views of the architecture file, e.g.
 * {@code -architectures-/arch/a.architecture/Comp} of {@code arch/a.architecture}.
 */
public final class ArchitectureUniformPath extends UniformPath implements IVirtualCodeUniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Segment between a component and the path of a code file assigned to it. */
	private static final String COMPONENT_TO_FILE_SEGMENT = "-src-";

	/** Constructor. */
	/* package */ ArchitectureUniformPath(List<String> segments) {
		super(EType.ARCHITECTURE, segments);
	}

	/** The file extension of architecture definitions. */
	private static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/**
	 * Returns the code path of the assigned file this path points to or, for paths without assigned file, the path
	 * of the architecture file (or of the directory holding architecture files).
	 */
	@Override
	public CodeUniformPath resolveToCodePath() {
		List<String> segments = getPathSegments();
		int index = segments.indexOf(COMPONENT_TO_FILE_SEGMENT);
		if (index >= 0) {
			return new CodeUniformPath(segments.subList(index + 1, segments.size()));
		}
		for (int i = 0; i < segments.size(); i++) {
			if (segments.get(i).endsWith(ARCHITECTURE_FILE_EXTENSION)) {
				return new CodeUniformPath(segments.subList(0, i + 1));
			}
		}
		return new CodeUniformPath(segments);
	}
}
