package com.melnevo.index.code_clones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.digest.MD5Digest;

import com.melnevo.index.code_clones.detection.CloneChunk;
import com.melnevo.index.code_clones.detection.CloneChunkList;

/**
 * Base class of the indexes storing lists of {@link CloneChunk}s in a compact format. The key of an entry is either
 * the origin (by path) or the hash (by hash) of its chunks, so that part need not be stored with each chunk.
 */
public abstract class CloneChunkIndexBase extends IndexBase {

	protected CloneChunkIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Serializes the chunks.
	 *
	 * @param storeOriginIds
	 *            whether the origins of the chunks are stored (otherwise they are given when decompressing)
	 * @param storeHashes
	 *            whether the hashes of the chunks are stored (otherwise they are given when decompressing)
	 */
	protected static byte[] compressChunks(List<CloneChunk> chunks, boolean storeOriginIds, boolean storeHashes) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeBoolean(storeOriginIds);
			out.writeBoolean(storeHashes);
			out.writeInt(chunks.size());
			List<String> origins = new ArrayList<>();
			Map<String, Integer> originIndexes = new HashMap<>();
			List<MD5Digest> hashes = new ArrayList<>();
			for (CloneChunk chunk : chunks) {
				if (storeOriginIds) {
					Integer index = originIndexes.get(chunk.getOriginId());
					if (index == null) {
						index = origins.size();
						origins.add(chunk.getOriginId());
						originIndexes.put(chunk.getOriginId(), index);
					}
					out.writeInt(index);
				}
				if (storeHashes) {
					hashes.add(chunk.getChunkHash());
				}
				out.writeInt(chunk.getFirstUnitIndex());
				out.writeInt(chunk.getRawStartLine());
				out.writeInt(chunk.getRawEndLine());
				out.writeInt(chunk.getRawStartOffset());
				out.writeInt(chunk.getRawEndOffset());
				out.writeInt(chunk.getElementUnits());
			}
			out.writeInt(origins.size());
			for (String origin : origins) {
				out.writeUTF(origin);
			}
			if (storeHashes) {
				ObjectOutputStream objects = new ObjectOutputStream(out);
				objects.writeObject(new ArrayList<>(hashes));
				objects.flush();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not serialize clone chunks", e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Deserializes chunks written by {@link #compressChunks}. The origin and hash must be given if they were not
	 * stored.
	 */
	@SuppressWarnings("unchecked")
	protected static CloneChunkList decompressChunks(byte[] value, @Nullable String originId,
			@Nullable MD5Digest hash) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			boolean storedOriginIds = in.readBoolean();
			boolean storedHashes = in.readBoolean();
			int count = in.readInt();
			int[] originIndexes = new int[count];
			int[][] positions = new int[count][];
			for (int i = 0; i < count; i++) {
				if (storedOriginIds) {
					originIndexes[i] = in.readInt();
				}
				positions[i] = new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
						in.readInt() };
			}
			int originCount = in.readInt();
			List<String> origins = new ArrayList<>(originCount);
			for (int i = 0; i < originCount; i++) {
				origins.add(in.readUTF());
			}
			List<MD5Digest> hashes = null;
			if (storedHashes) {
				hashes = (List<MD5Digest>) new ObjectInputStream(in).readObject();
			}
			CloneChunkList chunks = new CloneChunkList();
			for (int i = 0; i < count; i++) {
				String origin = storedOriginIds ? origins.get(originIndexes[i]) : originId;
				MD5Digest chunkHash = storedHashes ? hashes.get(i) : hash;
				if (origin == null || chunkHash == null) {
					throw new StorageException("Clone chunks without origin or hash.");
				}
				int[] position = positions[i];
				chunks.add(new CloneChunk(origin, chunkHash, position[0], position[1], position[2], position[3],
						position[4], position[5]));
			}
			return chunks;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Could not deserialize clone chunks: " + e.getMessage(), e);
		}
	}
}
