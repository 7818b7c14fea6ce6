package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Takes all files defining a type as dependencies. */
public class AcceptAllFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	@Override
	public Set<String> filterDependencies(String uniformPath, Collection<String> candidates) {
		return new HashSet<>(candidates);
	}
}
