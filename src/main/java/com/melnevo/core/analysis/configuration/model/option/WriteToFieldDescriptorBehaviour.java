package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

import com.google.common.primitives.Primitives;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;

/**
 * Reads and writes an option's value from and to a field of the object the option belongs to. A field of type
 * {@link CodeScopeAware} holds one value per code scope; any other field one value for all code scopes.
 */
public class WriteToFieldDescriptorBehaviour implements IConfigOptionDescriptorBehaviour, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The field. */
	private final transient Field field;

	/** Provides the object holding the field. */
	private final IObjectInstanceRetriever instanceRetriever;

	/** Constructor. */
	public WriteToFieldDescriptorBehaviour(Field field, IObjectInstanceRetriever instanceRetriever) {
		this.field = field;
		this.instanceRetriever = instanceRetriever;
		field.setAccessible(true);
	}

	@Override
	public String getTypeName() {
		if (isCodeScopeAware() && field.getGenericType() instanceof ParameterizedType parameterized) {
			Type argument = parameterized.getActualTypeArguments()[0];
			if (argument instanceof ParameterizedType argumentType) {
				argument = argumentType.getRawType();
			}
			if (argument instanceof Class<?> argumentClass) {
				return argumentClass.getSimpleName();
			}
		}
		return Primitives.wrap(field.getType()).getSimpleName();
	}

	private boolean isCodeScopeAware() {
		return CodeScopeAware.class.isAssignableFrom(field.getType());
	}

	/**
	 * Returns the object holding the field: the retrieved object or, for an option of a connector module, the module
	 * it exposes (see {@link ExposeConnectorModule}).
	 */
	private Object getHolder() throws IllegalAccessException {
		Object instance = instanceRetriever.getObjectInstance();
		for (Class<?> clazz = instance.getClass(); !field.getDeclaringClass().isInstance(instance)
				&& clazz != null; clazz = clazz.getSuperclass()) {
			for (Field moduleField : clazz.getDeclaredFields()) {
				if (moduleField.isAnnotationPresent(ExposeConnectorModule.class)) {
					moduleField.setAccessible(true);
					Object module = moduleField.get(instance);
					if (field.getDeclaringClass().isInstance(module)) {
						return module;
					}
				}
			}
		}
		return instance;
	}

	private Object readField() {
		try {
			return field.get(getHolder());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Can't read option field " + field, e);
		}
	}

	@Override
	public Object retrieveValue(CodeScopeName codeScopeName) {
		Object value = readField();
		if (value instanceof CodeScopeAware<?> codeScopeAware) {
			return codeScopeAware.getValue(codeScopeName);
		}
		return value;
	}

	@Override
	public Object retrieveDefaultValue() {
		return retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	@Override
	public UnmodifiableList<?> retrieveValues() {
		Object value = readField();
		if (value instanceof CodeScopeAware<?> codeScopeAware) {
			return CollectionUtils.asUnmodifiable(new ArrayList<>(codeScopeAware.getValues()));
		}
		return CollectionUtils.asUnmodifiable(Collections.singletonList(value));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void storeValue(Object value, CodeScopeName codeScopeName) {
		try {
			Object instance = getHolder();
			if (isCodeScopeAware()) {
				CodeScopeAware<Object> codeScopeAware = (CodeScopeAware<Object>) field.get(instance);
				if (codeScopeAware == null) {
					codeScopeAware = CodeScopeAware.empty();
					field.set(instance, codeScopeAware);
				}
				codeScopeAware.setValue(codeScopeName, value);
			} else {
				field.set(instance, value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Can't write option field " + field, e);
		}
	}

	/** Provides the object whose field holds the option's value. */
	public interface IObjectInstanceRetriever {

		/** Returns the object holding the field. */
		Object getObjectInstance();
	}
}
