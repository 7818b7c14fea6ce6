/*
 * Provides an extractor that reports no type dependencies for any file content element, whatever
 * the language or settings.
 */
package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.TypeDependencies;

import java.util.List;

import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A dependency extractor, that always returns an empty list. */
public class EmptyDependencyExtractor implements IDependencyExtractor {

	/**
	 * All four arguments are ignored, including null ones, and no exception is ever thrown.
	 */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings parameterObject) {
		return CollectionUtils.emptyList();
	}
}
