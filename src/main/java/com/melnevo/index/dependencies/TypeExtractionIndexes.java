package com.melnevo.index.dependencies;

import com.melnevo.index.dependencies.python.PythonPackagePathsIndex;
import com.melnevo.index.resource.TokenElementIndex;

import org.jspecify.annotations.Nullable;

/**
 * Contains indexes relevant for type extraction and dependency analysis, ensuring all necessary data is available during
 * these operations.
 */
public record TypeExtractionIndexes(
		TokenElementIndex contentIndex,
		@Nullable PythonPackagePathsIndex pythonPackagePathsIndex) {
}
