package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedFieldBase;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Parses a Java serialization stream (as written by {@link java.io.ObjectOutputStream}) into a
 * {@link SerializedEntityPool}. Classes with a custom {@code writeObject} method are expected to write their
 * default fields first (as the serialization specification demands). Streams with resets, exceptions or proxy
 * classes are not supported.
 */
public final class SerializedEntityParser implements ObjectStreamConstants {

	/** The data input. */
	private final DataInputStream in;

	/** The pool the entities are added to. */
	private final SerializedEntityPool pool;

	/** Difference between the handles in the pool and those in the stream. */
	private final int handleOffset;

	private SerializedEntityParser(byte[] bytes, SerializedEntityPool pool) {
		this.in = new DataInputStream(new ByteArrayInputStream(bytes));
		this.pool = pool;
		this.handleOffset = pool.getNextHandle() - baseWireHandle;
	}

	/** Parses the stream into a new pool whose root entities are the top-level objects of the stream. */
	public static SerializedEntityPool parse(byte[] bytes) throws IOException {
		SerializedEntityPool pool = new SerializedEntityPool();
		for (int handle : new SerializedEntityParser(bytes, pool).readStream()) {
			pool.registerRootHandle(handle);
		}
		return pool;
	}

	/**
	 * Parses the stream into an existing pool (without marking root entities) and returns its top-level objects
	 * (null for top-level nulls).
	 */
	public static List<SerializedEntityBase> parseInto(byte[] bytes, SerializedEntityPool pool) throws IOException {
		List<SerializedEntityBase> result = new ArrayList<>();
		for (int handle : new SerializedEntityParser(bytes, pool).readStream()) {
			result.add(pool.getEntity(handle));
		}
		return result;
	}

	/** Reads header and top-level objects and returns the handles of the objects. */
	private List<Integer> readStream() throws IOException {
		if (in.readShort() != STREAM_MAGIC || in.readShort() != STREAM_VERSION) {
			throw new IOException("No Java serialization stream of version " + STREAM_VERSION);
		}
		List<Integer> roots = new ArrayList<>();
		while (in.available() > 0) {
			roots.add(readObject());
		}
		return roots;
	}

	/** Reads an object (or null or a reference) and returns its handle (0 for null). */
	private int readObject() throws IOException {
		return readObject(in.readByte());
	}

	/** Reads an object whose type code has already been read and returns its handle (0 for null). */
	private int readObject(byte typeCode) throws IOException {
		return switch (typeCode) {
			case TC_NULL -> 0;
			case TC_REFERENCE -> readReference();
			case TC_CLASSDESC -> readClassDescriptor();
			case TC_OBJECT -> readNewObject();
			case TC_STRING -> new SerializedStringObject(readUtf(in.readUnsignedShort()), pool).getHandle();
			case TC_LONGSTRING -> new SerializedStringObject(readUtf(in.readLong()), pool).getHandle();
			case TC_ARRAY -> readArray();
			case TC_ENUM -> readEnum();
			case TC_CLASS -> new SerializedClassReference(pool, readObject()).getHandle();
			default -> throw new IOException("Unsupported type code 0x" + Integer.toHexString(typeCode & 0xff));
		};
	}

	private int readReference() throws IOException {
		int handle = in.readInt() + handleOffset;
		if (pool.getEntity(handle) == null) {
			throw new IOException("Reference to unknown handle 0x" + Integer.toHexString(handle - handleOffset));
		}
		return handle;
	}

	private int readClassDescriptor() throws IOException {
		String name = in.readUTF();
		long serialVersionUid = in.readLong();
		SerializedClass serializedClass = new SerializedClass(name, serialVersionUid, in.readByte(), pool);
		int fieldCount = in.readShort();
		for (int i = 0; i < fieldCount; i++) {
			char fieldTypeCode = (char) in.readByte();
			String fieldName = in.readUTF();
			SerializedFieldBase field;
			if (fieldTypeCode == 'L' || fieldTypeCode == '[') {
				field = new SerializedObjectField(fieldName,
						pool.getEntity(readObject(), SerializedStringObject.class).getValue());
			} else {
				field = SerializedFieldBase.createPrimitiveField(fieldTypeCode, fieldName);
			}
			serializedClass.getFields().add(field);
		}
		readAnnotation(serializedClass.getClassAnnotation());
		serializedClass.setSuperClassHandle(readObject());
		return serializedClass.getHandle();
	}

	private int readNewObject() throws IOException {
		int classHandle = readObject();
		SerializedClass serializedClass = pool.getEntity(classHandle, SerializedClass.class);
		SerializedObject object = new SerializedObject(classHandle, List.of(), pool);
		if (serializedClass.hasFlags(SC_EXTERNALIZABLE)) {
			if (!serializedClass.hasFlags(SC_BLOCK_DATA)) {
				throw new IOException("Unsupported externalizable data of protocol version 1 in " + serializedClass);
			}
			SerializedClassValues values = new SerializedClassValues(0);
			readAnnotation(values.getPostFieldData());
			object.addFieldSet(values, 0);
			return object.getHandle();
		}
		for (SerializedClass hierarchyClass : object.getPlainClassHierarchy()) {
			SerializedClassValues values = new SerializedClassValues(0);
			List<SerializedFieldBase> fields = hierarchyClass.getFields();
			for (int i = 0; i < fields.size(); i++) {
				values.setValue(i, readValue(fields.get(i).getTypeCode()));
			}
			if (hierarchyClass.hasFlags(SC_WRITE_METHOD)) {
				readAnnotation(values.getPostFieldData());
			}
			object.addFieldSet(values, object.getFieldSetCount());
		}
		return object.getHandle();
	}

	private int readArray() throws IOException {
		int classHandle = readObject();
		String className = pool.getEntity(classHandle, SerializedClass.class).getName();
		int size = in.readInt();
		SerializedArrayObject array = new SerializedArrayObject(pool, classHandle, List.of());
		for (int i = 0; i < size; i++) {
			array.addValue(readValue(className.charAt(1)));
		}
		return array.getHandle();
	}

	private int readEnum() throws IOException {
		int classHandle = readObject();
		SerializedEnumLiteral literal = new SerializedEnumLiteral(pool, classHandle, "");
		literal.setLiteralName(pool.getEntity(readObject(), SerializedStringObject.class).getValue());
		return literal.getHandle();
	}

	/** Reads a value of the type: a boxed primitive or the handle of an object. */
	private Object readValue(char typeCode) throws IOException {
		return switch (typeCode) {
			case 'B' -> in.readByte();
			case 'C' -> in.readChar();
			case 'D' -> in.readDouble();
			case 'F' -> in.readFloat();
			case 'I' -> in.readInt();
			case 'J' -> in.readLong();
			case 'S' -> in.readShort();
			case 'Z' -> in.readBoolean();
			case 'L', '[' -> readObject();
			default -> throw new IOException("Unknown type code " + typeCode);
		};
	}

	/** Reads objects (as handles) and block data (merged into byte arrays) up to the end block marker. */
	private void readAnnotation(List<Object> target) throws IOException {
		while (true) {
			byte typeCode = in.readByte();
			if (typeCode == TC_ENDBLOCKDATA) {
				return;
			}
			if (typeCode == TC_BLOCKDATA || typeCode == TC_BLOCKDATALONG) {
				byte[] data = new byte[typeCode == TC_BLOCKDATA ? in.readUnsignedByte() : in.readInt()];
				in.readFully(data);
				if (!target.isEmpty() && target.getLast() instanceof byte[] previous) {
					byte[] merged = new byte[previous.length + data.length];
					System.arraycopy(previous, 0, merged, 0, previous.length);
					System.arraycopy(data, 0, merged, previous.length, data.length);
					target.set(target.size() - 1, merged);
				} else {
					target.add(data);
				}
			} else {
				target.add(readObject(typeCode));
			}
		}
	}

	/** Reads a string of the given length in modified UTF-8. */
	private String readUtf(long length) throws IOException {
		if (length > Integer.MAX_VALUE - 8) {
			throw new IOException("String too long: " + length);
		}
		byte[] bytes = new byte[(int) length];
		in.readFully(bytes);
		StringBuilder result = new StringBuilder(bytes.length);
		int i = 0;
		while (i < bytes.length) {
			int c = bytes[i] & 0xff;
			if (c < 0x80) {
				result.append((char) c);
				i += 1;
			} else if ((c & 0xe0) == 0xc0 && i + 1 < bytes.length) {
				result.append((char) ((c & 0x1f) << 6 | bytes[i + 1] & 0x3f));
				i += 2;
			} else if ((c & 0xf0) == 0xe0 && i + 2 < bytes.length) {
				result.append((char) ((c & 0x0f) << 12 | (bytes[i + 1] & 0x3f) << 6 | bytes[i + 2] & 0x3f));
				i += 3;
			} else {
				throw new IOException("Malformed modified UTF-8 data");
			}
		}
		return result.toString();
	}
}
