package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base implementation for {@link ITypeExtractor} which provides some helper
 * methods.
 */
public abstract class TypeExtractorBase implements ITypeExtractor {

	/** Create {@link Type}s from type names */
	public static List<Type> toTypes(Collection<String> typeNames) {
		// Keeps the input order; an empty input gives an empty list.
		return CollectionUtils.map(typeNames, Type::new);
	}

	/** Create a type from a type name */
	protected List<Type> toType(String typeName) {
		return toTypes(Collections.singleton(typeName));
	}

	/** Return a list of type names from a list of types */
	public static List<String> getTypeNames(Collection<Type> types) {
		return CollectionUtils.map(types, Type::getName);
	}

	/**
	 * For a given uniform path, return all its path suffixes, including itself
	 * (i.e. it itself is a suffix).
	 */
	protected static List<String> getAllPathSuffixes(String uniformPath) {
		// Ordered from shortest to longest: for "a/b/c" this gives "c", "b/c", "a/b/c".
		List<String> result = new ArrayList<>();
		String[] parts = UniformPathUtils.splitPath(uniformPath);

		for (int i = parts.length - 1; i >= 0; i--) {
			String[] suffixParts = Arrays.copyOfRange(parts, i, parts.length);
			result.add(UniformPathUtils.concatenate(suffixParts));
		}

		return result;
	}

	/**
	 * The default implementation simply returns the passed path.
	 */
	@Override
	public List<String> getPathsToRecompute(String uniformPath, TokenElementIndex contentIndex)
			throws StorageException {
		// Subclasses override this when other files' types depend on this file, as with headers.
		return Collections.singletonList(uniformPath);
	}
}
