package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Specifies the second level of storing data which is managed by a {@link FileSystemSynchronizer}. It is a description of
 * how the actual artifacts appear in which directories such that recreation of this data is possible and provides
 * the possibility to write it.
 *
 * @see #getWriteAccess See for the write access of the synchronized data.
 * @see #getFileSystemPath See for the read access of the synchronized data
 */
public final class PathMapping {

	/** Defines the version of the mapping stored. */
	public enum EPathMappingVersion {
		V1
	}

	/**
	 * The version of the mapping. In case of misalignments, the mapping should get a new version in which old
	 * {@link PathMapper} can no longer read the mapping from file. Instead, the {@link FileSystemSynchronizer} has to
	 * decide how to backtrack from a newer version if still required.
	 */
	@JsonProperty
	private final EPathMappingVersion version;

	/** Holds all artifact paths by their physical location on disk. */
	@JsonProperty
	private final SetMap<String, MelnevoItem> melnevoItemsByFileSystemPath;

	/** Maps all artifact paths to a physical location on disk. */
	@JsonProperty
	private final Map<String, String> fileSystemPathByMelnevoPath;

	@JsonCreator
	public PathMapping(@JsonProperty EPathMappingVersion version,
					   @JsonProperty SetMap<String, MelnevoItem> melnevoItemsByFileSystemPath,
					   @JsonProperty Map<String, String> fileSystemPathByMelnevoPath) {
		this.version = version;
		this.melnevoItemsByFileSystemPath = melnevoItemsByFileSystemPath;
		this.fileSystemPathByMelnevoPath = fileSystemPathByMelnevoPath;
	}

	public PathMapping() {
		this(EPathMappingVersion.V1, new SetMap<>(), new HashMap<>());
	}

	/**
	 * @return The physical location of the {@param melnevoPath} on disk.
	 */
	public Optional<Path> getFileSystemPath(String melnevoPath) {
		return Optional.ofNullable(fileSystemPathByMelnevoPath.get(melnevoPath)).map(Path::of);
	}

	/**
	 * @return Streams all mapped elements as pairs of the physical location on disk and the mapped item.
	 */
	public Stream<Pair<String, MelnevoItem>> streamMappedItems() {
		return melnevoItemsByFileSystemPath.stream();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	Writer getWriteAccess() {
		return new Writer();
	}

	/**
	 * Inner class so that its edits act directly on the enclosing mapping's maps; only code in
	 * this package can obtain one through getWriteAccess.
	 */
	public class Writer {

		private Writer() {
		}

		public void add(MelnevoItem melnevoItem, String fileSystemPath) {
			// Re-adding an item under a new location overwrites this entry but leaves the item in
			// the old location's set, so both maps then disagree.
			fileSystemPathByMelnevoPath.put(melnevoItem.getFullPath(), fileSystemPath);
			melnevoItemsByFileSystemPath.add(fileSystemPath, melnevoItem);
		}

		public void remove(String melnevoPath) {
			var truePath = fileSystemPathByMelnevoPath.remove(melnevoPath);
			if (truePath == null) {
				return;
			}
			// The set is live, so removeIf below changes the mapping itself.
			Set<MelnevoItem> melnevoItems = melnevoItemsByFileSystemPath.getCollection(truePath);
			if (melnevoItems == null) {
				return;
			}
			// Matches by full path rather than equality, because items with the same path but
			// another contentLength are different records.
			melnevoItems.removeIf(melnevoItem -> melnevoItem.getFullPath().equals(melnevoPath));
			// An emptied location is dropped so that streamMappedItems never yields keys with no
			// items.
			if (melnevoItems.isEmpty()) {
				melnevoItemsByFileSystemPath.removeCollection(truePath);
			}
		}
	}
}
