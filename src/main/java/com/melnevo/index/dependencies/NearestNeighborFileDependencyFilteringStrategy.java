package com.melnevo.index.dependencies;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Takes the files defining a type that are nearest to the file: those sharing the longest common directory prefix
 * with it.
 */
public class NearestNeighborFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	@Override
	public Set<String> filterDependencies(String uniformPath, Collection<String> candidates) {
		Set<String> nearest = new HashSet<>();
		int nearestDistance = Integer.MAX_VALUE;
		String[] segments = UniformPathUtils.splitPath(uniformPath);
		for (String candidate : candidates) {
			int distance = distance(segments, UniformPathUtils.splitPath(candidate));
			if (distance < nearestDistance) {
				nearest.clear();
				nearestDistance = distance;
			}
			if (distance == nearestDistance) {
				nearest.add(candidate);
			}
		}
		return nearest;
	}

	/** Returns the number of directory segments the two paths do not share. */
	private static int distance(String[] first, String[] second) {
		int common = 0;
		while (common < first.length - 1 && common < second.length - 1 && first[common].equals(second[common])) {
			common++;
		}
		return first.length + second.length - 2 * common;
	}
}
