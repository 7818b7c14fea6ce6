package org.solmerio.engine.persistence.index;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Serializes uniform paths compactly: one byte for the path type, then either the abbreviation of the whole path or
 * the abbreviations of its segments (4 bytes each).
 */
public final class UniformPathSerializer implements ISerializer<UniformPath, byte[]> {

	/** Abbreviates whole paths, or {@code null}. */
	private final IStorageAbbreviator pathAbbreviator;

	/** Abbreviates segments, or {@code null}. */
	private final StorageStringAbbreviator segmentAbbreviator;

	private UniformPathSerializer(IStorageAbbreviator pathAbbreviator, StorageStringAbbreviator segmentAbbreviator) {
		this.pathAbbreviator = pathAbbreviator;
		this.segmentAbbreviator = segmentAbbreviator;
	}

	/** Returns the serializer abbreviating whole paths. */
	public static UniformPathSerializer fullAbbreviatingSerializer(IStorageAbbreviator abbreviator) {
		return new UniformPathSerializer(abbreviator, null);
	}

	/** Returns the serializer abbreviating each segment. */
	public static UniformPathSerializer segmentAbbreviatingSerializer(StorageStringAbbreviator abbreviator) {
		return new UniformPathSerializer(null, abbreviator);
	}

	@Override
	public byte[] serialize(UniformPath path) throws StorageException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(path.getType().ordinal());
		if (pathAbbreviator != null) {
			out.writeBytes(pathAbbreviator.abbreviate(path.getPathSegmentsString()).toByteArray());
		} else {
			for (String segment : path.getPathSegments()) {
				out.writeBytes(ByteBuffer.allocate(StorageAbbreviation.SERIALIZED_LENGTH)
						.putInt(segmentAbbreviator.abbreviate(segment)).array());
			}
		}
		return out.toByteArray();
	}

	/** Serializes all paths. */
	public List<byte[]> serializeAll(List<UniformPath> paths) throws StorageException {
		List<byte[]> result = new ArrayList<>(paths.size());
		for (UniformPath path : paths) {
			result.add(serialize(path));
		}
		return result;
	}

	@Override
	public UniformPath deserialize(byte[] serialized) throws StorageException {
		UniformPath.EType type = deserializeTypeAt(serialized, 0);
		if (pathAbbreviator != null) {
			return UniformPath.parse(type, pathAbbreviator.unabbreviate(StorageAbbreviation.readFrom(serialized, 1)));
		}
		String[] segments = new String[(serialized.length - 1) / StorageAbbreviation.SERIALIZED_LENGTH];
		ByteBuffer buffer = ByteBuffer.wrap(serialized, 1, serialized.length - 1);
		for (int i = 0; i < segments.length; i++) {
			segments[i] = segmentAbbreviator.unabbreviate(buffer.getInt());
		}
		return UniformPath.ofSegments(type, segments);
	}

	/** Returns the type of the path serialized at the offset. */
	public UniformPath.EType deserializeTypeAt(byte[] bytes, int offset) {
		return UniformPath.EType.values()[bytes[offset]];
	}
}
