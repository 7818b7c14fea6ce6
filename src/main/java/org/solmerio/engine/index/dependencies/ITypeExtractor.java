package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A dependency extractor, which can collect type information and types included
 * in elements of particular type.
 */
public interface ITypeExtractor {

	/**
	 * Extracts the types defined in the given element of the given language.
	 */
	List<Type> extractTypes(String uniformPath, String elementContent, ELanguage language) throws SolmeRioException;

	/**
	 * Collects paths whose types might have changed when the given uniformPath
	 * changed. This allows dependency extractor implementations to specify that
	 * multiple files lead to the same result, or even require recomputation due
	 * to changes in one file amongst a group.
	 */
	List<String> getPathsToRecompute(String changedUniformPath, TokenElementIndex contentIndex)
			throws StorageException;
}
