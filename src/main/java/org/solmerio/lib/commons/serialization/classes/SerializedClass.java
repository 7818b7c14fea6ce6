package org.solmerio.lib.commons.serialization.classes;

import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * The descriptor of a serialized class: its name, serialVersionUID, flags (see {@link ObjectStreamConstants}),
 * fields, class annotation and the handle of the descriptor of its serializable superclass (0 if there is none).
 * Changes to the fields do not change the values stored in objects of the class.
 */
public class SerializedClass extends SerializedEntityBase {

	/** The name of the enum base class. */
	private static final String ENUM_CLASS_NAME = Enum.class.getName();

	/** The name of the class (for arrays in the notation of {@link Class#getName()}). */
	private String name;

	/** The serialVersionUID. */
	private long serialVersionUid;

	/** The flags, see the SC_ constants of {@link ObjectStreamConstants}. */
	private byte flags;

	/** The fields, primitive ones first. */
	private final List<SerializedFieldBase> fields = new ArrayList<>();

	/** The class annotation: handles of objects (Integer) and block data (byte[]). */
	private final List<Object> classAnnotation = new ArrayList<>();

	/** The handle of the superclass descriptor or 0. */
	private int superClassHandle;

	/** Creates a class without fields and superclass and adds it to the pool. */
	public SerializedClass(String name, long serialVersionUid, byte flags, SerializedEntityPool pool) {
		super(pool);
		this.name = name;
		this.serialVersionUid = serialVersionUid;
		this.flags = flags;
	}

	/** Returns the descriptor of the enum with the given name, creating it (without constants) if needed. */
	public static SerializedClass createSimpleEnum(SerializedEntityPool pool, String enumName) {
		SerializedClass enumClass = pool.findClass(enumName);
		if (enumClass != null) {
			return enumClass;
		}
		byte enumFlags = ObjectStreamConstants.SC_SERIALIZABLE | ObjectStreamConstants.SC_ENUM;
		SerializedClass baseClass = pool.findClass(ENUM_CLASS_NAME);
		if (baseClass == null) {
			baseClass = new SerializedClass(ENUM_CLASS_NAME, 0, enumFlags, pool);
		}
		enumClass = new SerializedClass(enumName, 0, enumFlags, pool);
		enumClass.setSuperClassHandle(baseClass.getHandle());
		return enumClass;
	}

	/** Returns the name of the class. */
	public String getName() {
		return name;
	}

	/** Sets the name of the class. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the class name, or for arrays the name of the element class (primitive arrays keep their name). */
	public String getPlainClassName() {
		String elementName = name.substring(name.lastIndexOf('[') + 1);
		if (name.startsWith("[") && elementName.startsWith("L") && elementName.endsWith(";")) {
			return elementName.substring(1, elementName.length() - 1);
		}
		return name;
	}

	/** Returns the serialVersionUID. */
	public long getSerialVersionUid() {
		return serialVersionUid;
	}

	/** Sets the serialVersionUID. */
	public void setSerialVersionUid(long serialVersionUid) {
		this.serialVersionUid = serialVersionUid;
	}

	/** Returns the flags (see the SC_ constants of {@link ObjectStreamConstants}). */
	public byte getFlags() {
		return flags;
	}

	/** Sets the flags. */
	public void setFlags(byte flags) {
		this.flags = flags;
	}

	/** Returns whether all of the given flags are set. */
	public boolean hasFlags(int flagMask) {
		return (flags & flagMask) == flagMask;
	}

	/** Returns the handle of the superclass descriptor or 0 if there is none. */
	public int getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the superclass descriptor (0 for none). */
	public void setSuperClassHandle(int superClassHandle) {
		this.superClassHandle = superClassHandle;
	}

	/** Returns the fields (primitive ones first), whose order is the order of the values in objects. */
	public List<SerializedFieldBase> getFields() {
		return fields;
	}

	/** Returns the mutable class annotation: handles of objects (Integer) and block data (byte[]). */
	public List<Object> getClassAnnotation() {
		return classAnnotation;
	}

	/** Returns the field with the name or null. */
	public @Nullable SerializedFieldBase getField(String fieldName) {
		int index = getFieldIndex(fieldName);
		if (index < 0) {
			return null;
		}
		return fields.get(index);
	}

	/** Returns the index of the field with the name or -1. */
	public int getFieldIndex(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the class has a field with the name. */
	public boolean containsField(String fieldName) {
		return getFieldIndex(fieldName) >= 0;
	}

	/**
	 * Adds the field, after the other fields of its kind (primitive fields precede object fields in serialization
	 * streams), and returns its index.
	 */
	public int addField(SerializedFieldBase field) {
		int index = fields.size();
		if (field.isPrimitive()) {
			index = 0;
			while (index < fields.size() && fields.get(index).isPrimitive()) {
				index++;
			}
		}
		fields.add(index, field);
		return index;
	}

	/** Removes the field with the name and returns its former index, or -1 if there is none. */
	public int removeField(String fieldName) {
		int index = getFieldIndex(fieldName);
		if (index >= 0) {
			fields.remove(index);
		}
		return index;
	}

	/** Renames the field, if it exists. */
	public void renameField(String oldName, String newName) {
		SerializedFieldBase field = getField(oldName);
		if (field != null) {
			field.setName(newName);
		}
	}

	/** Renames the class if it (or its array element class) has the old name and adapts field types. */
	public void renameReferencedClass(String oldName, String newName) {
		if (name.equals(oldName)) {
			name = newName;
		} else if (name.startsWith("[") && getPlainClassName().equals(oldName)) {
			name = name.substring(0, name.lastIndexOf('[') + 1) + "L" + newName + ";";
		}
		for (SerializedFieldBase field : fields) {
			if (field instanceof SerializedObjectField objectField) {
				objectField.renameReferencedClass(oldName, newName);
			}
		}
	}

	@Override
	public String toString() {
		return "class " + name;
	}
}
