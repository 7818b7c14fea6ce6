/*
 * Keeps one ImpactReason per test under a key built from its partition and path, written in a
 * compact binary form by serialize and read back by deserialize. Reads go either by exact keys or
 * by key prefix over every partition that getPartitions reports. addImpactReasons loads the stored
 * reasons of the given tests, merges each one with its new reason and writes the results through
 * setImpactReasons, which also registers their partitions.
 */
package com.melnevo.index.testimpact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores for the tests of each coverage partition (key {@code partition##test path}) why they are impacted: the
 * changed methods they cover and the result of their last execution (see {@link ImpactReason}).
 */
@Index(name = ImpactedTestsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ImpactReason.class)
public class ImpactedTestsIndex extends PartitionIndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "impacted-tests";

	/** Constructor. */
	public ImpactedTestsIndex(IStore store) {
		super(store);
	}

	/** Returns the impacted tests of all partitions with their reasons. */
	public Map<PartitionAndPath, ImpactReason> getAllImpactedTests() throws StorageException {
		// Covers only the partitions that getPartitions reports, which setImpactReasons keeps up
		// to date.
		return getAllImpactedTestsOnPartitions(getPartitions());
	}

	/** Returns the impacted tests of the partitions with their reasons. */
	public Map<PartitionAndPath, ImpactReason> getAllImpactedTestsOnPartitions(List<String> partitions)
			throws StorageException {
		Map<PartitionAndPath, ImpactReason> result = new HashMap<>();
		for (String partition : partitions) {
			// One prefix scan per partition; splitKey turns each raw key back into the partition
			// and path that makeKey joined.
			PairList<byte[], byte[]> entries = store.getEntriesStartingWith(makePartitionKeyPrefix(partition));
			for (int i = 0; i < entries.size(); i++) {
				result.put(splitKey(StringUtils.bytesToString(entries.getFirst(i))),
						deserialize(entries.getSecond(i)));
			}
		}
		return result;
	}

	/** Returns the reasons of the tests in their order ({@code null} for tests that are not impacted). */
	public List<@Nullable ImpactReason> getImpactReasons(List<PartitionAndPath> tests) throws StorageException {
		List<@Nullable ImpactReason> result = new ArrayList<>();
		// Values come back in key order, with null for tests that have no stored reason, so result
		// index i belongs to tests index i.
		for (byte[] value : store.getWithStrings(getRawKeys(tests))) {
			result.add(value == null ? null : deserialize(value));
		}
		return result;
	}

	/** Adds the reasons to the tests, merged with the reasons they already have. */
	public void addImpactReasons(Map<PartitionAndPath, ImpactReason> reasons) throws StorageException {
		List<PartitionAndPath> tests = new ArrayList<>(reasons.keySet());
		List<@Nullable ImpactReason> existing = getImpactReasons(tests);
		Map<PartitionAndPath, ImpactReason> merged = new HashMap<>();
		// existing is aligned with tests by index, which is why the keys are first copied into a
		// list.
		for (int i = 0; i < tests.size(); i++) {
			ImpactReason old = existing.get(i);
			ImpactReason reason = reasons.get(tests.get(i));
			merged.put(tests.get(i), old == null ? reason : ImpactReason.merge(old, reason));
		}
		setImpactReasons(merged);
	}

	/** Replaces the reasons of the tests. */
	public void setImpactReasons(Map<PartitionAndPath, ImpactReason> reasons) throws StorageException {
		PairList<String, byte[]> toStore = new PairList<>();
		reasons.forEach((test, reason) -> toStore.add(makeKey(test.getPartition(), test.getUniformPath()),
				serialize(reason)));
		store.putWithStrings(toStore);
		// Registering the partitions makes the new tests visible to getAllImpactedTests.
		addPartitions(new HashSet<>(reasons.keySet().stream().map(PartitionAndPath::getPartition).toList()));
	}

	/** Removes the tests, e.g. after they were executed. */
	public void removeImpactedTests(Collection<PartitionAndPath> tests) throws StorageException {
		removeValues(tests);
	}

	// The layout is the timestamp as a long, the result ordinal as an int and the method count as
	// an int, then per method its path in modified UTF-8, its id as an int and its long value;
	// e.g. one method under a/B.java with both nulls gives 8 + 4 + 4 + (2 + 8) + 4 + 8 = 38 bytes.
	private static byte[] serialize(ImpactReason reason) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			Long timestamp = reason.getTimestampOfLastChange();
			// Long.MIN_VALUE stands for a missing timestamp, so a reason whose timestamp really is
			// Long.MIN_VALUE reads back as null.
			out.writeLong(timestamp == null ? Long.MIN_VALUE : timestamp);
			ETestExecutionResult result = reason.getLastTestExecutionResult();
			// Stored values depend on the declaration order of ETestExecutionResult; -1 encodes
			// null.
			out.writeInt(result == null ? -1 : result.ordinal());
			out.writeInt(reason.getChangedMethods().size());
			for (Map.Entry<MethodId, Long> method : reason.getChangedMethods().entrySet()) {
				out.writeUTF(method.getKey().getUniformPath().toString());
				out.writeInt(method.getKey().getId());
				out.writeLong(method.getValue());
			}
		} catch (IOException e) {
			throw new IllegalStateException("Writing to memory cannot fail", e);
		}
		return bytes.toByteArray();
	}

	private static ImpactReason deserialize(byte[] value) throws StorageException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
			long timestamp = in.readLong();
			int result = in.readInt();
			int methodCount = in.readInt();
			HashMap<MethodId, Long> changedMethods = new HashMap<>();
			for (int i = 0; i < methodCount; i++) {
				UniformPath path = UniformPath.parse(in.readUTF());
				// Java evaluates the arguments left to right, so the path and the id are read and
				// turned into a MethodId before the long value is read, matching the write order.
				changedMethods.put(MethodIdPool.getOrCreate(path, in.readInt()), in.readLong());
			}
			return new ImpactReason(timestamp == Long.MIN_VALUE ? null : timestamp, changedMethods,
					result < 0 ? null : ETestExecutionResult.values()[result]);
		} catch (IOException e) {
			// A truncated or malformed value, e.g. fewer bytes than the method count promises,
			// surfaces as a StorageException rather than an unchecked exception.
			throw new StorageException("Invalid impact reason", e);
		}
	}
}
