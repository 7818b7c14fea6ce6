package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Takes the files defining a type that lie in the same project directory as the file, i.e. below the deepest directory
 * that contains the file and at least one candidate; the candidates of other projects are only taken if no candidate
 * shares a directory with the file.
 */
public class ProjectModuleAwareFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	@Override
	public Set<String> filterDependencies(String uniformPath, Collection<String> candidates) {
		String directory = UniformPathUtils.getParentPath(uniformPath);
		while (!directory.isEmpty()) {
			Set<String> inDirectory = new HashSet<>();
			for (String candidate : candidates) {
				if (candidate.startsWith(directory + UniformPathUtils.SEPARATOR)) {
					inDirectory.add(candidate);
				}
			}
			if (!inDirectory.isEmpty()) {
				return inDirectory;
			}
			directory = UniformPathUtils.getParentPath(directory);
		}
		return new HashSet<>(candidates);
	}
}
