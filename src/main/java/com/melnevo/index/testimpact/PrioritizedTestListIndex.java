/*
 * Keeps prioritized test lists as serialized lists of SelectedTest, one per list id. Reading an
 * absent list yields an empty list. Appending keeps the stored order and skips tests already
 * present. Each new test gets the next rank and the running total duration, and then the whole
 * list is written back. Each append returns counts, the total duration and a hash over path,
 * partition and rank of every test in the resulting list.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jpountz.xxhash.StreamingXXHash64;

import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Stores the prioritized test lists in a {@link ValueIndex} in the
 * {@link IStore} itself.
 */
@Index(name = "prioritized-test-lists", options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class PrioritizedTestListIndex implements IProjectIndex {

	// Holds one list per list id; COMPRESSED and NO_ROLLBACK are set on the index annotation.
	private final ValueIndex<ArrayList<SelectedTest>> delegate;

	/**
	 * Contains size, duration and set difference metrics of a test list update.
	 */
	public record TestListDeltaSummary(int totalTests, int addedTests, int removedTests, long totalDurationMs, String testListHash) {
	}

	public PrioritizedTestListIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Gets the value by key. */
	public List<SelectedTest> getTestList(String listId) throws StorageException {
		// The value is absent when nothing was stored under this id or it was cleared.
		@Nullable List<SelectedTest> testList = delegate.getValue(listId);
		if (testList == null) {
			return new ArrayList<>();
		}
		return testList;
	}

	/** Clears the ranking result for the given list ID. */
	public void clearRankingResult(String listId) throws StorageException {
		delegate.removeValue(listId);
	}

	/**
	 * Appends newly prioritized tests to the existing list.
	 */
	public TestListDeltaSummary appendToList(String prioritizedTestListId, Collection<SelectedTest> toAppend)
			throws StorageException {
		int suiteTestCount = 0;
		long suiteDurationMs = 0;
		int addedTests = 0;
		StreamingXXHash64 testListHash = XXHashUtils.streamingHash64();
		// A LinkedHashSet keeps the caller's order and drops duplicates, which SelectedTest
		// equality defines by path and partition only.
		Set<SelectedTest> remaining = new LinkedHashSet<>(toAppend);
		// Copied so that the stored list is replaced only by the setValue call below.
		ArrayList<SelectedTest> containedTests = new ArrayList<>(getTestList(prioritizedTestListId));

		int maxTestRankingNumber = 0;
		for (SelectedTest test : containedTests) {
			// A test already in the list is neither appended again nor re-ranked, whatever its
			// other fields.
			remaining.remove(test);
			maxTestRankingNumber = Math.max(maxTestRankingNumber, test.rank());
			suiteTestCount += 1;
			suiteDurationMs += test.durationInMs();
			updateHashWithTestAtPosition(testListHash, test);
		}

		// New tests are ranked after the highest existing rank. For example, stored ranks 1 and 2
		// with durations 100 and 200 ms, plus a new 50 ms test, give rank 3 and a suite duration
		// of 350 ms. On an empty list, ranks start at 1.
		for (SelectedTest test : remaining) {
			++addedTests;
			suiteTestCount += 1;
			suiteDurationMs += test.durationInMs();
			maxTestRankingNumber++;

			// The caller's rank and suite duration are replaced, and the other fields are copied.
			SelectedTest storedTest = new SelectedTest(
					test.uniformPath(), test.partition(), test.durationInMs(),
					maxTestRankingNumber, suiteDurationMs, test.additionallyCoveredMethods(),
					test.additionallyCoveredRiskMethods(), test.hasTestwiseCoverage());
			containedTests.add(storedTest);
			updateHashWithTestAtPosition(testListHash, storedTest);
		}

		delegate.setValue(prioritizedTestListId, containedTests);

		// Removed tests are reported as 0, since appending never removes any.
		return new TestListDeltaSummary(suiteTestCount, addedTests, 0, suiteDurationMs,
				XXHashUtils.asReadableString(testListHash));
	}

	// Hashing follows list order, so two lists with the same paths, partitions and ranks in the
	// same order get the same hash; a null partition hashes as empty.
	private static void updateHashWithTestAtPosition(StreamingXXHash64 testListHash, SelectedTest test) {
		XXHashUtils.updateHash(testListHash, test.uniformPath().toString());
		XXHashUtils.updateHash(testListHash, StringUtils.emptyIfNull(test.partition()));
		XXHashUtils.updateHash(testListHash, Integer.toString(test.rank()));
	}

	// Streams a snapshot read at call time, so later appends do not show up in it.
	public IStreamWithException<SelectedTest, StorageException> getTestListStream(String listId) throws StorageException {
		return IStreamWithException.of(
				IStreamSource.ofIterable(getTestList(listId), StorageException.class));
	}
}
