package com.melnevo.index.tests;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;

/**
 * An index of {@link TestHistoryEntry test history entries} that test queries can run on, either on the level of tests
 * ({@link TestHistoryIndex}) or on the level of tests per partition ({@link TestHistoryByPartitionDelegateIndex}).
 */
public interface IQueryableTestHistoryIndex extends IKeyedObjectIndex<TestHistoryEntry> {
	// the query operations are inherited
}
