package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.Set;

/**
 * Decides which of the files that define a type a file depends on are real dependencies of the file, when a type is
 * defined in several files.
 */
public interface IFileDependencyFilteringStrategy {

	/** Returns the files among the candidates that the file depends on. */
	Set<String> filterDependencies(String uniformPath, Collection<String> candidates);
}
