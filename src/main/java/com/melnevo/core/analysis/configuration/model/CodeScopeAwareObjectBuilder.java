/*
 * Gathers one value per code scope, then build hands the collected map and a fallback default to
 * CodeScopeAware.
 */
package com.melnevo.core.analysis.configuration.model;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.CodeScopeName;

public class CodeScopeAwareObjectBuilder<T> {

	/**
	 * Insertion order is kept; setting a scope again replaces its value but leaves it in its first
	 * position.
	 */
	private final LinkedHashMap<CodeScopeName, T> contents = new LinkedHashMap<>();

	private final T defaultValue;

	public CodeScopeAwareObjectBuilder(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	public CodeScopeAware<T> build() {
		return new CodeScopeAware<>(contents, defaultValue);
	}

	public CodeScopeAwareObjectBuilder<T> setContents(CodeScopeName codeScopeName, T valueInCodeScope) {
		contents.put(codeScopeName, valueInCodeScope);
		return this;
	}

	/**
	 * Because containsKey is checked first, a scope already stored with a null value returns null
	 * without calling the supplier.
	 */
	public T computeIfAbsent(CodeScopeName codeScopeName, Supplier<T> computeIfAbsent) {
		if (contents.containsKey(codeScopeName)) {
			return contents.get(codeScopeName);
		}
		T newValue = computeIfAbsent.get();
		contents.put(codeScopeName, newValue);
		return newValue;
	}

}
