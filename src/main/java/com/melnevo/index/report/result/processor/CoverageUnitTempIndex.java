package com.melnevo.index.report.result.processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;

/**
 * The uploaded testwise coverage of each coverage unit (test or execution unit), i.e. the covered lines per file, by
 * upload partition and path of the coverage unit. Its changes are integrated into the test impact indexes.
 */
@Index(name = CoverageUnitTempIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = MultiFileRangeCoverageInfo.class)
public class CoverageUnitTempIndex extends PartitionedIndexBase<MultiFileRangeCoverageInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "coverage-unit-temp";

	/** Constructor. */
	public CoverageUnitTempIndex(IStore store) {
		super(store);
	}

	/** Returns the coverage of the given coverage units; units without coverage are left out. */
	public Map<PartitionAndPath, MultiFileRangeCoverageInfo> getCoverageInfos(Collection<PartitionAndPath> coverageUnits)
			throws StorageException {
		List<PartitionAndPath> units = new ArrayList<>(coverageUnits);
		List<MultiFileRangeCoverageInfo> values = getValues(units);
		Map<PartitionAndPath, MultiFileRangeCoverageInfo> result = new LinkedHashMap<>();
		for (int i = 0; i < units.size(); i++) {
			if (values.get(i) != null) {
				result.put(units.get(i), values.get(i));
			}
		}
		return result;
	}
}
