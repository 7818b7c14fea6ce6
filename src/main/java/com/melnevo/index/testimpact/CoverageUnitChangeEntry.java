package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The coverage units (tests) whose testwise coverage a commit changed or deleted. */
@IndexValueClass
public class CoverageUnitChangeEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashSet<PartitionAndPath> changedTests;

	private final HashSet<PartitionAndPath> deletedTests;

	/** Constructor. */
	public CoverageUnitChangeEntry(Set<PartitionAndPath> changedTests, Set<PartitionAndPath> deletedTests) {
		this.changedTests = new HashSet<>(changedTests);
		this.deletedTests = new HashSet<>(deletedTests);
	}

	/** Returns the tests whose coverage changed. */
	public Set<PartitionAndPath> getChangedTests() {
		return changedTests;
	}

	/** Returns the tests whose coverage was deleted. */
	public Set<PartitionAndPath> getDeletedTests() {
		return deletedTests;
	}
}
