/*
 * Keeps the map from each code file to the paths of the tests implemented in it current by
 * comparing each changed test's file in the previous and the current revision. execute first
 * collects, per code file, the tests that left it and the tests that joined it, then reads each
 * touched file's stored test set once, applies both changes and writes the results back in two
 * batch calls.
 */
package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maintains the {@link CodeToTestPathsMapIndex}, which maps each code file to the test implementations located in it,
 * based on the changes of the {@link TestImplementationIndex}. This allows to find the tests whose content (code)
 * changed when a code file changes.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestElementContentSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(TestImplementationIndex.class)
	private TestImplementationIndexDelta testImplementationDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private TestImplementationIndex previousTestImplementationIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeToTestPathsMapIndex codeToTestPathsMapIndex;

	@Override
	public void execute() throws StorageException {
		// Only the test keys in this step's delta are examined; with none, nothing is read or
		// written.
		List<String> testPaths = testImplementationDelta.getAllKeysAsStrings();
		if (testPaths.isEmpty()) {
			return;
		}
		// Both lookups are read by position, so entry i of each list belongs to testPaths.get(i);
		// null means the test has no implementation in that revision.
		List<@Nullable TestImplementation> oldImplementations = previousTestImplementationIndex
				.getTestImplementations(testPaths);
		List<@Nullable TestImplementation> newImplementations = testImplementationIndex.getTestImplementations(testPaths);

		Map<String, Set<String>> removedTestsByCodePath = new HashMap<>();
		Map<String, Set<String>> addedTestsByCodePath = new HashMap<>();
		for (int i = 0; i < testPaths.size(); i++) {
			String oldCodePath = codePathOf(oldImplementations.get(i));
			String newCodePath = codePathOf(newImplementations.get(i));
			// Skips tests that stayed in the same file, including tests absent in both revisions.
			// A test moved from a.java to b.java lands in the removed set of a.java and the added
			// set of b.java; a new test appears only in an added set, a deleted one only in a
			// removed set.
			if (Objects.equals(oldCodePath, newCodePath)) {
				continue;
			}
			if (oldCodePath != null) {
				removedTestsByCodePath.computeIfAbsent(oldCodePath, ignored -> new HashSet<>()).add(testPaths.get(i));
			}
			if (newCodePath != null) {
				addedTestsByCodePath.computeIfAbsent(newCodePath, ignored -> new HashSet<>()).add(testPaths.get(i));
			}
		}

		Set<String> codePaths = new HashSet<>(removedTestsByCodePath.keySet());
		codePaths.addAll(addedTestsByCodePath.keySet());
		// A fixed order lets the stored sets returned next be matched to their code paths by
		// position.
		List<String> codePathList = new ArrayList<>(codePaths);
		List<@Nullable Set<String>> existing = codeToTestPathsMapIndex.getTestPaths(codePathList);

		PairList<String, HashSet<String>> toSet = new PairList<>();
		List<String> toRemove = new ArrayList<>();
		for (int i = 0; i < codePathList.size(); i++) {
			String codePath = codePathList.get(i);
			HashSet<String> tests = new HashSet<>();
			if (existing.get(i) != null) {
				tests.addAll(existing.get(i));
			}
			tests.removeAll(removedTestsByCodePath.getOrDefault(codePath, Set.of()));
			tests.addAll(addedTestsByCodePath.getOrDefault(codePath, Set.of()));
			// Example: a.java stored {T, U}; removing T leaves {U}, which is written back. Had it
			// stored only {T}, a.java is removed from the index rather than stored with an empty
			// set.
			if (tests.isEmpty()) {
				toRemove.add(codePath);
			} else {
				toSet.add(codePath, tests);
			}
		}
		if (!toRemove.isEmpty()) {
			codeToTestPathsMapIndex.removeCodePaths(toRemove);
		}
		if (!toSet.isEmpty()) {
			codeToTestPathsMapIndex.setTestPaths(toSet);
		}
	}

	/** Returns the path of the code file the implementation is located in, or {@code null}. */
	private static @Nullable String codePathOf(@Nullable TestImplementation implementation) {
		// With no implementation there is no code path, which execute treats as the test being in
		// no file.
		if (implementation == null) {
			return null;
		}
		return implementation.getLocation().getUniformPath();
	}
}
