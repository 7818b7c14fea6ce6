package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.TypeDependencies;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.index.resource.TokenElementInfo;

/**
 * An interface for all dependency extractors. This includes standard type
 * dependency extractors and, in a broader sense, file-wide dependency
 * extractors.
 */
public interface IDependencyExtractor {

	/**
	 * Extracts dependencies from a file's content elements
	 */
	List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes,
			ITypeLookupEnvironment typeLookupEnvironment, DependencyExtractionSettings parameterObject)
			throws SolmeRioException;
}
