/*
 * Exposes test history entries as keyed objects: the constructor registers one value describer per
 * named key, each reading a getter of the entry, and some add a comparator used for ordering
 * entries by that key. Entries are identified by their uniform path, and every entry reports the
 * same registered key list.
 */
package com.melnevo.index.tests;

import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.persistence.index.keyed.ValueDescriber;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.jspecify.annotations.Nullable;

/**
 * Describes test history entries.
 */
public class TestDescriber extends KeyedObjectDescriberBase<TestHistoryEntry> {
	
	public TestDescriber() {
		register("name",
				ValueDescriber.forValue(EKeyedObjectType.STRING, TestHistoryEntry::getName));
		register("codeLocation",
				ValueDescriber.forValue(EKeyedObjectType.STRING, TestHistoryEntry::getCodeLocation));
		register("partitions",
				ValueDescriber.forCollectionElements(EKeyedObjectType.STRING_LIST, TestHistoryEntry::getPartitions));
		// Entries are ordered by the highest enum ordinal among their result values; an entry
		// without results gets -1 and so sorts before any entry with a result.
		register("result",
				ValueDescriber.forMapElements(EKeyedObjectType.STRING_MAP, TestHistoryEntry::getResults,
						Comparator.comparing(test -> test.getResults().values().stream()
								.mapToInt(Enum::ordinal).max().orElse(-1))));
		// Entries are ordered by their longest recorded duration, with -1 standing for an empty
		// duration map.
		register("duration",
				ValueDescriber.forMapElements(EKeyedObjectType.NUMBER_MAP, TestHistoryEntry::getDurations,
						Comparator.comparing(test -> test.getDurations().values().stream()
								.mapToLong(Long::longValue).max().orElse(-1L))));
		register("executionUnit",
				ValueDescriber.forValue(EKeyedObjectType.STRING, TestDescriber::getExecutionUnitName));
	}

	@Override
	public String getId(TestHistoryEntry test) {
		return test.getUniformPath();
	}

	/**
	 * Ids are returned as given; a relative id is never combined with the object id.
	 */
	public String ensureIsAbsoluteId(String objectId, String relativeId) {
		return relativeId;
	}

	@Override
	public List<String> getKeys(TestHistoryEntry test) {
		return getRegisteredKeys();
	}

	/**
	 * Any key that was not registered yields a null value for every entry, and entries fall back
	 * to a case-insensitive ordering by name.
	 */
	protected ValueDescriber<TestHistoryEntry> createDescriberForUnknownKey(String key) {
		return ValueDescriber.forValue(getType(key), test -> null,
				Comparator.comparing(test -> test.getName().toLowerCase()));
	}

	/**
	 * Returns null when the entry has no execution unit path, so the conversion is only applied to
	 * a present path.
	 */
	private static @Nullable String getExecutionUnitName(TestHistoryEntry test) {
		if (test.getExecutionUnitUniformPath() == null) {
			return null;
		}
		return TestUniformPathUtils.convertCoverageUnitPathToTestName(test.getExecutionUnitUniformPath());
	}
}
