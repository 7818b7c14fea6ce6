package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.Pair;

/**
 * A fragment of a Simulink system used for clone detection: a few connected blocks of one system (given by the
 * model path and the id of the block containing the system), with a hash of their structure. Fragments with equal
 * hashes in different systems indicate cloned blocks.
 */
public class SimulinkCloneFragment {

	/** Separates model path and parent id in raw keys. */
	private static final String RAW_KEY_SEPARATOR = "##";

	/** The path of the model. */
	private final String uniformPath;

	/** The id of the block whose system contains the fragment. */
	private final String parentId;

	/** The names of the blocks of the fragment within the system. */
	private final List<String> blockNames;

	/** The hash of the fragment's structure. */
	private final long hash;

	/** Constructor. */
	public SimulinkCloneFragment(String uniformPath, String parentId, List<String> blockNames, long hash) {
		this.uniformPath = uniformPath;
		this.parentId = parentId;
		this.blockNames = new ArrayList<>(blockNames);
		this.hash = hash;
	}

	/** Returns the path of the model. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the id of the block whose system contains the fragment. */
	public String getParentId() {
		return parentId;
	}

	/** Returns the names of the blocks of the fragment. */
	public List<String> getBlockNames() {
		return blockNames;
	}

	/** Returns the hash of the fragment's structure. */
	public long getHash() {
		return hash;
	}

	/** Returns the key of the system containing the fragment. */
	public String getRawKey() {
		return buildRawKey(uniformPath, parentId);
	}

	/** Builds the key of a system from the model path and the id of the block containing it. */
	public static String buildRawKey(String uniformPath, String parentId) {
		return uniformPath + RAW_KEY_SEPARATOR + parentId;
	}

	/** Splits the key of a system into model path and id of the block containing it. */
	public static Pair<String, String> splitRawKey(String rawKey) {
		int index = rawKey.indexOf(RAW_KEY_SEPARATOR);
		return new Pair<>(rawKey.substring(0, index), rawKey.substring(index + RAW_KEY_SEPARATOR.length()));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SimulinkCloneFragment fragment && fragment.hash == hash
				&& fragment.uniformPath.equals(uniformPath) && fragment.parentId.equals(parentId)
				&& fragment.blockNames.equals(blockNames);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, parentId, blockNames, hash);
	}

	@Override
	public String toString() {
		return getRawKey() + blockNames + ":" + hash;
	}
}
