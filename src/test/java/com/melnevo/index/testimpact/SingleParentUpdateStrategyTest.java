/*
 * Checks that test coverage of a commit with one parent follows methods whose IDs change through a
 * chain of moves. Parent method IDs and coverage are stored, and the commit's index is seeded with
 * the same coverage. A mapper then registers the moves and translates the old IDs. The update
 * strategy rewrites the commit's index so that each test sits under the translated ID of the
 * method it covered.
 */
package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

/** Moving the coverage mappings of a commit with one parent to the new method IDs. */
class SingleParentUpdateStrategyTest {

	private static final UniformPath FIRST_FILE = UniformPath.parse("src/First.java");

	private static final UniformPath SECOND_FILE = UniformPath.parse("src/Second.java");

	private static final UniformPath THIRD_FILE = UniformPath.parse("src/Third.java");

	/**
	 * All three files share this region, so two method locations differ only by their file, and
	 * each move keeps offsets 10 to 50.
	 */
	private static final OffsetBasedRegion REGION = new OffsetBasedRegion(10, 50);

	/**
	 * A method that moves to the place of another method, which itself moves to a third file, gets the ID of the
	 * other method; the tests of both moved methods are kept under their new IDs.
	 */
	@Test
	void methodMovedToTheIdOfAnotherMovedMethodKeepsItsTests() throws Exception {
		MethodIdMap parentMethodIds = new MethodIdMap(Map.of());
		MethodId first = parentMethodIds.getOrInsertMethodLocation(new MethodLocation(FIRST_FILE, REGION));
		MethodId second = parentMethodIds.getOrInsertMethodLocation(new MethodLocation(SECOND_FILE, REGION));
		MethodIdIndex parentMethodIdIndex = new MethodIdIndex(new InMemoryStore());
		// The mapper reads the parent IDs through this index, so the IDs are stored before the
		// mapper translates anything.
		parentMethodIdIndex.storeUpdatedMappings(parentMethodIds);

		PartitionAndPath firstTest = new PartitionAndPath("unit", "FirstTest");
		PartitionAndPath secondTest = new PartitionAndPath("unit", "SecondTest");
		SetMap<PartitionAndPath, MethodId> coverage = new SetMap<>();
		coverage.add(firstTest, first);
		coverage.add(secondTest, second);
		CoverageUnitToMethodsMapIndex parentIndex = new CoverageUnitToMethodsMapIndex(new InMemoryStore());
		parentIndex.addPartition("unit");
		parentIndex.appendCoverageInfos(1, coverage);
		// the index of the commit starts with the state of its parent
		CoverageUnitToMethodsMapIndex index = new CoverageUnitToMethodsMapIndex(new InMemoryStore());
		index.addPartition("unit");
		index.appendCoverageInfos(1, coverage);

		MethodIdMapper mapper = new MethodIdMapper(new MethodIdIndex(new InMemoryStore()),
				List.of(parentMethodIdIndex), new MethodInfoIndex(new InMemoryStore()));
		mapper.preload(0, List.of(FIRST_FILE, SECOND_FILE, THIRD_FILE));
		mapper.registerChange(0, new MethodLocation(FIRST_FILE, REGION), new MethodLocation(SECOND_FILE, REGION));
		// The second move empties the location the first move targets: after both, `first` sits
		// where `second` was and `second` sits in the third file.
		mapper.registerChange(0, new MethodLocation(SECOND_FILE, REGION), new MethodLocation(THIRD_FILE, REGION));
		MethodId movedFirst = mapper.translateToNewMethodId(0, first).orElseThrow();
		MethodId movedSecond = mapper.translateToNewMethodId(0, second).orElseThrow();
		// The first method takes over the ID of the location it moved to. The checks below show
		// that its test and the second method's test still stay apart.
		assertEquals(second, movedFirst);

		new SingleParentUpdateStrategy(IndexDelta.empty(), parentIndex, mapper, Set.of())
				.calculateUpdateAndStore(index);

		// `second` now carries only firstTest: secondTest went with its method to the new ID
		// rather than being merged in.
		assertEquals(List.of(firstTest), index.getTestsCoveringMethod(movedFirst).stream().toList());
		assertEquals(List.of(secondTest), index.getTestsCoveringMethod(movedSecond).stream().toList());
		// The old ID of the first method is left with no covering tests.
		assertEquals(List.of(), index.getTestsCoveringMethod(first).stream().toList());
	}
}
