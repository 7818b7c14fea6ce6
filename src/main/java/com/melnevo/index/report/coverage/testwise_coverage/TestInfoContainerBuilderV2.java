package com.melnevo.index.report.coverage.testwise_coverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.FileInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Reads testwise coverage reports of version 2 (and any version other than 1): the report lists its
 * {@link TestwiseCoverageReport#files files} (with their coverable lines), and the keys of the coverage maps of tests
 * and execution units are the indexes of the files in that list. A key that is no valid index is taken as file path.
 * All tests are imported, also those that only have coverage.
 */
public class TestInfoContainerBuilderV2 extends TestInfoContainerBuilder {

	/** The file paths of the report, by index. */
	private final List<String> filePaths = new ArrayList<>();

	/** The coverable lines by file path, where the report gives them. */
	private final Map<String, CompactLines> coverableLinesByPath = new HashMap<>();

	/** Constructor. */
	public TestInfoContainerBuilderV2(TestwiseCoverageInfoRetriever retriever, IReportPathResolver pathResolver) {
		super(retriever, pathResolver);
	}

	@Override
	protected void prepare(TestwiseCoverageReport report) {
		filePaths.clear();
		coverableLinesByPath.clear();
		for (FileInfo file : report.files) {
			filePaths.add(file.path);
			if (file.path != null && file.coverableLines != null) {
				coverableLinesByPath.computeIfAbsent(file.path, path -> new CompactLines())
						.addAll(file.coverableLines);
			}
		}
	}

	@Override
	protected boolean shouldImport(TestInfo test) {
		return true;
	}

	@Override
	protected String resolveCoverageKey(String key) {
		if (!key.isEmpty() && key.chars().allMatch(Character::isDigit) && key.length() < 10) {
			int index = Integer.parseInt(key);
			if (index < filePaths.size() && filePaths.get(index) != null) {
				return filePaths.get(index);
			}
		}
		return key;
	}

	@Override
	protected Optional<CompactLines> getCoverableLines(String reportPath) {
		return Optional.ofNullable(coverableLinesByPath.get(reportPath));
	}
}
