package com.melnevo.core.index;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Serializes commit descriptors into store keys.
 */
public interface ICommitDescriptorSerializer extends ISerializer<CommitDescriptor, byte[]> {

	/** Serializes the commit into a key. */
	@Override
	byte[] serialize(CommitDescriptor commit);

	/**
	 * Deserializes the commit from a key.
	 *
	 * @throws IllegalArgumentException
	 *             if the bytes are no commit key.
	 */
	@Override
	CommitDescriptor deserialize(byte[] key);

	/** Serializes all given commits. */
	default List<byte[]> serializeAll(Collection<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> result = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			result.add(serialize(commit));
		}
		return result;
	}

	/** Returns the serializer of the key prefix shared by all commits of a branch. */
	ISerializer<String, byte[]> branchOnlyPrefixSerializer();

	/**
	 * Keys made of the branch name (UTF-8, without zero bytes), a zero byte and the timestamp, so that the keys of a
	 * branch share the prefix written by {@link #branchOnlyPrefixSerializer()}.
	 */
	enum BranchTimestamp implements ICommitDescriptorSerializer {

		/** The timestamp as 8 bytes, so the keys of a branch sort by time. */
		DEFAULT,

		/**
		 * The same fixed-length layout: the keys of a branch must share one length and sort by time, which the range
		 * scans of {@link CommitDescriptorIndex} rely on.
		 */
		COMPACT;

		/** Separates branch name and timestamp. */
		private static final byte SEPARATOR = 0;

		@Override
		public byte[] serialize(CommitDescriptor commit) {
			byte[] timestamp = ByteBuffer.allocate(Long.BYTES).putLong(commit.getTimestamp()).array();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(branchPrefix(commit.getBranchName()));
			out.writeBytes(timestamp);
			return out.toByteArray();
		}

		@Override
		public CommitDescriptor deserialize(byte[] key) {
			int separator = 0;
			while (separator < key.length && key[separator] != SEPARATOR) {
				separator++;
			}
			int timestampLength = key.length - separator - 1;
			if (timestampLength < 1 || timestampLength > Long.BYTES) {
				throw new IllegalArgumentException("Invalid commit key of length " + key.length);
			}
			long timestamp = 0;
			for (int i = separator + 1; i < key.length; i++) {
				timestamp = (timestamp << Byte.SIZE) | (key[i] & 0xFF);
			}
			return new CommitDescriptor(new String(key, 0, separator, StandardCharsets.UTF_8), timestamp);
		}

		@Override
		public ISerializer<String, byte[]> branchOnlyPrefixSerializer() {
			return ISerializer.of(BranchTimestamp::branchPrefix, prefix -> new String(prefix, 0, prefix.length - 1,
					StandardCharsets.UTF_8));
		}

		private static byte[] branchPrefix(String branchName) {
			byte[] branch = branchName.getBytes(StandardCharsets.UTF_8);
			byte[] prefix = new byte[branch.length + 1];
			System.arraycopy(branch, 0, prefix, 0, branch.length);
			prefix[branch.length] = SEPARATOR;
			return prefix;
		}
	}
}
