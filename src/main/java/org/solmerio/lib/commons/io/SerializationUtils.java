package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.FunctionWithException;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

/** Utility methods for Java serialization and for compact custom binary encodings. */
public final class SerializationUtils {

	private SerializationUtils() {
		// utility class
	}

	/**
	 * Serializes the object with Java serialization.
	 *
	 * @throws NotSerializableException
	 *             if the object graph contains objects that are not serializable.
	 */
	public static byte[] serializeToByteArray(@Nullable Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/** Deserializes an object written by {@link #serializeToByteArray(Object)}. */
	@SuppressWarnings("unchecked")
	public static <T> T deserializeFromByteArray(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (T) in.readObject();
		}
	}

	/** Creates a deep copy of the object by serializing and deserializing it. */
	public static <T extends @Nullable Serializable> T cloneBySerialization(T object) {
		try {
			return deserializeFromByteArray(serializeToByteArray(object));
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cloning by serialization failed for " + object, e);
		}
	}

	/** Returns the bytes the writer produces on a data output. */
	public static byte[] serializeWith(Consumer<ByteArrayDataOutput> writer) {
		ByteArrayDataOutput out = ByteStreams.newDataOutput();
		writer.accept(out);
		return out.toByteArray();
	}

	/** Returns what the reader reads from a data input over the bytes. */
	public static <T, E extends Exception> T deserializeWith(byte[] bytes,
			FunctionWithException<ByteArrayDataInput, T, E> reader) throws E {
		return reader.apply(ByteStreams.newDataInput(bytes));
	}

	/** For use in {@code writeObject} of classes that must not be Java-serialized: always throws. */
	public static void unsupportedWriteObject(ObjectOutputStream out) throws IOException {
		throw new NotSerializableException("Java serialization is not supported for this class");
	}

	/** For use in {@code readObject} of classes that must not be Java-deserialized: always throws. */
	public static void unsupportedReadObject(ObjectInputStream in) throws IOException {
		throw new NotSerializableException("Java deserialization is not supported for this class");
	}
}
