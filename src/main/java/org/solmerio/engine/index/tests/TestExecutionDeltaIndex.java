package org.solmerio.engine.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * An index that contains all test executions with a logically affected state
 * between the previous schedule and current schedule. A logically affected test
 * execution is a test execution for which all commits in between the previous
 * schedule and current schedule are not affecting any file in the relevant test
 * execution dependencies (e.g. test element and code). A test execution that is
 * to be considered has to be part of an actual test execution result for the
 * current schedule. The index is partitioned by test partition. The entries are
 * written for each scheduling.
 */
@Index(name = TestExecutionDeltaIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED })
public class TestExecutionDeltaIndex
		extends CommitAssociationIndexBase<TestExecutionDeltaIndex.TestExecutionDelta>
		implements IProjectIndex {

	/** Unique name of the index. */
	public static final String INDEX_NAME = "test-execution-delta";

	/** Constructor. */
	public TestExecutionDeltaIndex(IStore store) {
		super(store);
	}

	/**
	 * The schema for the test execution delta index. An entry contains the
	 * unique test paths per partition that need to be updated in the test
	 * execution index for the current scheduling commit.
	 */
	public static class TestExecutionDelta
			extends CommitAssociatedObjectBase {

		/** Serialization version. */
		private static final long serialVersionUID = 1;

		/**
		 * Test execution identifiers of tests that are logically affected by
		 * the scheduling commit. An identifier is a combination of partition
		 * and path
		 * 
		 */
		private final List<PartitionAndPath> affectedTests = new ArrayList<>();

		/** Constructor. */
		public TestExecutionDelta(CommitDescriptor commit) {
			// The commit given here is the key under which the index stores this entry, one entry
			// per scheduling commit.
			super(commit);
		}

		/** Adds a path to the affected tests list. */
		public void addAffectedTestExecution(PartitionAndPath affectedTest) {
			// Duplicates are kept, since the list is not a set; adding the same partition and path
			// twice stores it twice.
			affectedTests.add(affectedTest);
		}

		/** Adds multiple paths to the affected tests list. */
		public void addAffectedTestExecutions(
				Collection<PartitionAndPath> affectedTests) {
			// The caller's entries are copied into this list, so later changes to the passed
			// collection do not alter this delta.
			this.affectedTests.addAll(affectedTests);
		}

		/** Returns all affected tests that were calculated for this commit. */
		public UnmodifiableList<PartitionAndPath> getAffectedTests() {
			// Callers get a read-only view rather than a copy, so later additions through the add
			// methods show up in a view taken earlier.
			return CollectionUtils.asUnmodifiable(affectedTests);
		}

	}
}
