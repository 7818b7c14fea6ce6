package org.solmerio.engine.persistence.store.branched;

import java.util.Arrays;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The plain key layout of a branched store. A commit is named by its branch, a 0 byte and its timestamp (8 bytes, in
 * an encoding that sorts like the numbers). The raw store holds per commit its {@link BranchCommitInfo} (prefix 1),
 * per branch the name of its newest commit (prefix 2) and of the commit it forked from (prefix 4), and per written key
 * and commit the written value or a tombstone (prefix 3, then branch, 0, key and timestamp).
 */
public class PlainCommitLayeringDataLayout {

	/** Key prefixes. */
	private static final byte COMMIT = 1, HEAD = 2, ENTRY = 3, FORK = 4;

	/** Value marking the removal of a key. */
	private static final byte[] TOMBSTONE = { 0, 0x7F, 'T', 'O', 'M', 'B', 'S', 'T', 'O', 'N', 'E', 0x7F, 0 };

	/** Number of bytes of an encoded timestamp. */
	static final int TIMESTAMP_LENGTH = 8;

	/** Encodes the timestamp so that the bytes sort like the numbers. */
	static byte[] encodeTimestamp(long timestamp) {
		return ByteArrayUtils.longToByteArray(timestamp ^ Long.MIN_VALUE);
	}

	/** Decodes the timestamp at the end of the bytes. */
	static long decodeTimestamp(byte[] bytes) {
		return ByteArrayUtils.getLongFromByteArray(bytes, bytes.length - TIMESTAMP_LENGTH) ^ Long.MIN_VALUE;
	}

	/** Returns the branch name with the terminating 0 byte. */
	static byte[] branchBytes(String branch) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branch), new byte[] { 0 });
	}

	/** Returns the name of the commit. */
	public static byte[] createCommitName(String branch, long timestamp) {
		return ByteArrayUtils.concat(branchBytes(branch), encodeTimestamp(timestamp));
	}

	/** Returns the branch and timestamp of a commit name. */
	public static Pair<String, Long> parseCommitName(byte[] commitName) {
		String branch = StringUtils
				.bytesToString(Arrays.copyOf(commitName, commitName.length - TIMESTAMP_LENGTH - 1));
		return new Pair<>(branch, decodeTimestamp(commitName));
	}

	/** Returns the key of the commit info. */
	public static byte[] commitKey(byte[] commitName) {
		return ByteArrayUtils.concat(new byte[] { COMMIT }, commitName);
	}

	/** Returns the prefix of the commit info keys, optionally restricted to one branch. */
	static byte[] commitPrefix(String... branch) {
		if (branch.length == 0) {
			return new byte[] { COMMIT };
		}
		return ByteArrayUtils.concat(new byte[] { COMMIT }, branchBytes(branch[0]));
	}

	/** Returns the key of the newest commit of the branch. */
	static byte[] headKey(String branch) {
		return ByteArrayUtils.concat(new byte[] { HEAD }, StringUtils.stringToBytes(branch));
	}

	/** Returns the prefix of all head keys. */
	static byte[] headPrefix() {
		return new byte[] { HEAD };
	}

	/** Returns the key of the commit the branch forked from. */
	static byte[] forkKey(String branch) {
		return ByteArrayUtils.concat(new byte[] { FORK }, StringUtils.stringToBytes(branch));
	}

	/** Returns the prefix of the entries of the branch. */
	static byte[] entryPrefix(String branch) {
		return ByteArrayUtils.concat(new byte[] { ENTRY }, branchBytes(branch));
	}

	/** Returns the key of the value written for the key in the commit. */
	public static byte[] entryKey(byte[] commitName, byte[] key) {
		Pair<String, Long> branchAndTimestamp = parseCommitName(commitName);
		return entryKey(branchAndTimestamp.getFirst(), key, branchAndTimestamp.getSecond());
	}

	/** Returns the key of the value written for the key on the branch at the timestamp. */
	static byte[] entryKey(String branch, byte[] key, long timestamp) {
		return ByteArrayUtils.concat(entryPrefix(branch), key, encodeTimestamp(timestamp));
	}

	/** Returns the tombstone value. */
	static byte[] tombstone() {
		return TOMBSTONE.clone();
	}

	/** Whether the written value marks the removal of the key. */
	public static boolean isTombStone(byte[] value) {
		return Arrays.equals(TOMBSTONE, value);
	}
}
