package org.solmerio.lib.commons.serialization.utils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedBooleanField;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Changes the fields of a serialized class together with the values of all its instances (including instances of
 * subclasses). All operations do nothing if the pool does not contain the class; fields are only added if the class
 * does not have them yet.
 */
public class SerializedClassFieldMigrator {

	/** The pool to migrate. */
	private final SerializedEntityPool pool;

	/** Constructor. */
	public SerializedClassFieldMigrator(SerializedEntityPool pool) {
		this.pool = pool;
	}

	/** Adds a boolean field with the value for all instances. */
	public void addBooleanField(String className, String fieldName, boolean value) {
		addField(className, new SerializedBooleanField(fieldName), value);
	}

	/** Adds an int field with the value for all instances. */
	public void addIntField(String className, String fieldName, int value) {
		addField(className, SerializedFieldBase.createPrimitiveField('I', fieldName), value);
	}

	/** Adds a long field with the value for all instances. */
	public void addLongField(String className, String fieldName, long value) {
		addField(className, new SerializedLongField(fieldName), value);
	}

	/** Adds a String field referring to one string (or null) for all instances. */
	public void addStringField(String className, String fieldName, @Nullable String value) {
		if (pool.findClass(className) == null) {
			return;
		}
		int handle = value == null ? 0 : new SerializedStringObject(value, pool).getHandle();
		addField(className, SerializedObjectField.createStringField(fieldName), handle);
	}

	/** Adds a List field referring to the entity with the handle (0 for null) for all instances. */
	public void addListField(String className, String fieldName, int listHandle) {
		addField(className, new SerializedObjectField(fieldName, SerializedObjectField.LIST_TYPE), listHandle);
	}

	/** Adds a field of the enum type referring to the constant for all instances. */
	public void addEnumField(String className, String fieldName, String enumClassName, String literalName) {
		if (pool.findClass(className) == null) {
			return;
		}
		SerializedClass enumClass = SerializedClass.createSimpleEnum(pool, enumClassName);
		int handle = new SerializedEnumLiteral(pool, enumClass.getHandle(), literalName).getHandle();
		addField(className, new SerializedObjectField(fieldName,
				SerializedObjectField.createJvmNotationFromPlainClassName(enumClassName)), handle);
	}

	private void addField(String className, SerializedFieldBase field, Object value) {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null || serializedClass.containsField(field.getName())) {
			return;
		}
		int index = serializedClass.addField(field);
		for (SerializedClassValues values : valuesOfInstances(serializedClass)) {
			values.addValue(index, value);
		}
	}

	/** Removes the field and its values. */
	public void removeField(String className, String fieldName) {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null) {
			return;
		}
		List<SerializedClassValues> instanceValues = valuesOfInstances(serializedClass);
		int index = serializedClass.removeField(fieldName);
		if (index >= 0) {
			instanceValues.forEach(values -> values.removeValue(index));
		}
	}

	/** Renames the field. */
	public void renameField(String className, String oldFieldName, String newFieldName) {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass != null) {
			serializedClass.renameField(oldFieldName, newFieldName);
		}
	}

	/**
	 * Replaces the value of a String field in all instances by the result of the function (which gets and may return
	 * null).
	 */
	public void updateStringFieldValue(String className, String fieldName,
			Function<@Nullable String, @Nullable String> update) throws IOException {
		SerializedClass serializedClass = pool.findClass(className);
		if (serializedClass == null || !serializedClass.containsField(fieldName)) {
			return;
		}
		for (SerializedObject instance : SerializedEntityUtils.findInstancesOf(serializedClass, pool)) {
			Object handle = instance.getFieldValue(fieldName);
			String oldValue = null;
			if (handle instanceof Integer stringHandle && stringHandle != 0) {
				oldValue = pool.getEntity(stringHandle, SerializedStringObject.class).getValue();
			}
			String newValue = update.apply(oldValue);
			if (!Objects.equals(oldValue, newValue)) {
				instance.setFieldValue(fieldName,
						newValue == null ? 0 : new SerializedStringObject(newValue, pool).getHandle());
			}
		}
	}

	/** Returns the field sets that instances of the class hold for the class. */
	private List<SerializedClassValues> valuesOfInstances(SerializedClass serializedClass) {
		return SerializedEntityUtils.findInstancesOf(serializedClass, pool).stream()
				.map(instance -> instance.getFieldSet(instance.getPlainClassHierarchy().indexOf(serializedClass)))
				.distinct().toList();
	}
}
