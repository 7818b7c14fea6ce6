/*
 * Compares the block-to-location mappings of the previous revision with the current ones for files
 * whose mappings changed or were deleted. Each block key now mapped to a different file than
 * before is resolved, by exact line range, to a method in the previous and the current method
 * index. For each pair found, the old method's last-tested entries are copied to the new method
 * with their original commits. Blocks that stayed in the same file are not handled here.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.SourceLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Keeps the test information of ABAP processing blocks that moved to another file (e.g. when a method is moved to
 * another include): a block whose key is now mapped to another file than before gets the test information the block
 * had at its old location.
 */
public class AbapMethodMovementSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(AbapScovMethodMappingIndex.class)
	private KeyDelta mappingDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapScovMethodMappingIndex mappingIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private @Nullable AbapScovMethodMappingIndex previousMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private @Nullable MethodInfoIndex previousMethodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex methodLastTestedIndex;

	@Override
	public void execute() throws Exception {
		// Without a previous revision of either index there is nothing to compare against, so the
		// step does nothing.
		if (previousMappingIndex == null || previousMethodInfoIndex == null) {
			return;
		}
		List<String> changedPaths = new ArrayList<>(mappingDelta.getAddedOrChangedKeysAsStrings());
		// Current locations come only from changed files, because deleted files have no current
		// mapping.
		Map<String, SourceLocation> newLocations = mappingIndex.getMappings(changedPaths);
		// Old locations also include deleted files, so a block whose old file was deleted is still
		// found.
		List<String> allPaths = new ArrayList<>(changedPaths);
		allPaths.addAll(mappingDelta.getDeletedKeysAsStrings());
		Map<String, SourceLocation> oldLocations = previousMappingIndex.getMappings(allPaths);
		Map<MethodLocation, MethodLocation> newByOldLocation = new HashMap<>();
		for (Map.Entry<String, SourceLocation> entry : newLocations.entrySet()) {
			SourceLocation oldLocation = oldLocations.get(entry.getKey());
			// Skips keys with no old location and keys still in the same file. For example, a
			// METHOD key moving from include A to include B passes, while one shifting lines
			// within A does not.
			if (oldLocation == null || oldLocation.getUniformPath().equals(entry.getValue().getUniformPath())) {
				continue;
			}
			// Both sides must match a method with exactly the recorded lines; if either is
			// missing, the block is skipped.
			MethodLocation oldMethod = findMethod(previousMethodInfoIndex, oldLocation);
			MethodLocation newMethod = findMethod(methodInfoIndex, entry.getValue());
			if (oldMethod != null && newMethod != null) {
				newByOldLocation.put(oldMethod, newMethod);
			}
		}
		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> transferred = new PairList<>();
		// Looked up by the old method locations; the index returns one entry per partition in
		// which the old method was tested.
		for (AssociatedMethodTestInfo testInfo : methodLastTestedIndex
				.getTimestampsForMethodKeys(new ArrayList<>(newByOldLocation.keySet()))) {
			MethodLocation newMethod = newByOldLocation.get(testInfo.getLocation());
			// Keeps the original commit, so the move is not treated as a new test.
			transferred.add(new MethodLastTestedIndex.AccessKey(testInfo.getPartition(), newMethod.getUniformPath(),
					newMethod.getRegion()), testInfo.getCommit());
		}
		methodLastTestedIndex.setLastMergedTimestamps(transferred);
	}

	/** Returns the location of the method whose lines are the given ones, if there is one. */
	private static @Nullable MethodLocation findMethod(MethodInfoIndex index, SourceLocation location)
			throws StorageException {
		for (AssociatedMethodInfo info : index.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
				List.of(UniformPath.parse(location.getUniformPath())))) {
			if (info.getLineBasedRegion().equals(location.getRegion())) {
				return info.getLocation();
			}
		}
		return null;
	}
}
