package com.melnevo.index.dependencies.type;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.MethodSignature;

/**
 * A type extracted from source code for dependency analysis: its fully qualified name and, where the language's
 * extractor provides them, its supertypes, attributes and methods.
 */
public class Type implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The fully qualified name. */
	private final String name;

	/** The attributes. */
	private final ArrayList<AttributeDefinition> attributes;

	/** The names of the supertypes. */
	private final ArrayList<String> superTypes;

	/** The methods. */
	private final ArrayList<MethodSignature> methods;

	/** Constructor for a type without further information. */
	public Type(String name) {
		this(name, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}

	/** Constructor for a type with supertypes. */
	public Type(String name, List<String> superTypes) {
		this(name, Collections.emptyList(), superTypes, Collections.emptyList());
	}

	/** Constructor. */
	public Type(String name, List<AttributeDefinition> attributes, List<String> superTypes,
			List<MethodSignature> methods) {
		this.name = name;
		this.attributes = new ArrayList<>(attributes);
		this.superTypes = new ArrayList<>(superTypes);
		this.methods = new ArrayList<>(methods);
	}

	/** Returns the fully qualified name. */
	public String getName() {
		return name;
	}

	/** Returns the attributes. */
	public List<AttributeDefinition> getAttributes() {
		return Collections.unmodifiableList(attributes);
	}

	/** Returns the names of the supertypes. */
	public List<String> getSuperTypes() {
		return Collections.unmodifiableList(superTypes);
	}

	/** Returns the methods. */
	public List<MethodSignature> getMethods() {
		return Collections.unmodifiableList(methods);
	}

	/**
	 * Merges two declarations of the same type (e.g. partial classes): the result has the attributes, supertypes and
	 * methods of both. Supertypes are compared ignoring case if requested.
	 */
	public Type merge(Type other, boolean caseInsensitive) {
		TreeSet<String> mergedSuperTypes = caseInsensitive ? new TreeSet<>(String.CASE_INSENSITIVE_ORDER)
				: new TreeSet<>();
		mergedSuperTypes.addAll(superTypes);
		mergedSuperTypes.addAll(other.superTypes);
		List<AttributeDefinition> mergedAttributes = new ArrayList<>(attributes);
		other.attributes.stream().filter(attribute -> !mergedAttributes.contains(attribute))
				.forEach(mergedAttributes::add);
		List<MethodSignature> mergedMethods = new ArrayList<>(methods);
		other.methods.stream().filter(method -> !mergedMethods.contains(method)).forEach(mergedMethods::add);
		return new Type(name, mergedAttributes, new ArrayList<>(mergedSuperTypes), mergedMethods);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Type type && type.name.equals(name) && type.attributes.equals(attributes)
				&& type.superTypes.equals(superTypes) && type.methods.equals(methods);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, superTypes);
	}

	@Override
	public String toString() {
		return name;
	}
}
