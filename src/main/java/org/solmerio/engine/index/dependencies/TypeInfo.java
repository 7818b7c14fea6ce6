package org.solmerio.engine.index.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.melnevo.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Simple holder for the type information. The type names are used as keys.
 * This class needs to be public for serialization.
 */
public class TypeInfo implements Serializable {

	/** Serial version */
	private static final long serialVersionUID = 1L;

	/** The types */
	private final ArrayList<Type> types;

	/** Constructor. */
	public TypeInfo(Collection<Type> types) {
		// The collection is copied into an ArrayList, which is serializable, so later changes by
		// the caller do not affect it.
		this.types = new ArrayList<>(types);
	}

	/** Return the type names */
	public UnmodifiableList<String> getTypeNames() {
		// Built anew on each call; names keep the order of the types and may hold duplicates.
		return CollectionUtils.asUnmodifiable(TypeExtractorBase.getTypeNames(types));
	}

	/** Returns the list of types. */
	public List<Type> getTypes() {
		return CollectionUtils.asUnmodifiable(types);
	}

	/** Default toString implementation */
	@Override
	public String toString() {
		return getTypeNames().toString();
	}

	/** Create {@link TypeInfo} from a collection of type names. */
	public static TypeInfo createFromTypeNames(Collection<String> typeNames) {
		// Builds a TypeInfo from names alone; each name becomes its own Type.
		return new TypeInfo(TypeExtractorBase.toTypes(typeNames));
	}

}
