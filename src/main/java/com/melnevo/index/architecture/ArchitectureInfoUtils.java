/*
 * Validates an architecture before it is accepted. Every component, including nested
 * sub-components, is walked once while its name is collected. Each policy is then checked against
 * that set of names, and finally the scope patterns are compiled. The first problem found raises a
 * SolmeRioException whose message names the offending element; on success nothing is returned.
 */
package com.melnevo.index.architecture;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import com.melnevo.index.architecture.format.ECodeMappingType;

/** Utility methods for architectures as sent by the architecture editor. */
public final class ArchitectureInfoUtils {

	/**
	 * Static helpers only; instantiating always throws.
	 */
	private ArchitectureInfoUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Checks that the architecture is well-formed: component names are non-empty and unique, patterns compile, and
	 * policies connect two different existing components.
	 */
	public static void validate(ArchitectureInfo architecture) throws SolmeRioException {
		// One set is shared across the whole component tree, so names must be unique across all
		// levels, not just among siblings.
		Set<String> names = new HashSet<>();
		for (ArchitectureEditorComponentInfo component : architecture.getComponents()) {
			validateComponent(component, names);
		}
		for (ArchitecturePolicyInfo policy : architecture.getPolicies()) {
			// This runs after all components are collected, so a policy may name a sub-component
			// declared anywhere in the tree.
			if (!names.contains(policy.getSource()) || !names.contains(policy.getTarget())) {
				throw new SolmeRioException(
						"Policy between unknown components: " + policy.getSource() + " -> " + policy.getTarget());
			}
			if (policy.getSource().equals(policy.getTarget())) {
				throw new SolmeRioException("Policy from a component to itself: " + policy.getSource());
			}
			if (policy.getPolicyType() == null) {
				throw new SolmeRioException(
						"Policy without type: " + policy.getSource() + " -> " + policy.getTarget());
			}
		}
		// Null or empty scope patterns pass, since compile skips them.
		compile(architecture.getScopeIncludePattern());
		compile(architecture.getScopeExcludePattern());
	}

	private static void validateComponent(ArchitectureEditorComponentInfo component, Set<String> names)
			throws SolmeRioException {
		if (StringUtils.isEmpty(component.getName())) {
			throw new SolmeRioException("Component without name.");
		}
		if (!names.add(component.getName())) {
			throw new SolmeRioException("Component name is not unique: " + component.getName());
		}
		for (CodeMapping mapping : component.getCodeMappings()) {
			// Exclude-component mappings are not compiled as regular expressions; every other
			// mapping type must hold a valid pattern.
			if (mapping.getType() != ECodeMappingType.EXCLUDE_COMPONENT) {
				compile(mapping.getPattern());
			}
		}
		// A null sub-component list counts as having none.
		if (component.getSubComponents() != null) {
			for (ArchitectureEditorComponentInfo subComponent : component.getSubComponents()) {
				validateComponent(subComponent, names);
			}
		}
	}

	/**
	 * Checks only the syntax and discards the compiled pattern; a null or empty pattern passes.
	 */
	private static void compile(String pattern) throws SolmeRioException {
		if (StringUtils.isEmpty(pattern)) {
			return;
		}
		try {
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid pattern " + pattern + ": " + e.getMessage(), e);
		}
	}
}
