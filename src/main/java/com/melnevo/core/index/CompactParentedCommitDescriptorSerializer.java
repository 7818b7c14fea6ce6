/*
 * Turns a commit and its parents into one byte array and back, using a data stream for each
 * direction. serialize writes the parent count, then the commit, then each parent, each as a name
 * string and an 8-byte timestamp. deserialize reads the same fields in the same order, so the two
 * layouts must change together.
 */
package com.melnevo.core.index;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Serializes a commit with its parents compactly: the number of parents, then the commit and each parent as
 * branch name and timestamp.
 */
public class CompactParentedCommitDescriptorSerializer implements ISerializer<ParentedCommitDescriptor, byte[]> {

	@Override
	public byte[] serialize(ParentedCommitDescriptor commit) throws StorageException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			List<CommitDescriptor> parents = commit.getParentCommits();
			// The count comes first so that deserialize can size its list and knows how many
			// parent records follow the commit.
			out.writeInt(parents.size());
			writeCommit(out, commit);
			for (CommitDescriptor parent : parents) {
				writeCommit(out, parent);
			}
		} catch (IOException e) {
			// writeUTF fails with a UTFDataFormatException when the encoded branch name exceeds
			// 65535 bytes, and such failures end up here.
			throw new StorageException("Could not serialize commit " + commit, e);
		}
		return bytes.toByteArray();
	}

	private static void writeCommit(DataOutputStream out, CommitDescriptor commit) throws IOException {
		// writeUTF writes a two-byte length and then modified UTF-8, so a reader needs no
		// separator.
		out.writeUTF(commit.getBranchName());
		out.writeLong(commit.getTimestamp());
	}

	@Override
	public ParentedCommitDescriptor deserialize(byte[] serialized) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized))) {
			// Input that ends early raises an EOFException, which the catch below turns into a
			// StorageException.
			int parentCount = in.readInt();
			CommitDescriptor commit = readCommit(in);
			// A negative count makes the ArrayList constructor throw an IllegalArgumentException,
			// which this catch does not handle.
			List<CommitDescriptor> parents = new ArrayList<>(parentCount);
			for (int i = 0; i < parentCount; i++) {
				parents.add(readCommit(in));
			}
			return new ParentedCommitDescriptor(commit, parents);
		} catch (IOException e) {
			throw new StorageException("Could not deserialize commit", e);
		}
	}

	private static CommitDescriptor readCommit(DataInputStream in) throws IOException {
		// Java evaluates arguments left to right, so the name is read before the timestamp,
		// matching writeCommit.
		return new CommitDescriptor(in.readUTF(), in.readLong());
	}
}
