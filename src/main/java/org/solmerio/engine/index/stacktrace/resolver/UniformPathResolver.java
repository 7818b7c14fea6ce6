package org.solmerio.engine.index.stacktrace.resolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.stacktrace.component.StackFrame;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The {@link UniformPathResolver} is responsible to find corresponding
 * {@link UniformPath}s for {@link StackFrame}s.
 */
public class UniformPathResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PathLookupIndex pathLookupIndex;

	/**
	 * Constructor.
	 *
	 * @param pathLookupIndex
	 *            Path lookup index used for discovering the corresponding
	 *            {@link UniformPath}s for {@link StackFrame}s.
	 */
	public UniformPathResolver(PathLookupIndex pathLookupIndex) {
		this.pathLookupIndex = pathLookupIndex;
	}

	/**
	 * Tries to find the exactly corresponding {@link UniformPath} for a given
	 * {@link StackFrame} via package structure and file name.
	 */
	public Optional<UniformPath> resolveFileName(StackFrame stackFrame) {
		// Frames without a location carry no file name, so there is nothing to build a lookup path
		// from.
		if (stackFrame.getLocation() == null) {
			return Optional.empty();
		}

		StringBuilder stringBuilder = new StringBuilder();
		String classNameAsPath = stackFrame.getClassName().replace('.', '/');
		stringBuilder.append(StringUtils.removeLastPart(classNameAsPath, '/'));
		stringBuilder.append('/');
		stringBuilder.append(stackFrame.getLocation().getFileName());

		Optional<String> foundPath;
		try {
			// A storage failure is logged and reported as "not found", so one bad lookup does not
			// abort resolving the rest of a stacktrace.
			foundPath = pathLookupIndex.lookupBestPath(stringBuilder.toString());
		} catch (StorageException e) {
			LOGGER.error("Storage exception while looking up uniform path.", e);
			return Optional.empty();
		}

		if (foundPath.isPresent()) {
			String[] segments = UniformPathUtils.splitPath(foundPath.get());

			return Optional.of(UniformPath.of(segments));
		}
		return Optional.empty();
	}
}
