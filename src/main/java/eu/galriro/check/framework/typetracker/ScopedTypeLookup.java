package eu.galriro.check.framework.typetracker;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The variables visible in a scope (a type, a method or a block): those declared in it and, through its parent,
 * those of the enclosing scopes. Inner declarations shadow outer ones.
 */
public class ScopedTypeLookup {

	private final @Nullable ScopedTypeLookup parent;

	private final Map<String, TypedVariable> variables = new LinkedHashMap<>();

	/** Constructor; the parent is the enclosing scope or null. */
	public ScopedTypeLookup(@Nullable ScopedTypeLookup parent) {
		this.parent = parent;
	}

	/** Returns the enclosing scope, or null. */
	public @Nullable ScopedTypeLookup getParent() {
		return parent;
	}

	/** Returns the variable with the name visible in this scope, or null. */
	public @Nullable TypedVariable getTypeInfo(String variableName) {
		TypedVariable variable = variables.get(variableName);
		if (variable == null && parent != null) {
			return parent.getTypeInfo(variableName);
		}
		return variable;
	}

	/** Declares (or replaces) a variable in this scope. */
	public void putTypeInfo(String variableName, TypedVariable variable) {
		variables.put(variableName, variable);
	}

	/** Returns the names of all variables visible in this scope. */
	public Set<String> getAllVariables() {
		Set<String> result = parent == null ? new LinkedHashSet<>() : parent.getAllVariables();
		result.addAll(variables.keySet());
		return result;
	}

	@Override
	public String toString() {
		return variables.values() + (parent == null ? "" : " < " + parent);
	}
}
