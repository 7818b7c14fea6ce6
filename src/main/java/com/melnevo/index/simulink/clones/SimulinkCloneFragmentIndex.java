package com.melnevo.index.simulink.clones;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index storing all {@link SimulinkCloneFragment}s found in a project.
 */
@Index(name = "simulink-clone-fragments", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED }, valueClasses = { byte[].class })
public class SimulinkCloneFragmentIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "simulink-clone-fragments";

	/** Constructor. */
	public SimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Inserts the fragments into the index */
	public void insertFragments(List<SimulinkCloneFragment> fragments) throws StorageException {
		// Fragments sharing a raw key are stored together as one value, so each key is written
		// once per call and a later insert for the same key replaces the whole list.
		Map<String, List<SimulinkCloneFragment>> fragmentByRawKey = fragments.stream()
				.collect(Collectors.groupingBy(SimulinkCloneFragment::getRawKey));

		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<SimulinkCloneFragment>> entry : fragmentByRawKey.entrySet()) {
			keysValues.add(entry.getKey(),
					serializeFragments(entry.getValue()));
		}

		store.putWithStrings(keysValues);
	}

	/**
	 * Removes all fragments for the given models
	 */
	public void deleteFragmentsForModels(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			// The "##" separator ends the uniform path, so deleting "a/b" does not also remove
			// keys of a model whose path merely starts with "a/b", such as "a/b2".
			store.removeByPrefix(StringUtils.stringToBytes(uniformPath + "##"));
		}
	}

	/** Extracts all fragments for the given raw keys from the index */
	public List<List<SimulinkCloneFragment>> getFragmentsForRawKeys(List<String> rawKeys) throws StorageException {
		// Values come back in the order of the keys; a key with no stored value yields null, which
		// deserializes to an empty list, so the result always has one entry per raw key.
		List<byte[]> values = store.getWithStrings(rawKeys);
		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (int i = 0; i < rawKeys.size(); i++) {
			Pair<String, String> uniformPathAndParentId = SimulinkCloneFragment
					.splitRawKey(rawKeys.get(i));
			result.add(deserializeFragments(uniformPathAndParentId.getFirst(), uniformPathAndParentId.getSecond(),
					values.get(i)));
		}
		return result;
	}

	/**
	 * Extracts all fragments that belong to the given uniform path. The result is a list containing pairs: the first
	 * entry is the parent ID taken from the stored key and the second entry is the list of fragments stored for it.
	 */
	public PairList<String, List<SimulinkCloneFragment>> getFragmentsForUniformPath(String uniformPath)
			throws StorageException {
		String prefix = uniformPath + "##";
		PairList<String, List<SimulinkCloneFragment>> result = new PairList<>();
		// The scan callback may run on several threads, so adding to the shared result is
		// synchronized; the order of the pairs is not defined.
		store.scan(prefix, (key, value) -> {
			// Everything after "uniformPath##" is the parent ID, e.g. key "m.slx##12" gives "12".
			String parentId = StringUtils.bytesToString(key).substring(prefix.length());
			List<SimulinkCloneFragment> fragments = deserializeFragments(uniformPath, parentId, value);
			synchronized (result) {
				result.add(parentId, fragments);
			}
		});

		return result;
	}

	/** Serializes a list of fragments into a byte array. */
	private static byte[] serializeFragments(List<SimulinkCloneFragment> fragments) {
		// sort them by hash before serializing
		fragments.sort(Comparator.comparing(SimulinkCloneFragment::getHash));

		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(fragments.size());
				for (SimulinkCloneFragment fragment : fragments) {
					dos.writeLong(fragment.getHash());
					List<String> blockNames = fragment.getBlockNames();
					// The block count is written as one byte and read back unsigned, so up to 255
					// block names per fragment round-trip.
					dos.writeByte(blockNames.size());
					for (String blockName : blockNames) {
						writeString(blockName, dos);
					}
				}
			}
		};
		// Every block name has to be added to the pool before serialize runs so that writeString
		// can refer to it.
		fragments.stream().flatMap(fragment -> fragment.getBlockNames().stream()).forEach(serializer::addString);
		return serializer.serialize();
	}

	/** Deserializes a byte array into a list of fragments. */
	private static List<SimulinkCloneFragment> deserializeFragments(String uniformPath, String parentId, byte[] data) {
		// A missing value reads as no fragments instead of failing.
		if (data == null) {
			return new ArrayList<>();
		}
		return new StringPoolDeserializer<List<SimulinkCloneFragment>>() {
			@Override
			protected List<SimulinkCloneFragment> deserializeData(DataInputStream din) throws IOException {
				int size = din.readInt();
				List<SimulinkCloneFragment> result = new ArrayList<>(size);
				for (int i = 0; i < size; i++) {
					long hash = din.readLong();
					int blockCount = din.readUnsignedByte();
					List<String> blockNames = new ArrayList<>();
					for (int j = 0; j < blockCount; j++) {
						blockNames.add(readString(din));
					}
					result.add(new SimulinkCloneFragment(uniformPath, parentId, blockNames, hash));
				}
				return result;
			}
		}.deserialize(data);
	}
}
