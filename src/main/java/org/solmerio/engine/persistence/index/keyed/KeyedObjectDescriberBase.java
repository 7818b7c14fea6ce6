package org.solmerio.engine.persistence.index.keyed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Base class of describers that register a {@link ValueDescriber} per known key. Keys without a registered describer
 * get one from {@link #createDescriberForUnknownKey(String)}; their types can be added with
 * {@link #addFieldTypeMappings(Map)} (default {@link EKeyedObjectType#STRING}).
 */
public abstract class KeyedObjectDescriberBase<T> implements IKeyedObjectDescriber<T> {

	/** The registered describers by key, in registration order. */
	private final Map<String, ValueDescriber<T>> describers = new LinkedHashMap<>();

	/** The types of keys without registered describer. */
	private final Map<String, EKeyedObjectType> fieldTypes = new ConcurrentHashMap<>();

	/** Registers the describer of the key. */
	protected void register(String key, ValueDescriber<T> describer) {
		describers.put(key, describer);
	}

	/** Returns the keys with registered describers, in registration order. */
	protected List<String> getRegisteredKeys() {
		return new ArrayList<>(describers.keySet());
	}

	@Override
	public EKeyedObjectType getType(String key) {
		ValueDescriber<T> describer = describers.get(key);
		if (describer != null) {
			return describer.getType();
		}
		return fieldTypes.getOrDefault(key, EKeyedObjectType.STRING);
	}

	@Override
	public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMappings) {
		fieldTypes.putAll(fieldTypeMappings);
	}

	/** Returns the describer of the key. */
	public ValueDescriber<T> getValueDescriber(String key) {
		ValueDescriber<T> describer = describers.get(key);
		if (describer != null) {
			return describer;
		}
		return createDescriberForUnknownKey(key);
	}

	/** Returns the describer of a key without registered describer: no values, so all objects are equal. */
	protected ValueDescriber<T> createDescriberForUnknownKey(String key) {
		Function<T, @Nullable Object> noValue = object -> null;
		return ValueDescriber.forValue(getType(key), noValue, (first, second) -> 0);
	}

	@Override
	public Function<T, @Nullable Object> getValueAccessor(String key) {
		return getValueDescriber(key).getValueAccessor();
	}

	@Override
	public <S extends T> Comparator<S> getValueComparator(String key) {
		Comparator<T> comparator = getValueDescriber(key).getComparator();
		return comparator::compare;
	}
}
