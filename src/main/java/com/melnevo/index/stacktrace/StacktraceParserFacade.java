package com.melnevo.index.stacktrace;

import java.util.Optional;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.StackFrame;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.StacktraceParser;
import com.melnevo.index.stacktrace.parser.StacktraceParser.StacktraceParserException;

/** Parses stacktraces and resolves their frames to the uniform paths of the project's files. */
public final class StacktraceParserFacade {

	private StacktraceParserFacade() {
		// utility class
	}

	/**
	 * Parses the given stacktrace and sets the uniform path of each frame with a location whose file (found via the
	 * package of its class and its file name) is in the project.
	 */
	public static Stacktrace parseStacktraceWithUniformPath(String text, PathLookupIndex pathLookupIndex)
			throws StacktraceParserException, StorageException {
		Stacktrace stacktrace = StacktraceParser.parse(text);
		resolveUniformPaths(stacktrace.getInitialException(), pathLookupIndex);
		for (ExceptionRepresentation cause : stacktrace.getCauseExceptions()) {
			resolveUniformPaths(cause, pathLookupIndex);
		}
		return stacktrace;
	}

	private static void resolveUniformPaths(ExceptionRepresentation exception, PathLookupIndex pathLookupIndex)
			throws StorageException {
		for (StackFrame frame : exception.getStackFrames()) {
			if (frame.getLocation() == null) {
				continue;
			}
			String packagePath = StringUtils.removeLastPart(frame.getClassName().replace('.', '/'), '/');
			String lookupPath = frame.getLocation().getFileName();
			if (!packagePath.isEmpty() && !packagePath.equals(frame.getClassName())) {
				lookupPath = packagePath + "/" + lookupPath;
			}
			Optional<String> path = pathLookupIndex.lookupBestPath(lookupPath);
			path.ifPresent(frame::setUniformPath);
		}
	}
}
