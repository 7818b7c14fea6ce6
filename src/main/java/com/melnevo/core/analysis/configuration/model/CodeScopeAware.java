package com.melnevo.core.analysis.configuration.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.PairList;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;

/**
 * A value per code scope of a project, with an optional default for code scopes without value.
 *
 * @param <T> the type of the values
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class CodeScopeAware<T> implements Serializable, Iterable<Map.Entry<CodeScopeName, T>>, ITriggerParameter {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Converts instances to JSON (see {@link #toJson()}). */
	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

	/** The name of the default code scope, which covers all code not covered by another scope. */
	public static final CodeScopeName DEFAULT_CODE_SCOPE = CodeScopeName.DEFAULT;

	/** The values by code scope. */
	@JsonProperty("values")
	private final Map<CodeScopeName, T> values = new TreeMap<>();

	/** The value of code scopes without own value, or null. */
	@JsonProperty("defaultValue")
	private final @Nullable T defaultValue;

	/** Constructor. */
	@JsonCreator
	public CodeScopeAware(@JsonProperty("values") Map<CodeScopeName, ? extends T> values,
			@JsonProperty("defaultValue") @Nullable T defaultValue) {
		this.values.putAll(values);
		this.defaultValue = defaultValue;
	}

	/** Returns an instance without values and without default. */
	public static <T> CodeScopeAware<T> empty() {
		return new CodeScopeAware<>(Map.of(), null);
	}

	/** Returns an instance without values and with the given default. */
	public static <T> CodeScopeAware<T> emptyWithDefault(T defaultValue) {
		return new CodeScopeAware<>(Map.of(), defaultValue);
	}

	/** Returns an instance with the given value for the default code scope. */
	public static <T> CodeScopeAware<T> defaultCodeScopeWithValue(T value) {
		return from(DEFAULT_CODE_SCOPE, value);
	}

	/** Returns an instance with the given value for the given code scope. */
	public static <T> CodeScopeAware<T> from(CodeScopeName codeScopeName, T value) {
		return new CodeScopeAware<>(Map.of(codeScopeName, value), null);
	}

	/** Returns an instance with the given values. */
	public static <T> CodeScopeAware<T> fromMap(Map<CodeScopeName, ? extends T> values) {
		return new CodeScopeAware<>(values, null);
	}

	/** Returns an instance with the given values. */
	public static <T> CodeScopeAware<T> fromPairList(PairList<CodeScopeName, ? extends T> values) {
		CodeScopeAware<T> result = empty();
		for (int i = 0; i < values.size(); i++) {
			result.setValue(values.getFirst(i), values.getSecond(i));
		}
		return result;
	}

	/** Returns an instance with the same value for all given code scopes. */
	public static <T> CodeScopeAware<T> sameForAll(Collection<CodeScopeName> codeScopeNames, T value) {
		CodeScopeAware<T> result = empty();
		codeScopeNames.forEach(codeScopeName -> result.setValue(codeScopeName, value));
		return result;
	}

	/** Returns an instance with the value extracted from each of the given code scopes. */
	public static <T> CodeScopeAware<T> extractFrom(Collection<? extends CodeScope> codeScopes,
			Function<? super CodeScope, ? extends T> extractor) {
		CodeScopeAware<T> result = empty();
		codeScopes.forEach(codeScope -> result.setValue(codeScope.getName(), extractor.apply(codeScope)));
		return result;
	}

	/** Returns the value of the given code scope, or the default if it has none (null if there is no default). */
	public @Nullable T getValue(CodeScopeName codeScopeName) {
		return values.getOrDefault(codeScopeName, defaultValue);
	}

	/** Returns the value of the given code scope; one without value gets a value copied from the default scope's. */
	public T getValueWithDefault(CodeScopeName codeScopeName) {
		T value = getValue(codeScopeName);
		if (value == null) {
			value = Objects.requireNonNull(values.get(DEFAULT_CODE_SCOPE),
					() -> "No value for code scope " + codeScopeName);
		}
		return value;
	}

	/** Returns the value of the default code scope (or the default value). */
	public @Nullable T getValueForDefaultCodeScope() {
		return getValue(DEFAULT_CODE_SCOPE);
	}

	/** Returns the own value of the given code scope, computing and setting it first if there is none. */
	public T getOrComputeValue(CodeScopeName codeScopeName, Function<CodeScopeName, ? extends T> computation) {
		return values.computeIfAbsent(codeScopeName, computation);
	}

	/** Removes the own value of the given code scope. */
	public void removeValue(CodeScopeName codeScopeName) {
		values.remove(codeScopeName);
	}

	/** Sets the value of the given code scope. */
	public void setValue(CodeScopeName codeScopeName, T value) {
		values.put(codeScopeName, value);
	}

	/** Returns whether the given code scope has an own value. */
	public boolean contains(CodeScopeName codeScopeName) {
		return values.containsKey(codeScopeName);
	}

	/** Returns the code scopes with own value. */
	public Set<CodeScopeName> getCodeScopeNames() {
		return values.keySet();
	}

	/** Returns the own values of the code scopes. */
	public Collection<T> getValues() {
		return values.values();
	}

	/** Returns the default, or null. */
	public @Nullable T getDefaultValue() {
		return defaultValue;
	}

	/** Returns the default, or null (same as {@link #getDefaultValue()}). */
	public @Nullable T defaultValue() {
		return defaultValue;
	}

	/** Returns the own values of the code scopes (unmodifiable). */
	public Map<CodeScopeName, T> parameter() {
		return Collections.unmodifiableMap(values);
	}

	/** Returns the value of the given code scope, or the default, or null if there is neither. */
	public @Nullable T getValueOrNull(CodeScopeName codeScopeName) {
		return getValue(codeScopeName);
	}

	/** Iterates the own values of the code scopes (sorted by code scope name); the iterator cannot remove. */
	@Override
	public Iterator<Map.Entry<CodeScopeName, T>> iterator() {
		return Collections.unmodifiableMap(values).entrySet().iterator();
	}

	/** Converts this object to the JSON object with the fields "values" and "defaultValue". */
	@Override
	public JsonNode toJson() {
		return JSON_MAPPER.valueToTree(this);
	}

	/** Returns whether no code scope has an own value. */
	public boolean isEmpty() {
		return values.isEmpty();
	}

	/** Returns the instance with the mapped values (and default). */
	public <R> CodeScopeAware<R> map(Function<? super T, ? extends R> mapper) {
		CodeScopeAware<R> result = new CodeScopeAware<>(Map.of(),
				defaultValue == null ? null : mapper.apply(defaultValue));
		values.forEach((codeScopeName, value) -> result.setValue(codeScopeName, mapper.apply(value)));
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CodeScopeAware<?> that && values.equals(that.values)
				&& Objects.equals(defaultValue, that.defaultValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(values, defaultValue);
	}

	@Override
	public String toString() {
		return "CodeScopeAware[values=" + values + ", default=" + defaultValue + "]";
	}
}
