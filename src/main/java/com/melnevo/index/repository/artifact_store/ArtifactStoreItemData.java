/*
 * Holds one artifact store entry's path, name, creation timestamp and content length as an
 * immutable value, with a serializer to and from bytes. The full path is derived from name and
 * path when first asked for, and the metadata check works on that full path. Equality, hashing and
 * toString use the four stored values only.
 */
package com.melnevo.index.repository.artifact_store;

import com.google.common.base.Suppliers;

import java.util.Objects;
import java.util.function.Supplier;

import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public final class ArtifactStoreItemData {
	/**
	 * Field order here must match the read order below; contentLength is written last even though
	 * the constructor takes it last as well.
	 */
	public static final ISerializer<ArtifactStoreItemData, byte[]> SERIALIZER = ISerializer.of(item -> SerializationUtils.serializeWith(out -> {
				out.writeUTF(item.path);
				out.writeUTF(item.name);
				out.writeLong(item.creationTimestamp);
				out.writeLong(item.contentLength);
			}),
			data -> SerializationUtils.deserializeWith(data, in -> {
				// Reads must match the writes above in order and type; swapping the two longs here
				// would silently exchange timestamp and length without failing.
				String path = in.readUTF();
				String name = in.readUTF();
				long creationTimestamp = in.readLong();
				long contentLength = in.readLong();
				// Arguments follow the constructor's order, timestamp before length.
				return new ArtifactStoreItemData(path, name, creationTimestamp, contentLength);
			}));
	private final String path;
	private final String name;
	private final long contentLength;
	private final long creationTimestamp;
	/**
	 * Derived from path and name, so it is left out of equals and hashCode.
	 */
	private final Supplier<String> fullPath;

	public ArtifactStoreItemData(String path, String name, long creationTimestamp, long contentLength) {
		this.path = path;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		this.contentLength = contentLength;
		// Memoized so the joined path is built once, on first use.
		this.fullPath = Suppliers.memoize(() -> StringUtils.addPrefix(name, "/", path));
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long getContentLength() {
		return contentLength;
	}

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public String getFullPath() {
		// Later calls return the cached string; path and name are final, so it cannot go stale.
		return fullPath.get();
	}

	/** Returns whether this item is session metadata (in the metadata directory), not report data. */
	public boolean isMetadata() {
		return ExternalStorageConstants.isMetadata(getFullPath());
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof pattern rejects null and other types, and the cheap long comparisons run
		// before the string comparisons.
		return o == this || (o instanceof ArtifactStoreItemData that) &&
				(contentLength == that.contentLength) && (creationTimestamp == that.creationTimestamp) &&
				Objects.equals(path, that.path) && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal items hash equally.
		return Objects.hash(path, name, contentLength, creationTimestamp);
	}

	@Override
	public String toString() {
		return "ArtifactStoreItemData{" + "path='" + path + '\'' + ", name='" + name + '\'' + ", contentLength=" + contentLength + ", creationTimestamp=" + creationTimestamp + '}';
	}

}
