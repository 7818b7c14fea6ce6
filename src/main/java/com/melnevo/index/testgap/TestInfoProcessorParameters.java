package com.melnevo.index.testgap;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The indexes, deltas and parameters of the steps that process the test information of methods. */
public class TestInfoProcessorParameters {

	/** Whether test gap analysis is enabled, per code scope. */
	@StepParameter("enable-tga")
	private CodeScopeAware<Boolean> tgaEnablementPerCodeScope = CodeScopeAware.defaultCodeScopeWithValue(true);

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoDelta;

	/** The last tested index of the processed commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex newLastTestedIndex;

	/** The last tested indexes of the parent commits, in the order of the parents. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<@Nullable MethodLastTestedIndex> oldLastTestedIndexes;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MergedTestInfoIndex mergedTestInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExtendedResourceTypeIndex extendedResourceTypeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** Returns whether any parent commit has test information (in any partition). */
	public boolean anyParentPartitionExists() throws StorageException {
		for (MethodLastTestedIndex index : oldLastTestedIndexes) {
			if (index != null && !index.getPartitions().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether test gap analysis is enabled, per code scope. */
	public CodeScopeAware<Boolean> getTgaEnablementPerCodeScope() {
		return tgaEnablementPerCodeScope;
	}

	/** Returns the index of the methods. */
	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/** Returns the files whose methods changed. */
	public MethodInfoDelta getMethodInfoDelta() {
		return new MethodInfoDelta(toUniformPaths(methodInfoDelta.getAddedOrChangedKeysAsStrings()),
				toUniformPaths(methodInfoDelta.getDeletedKeysAsStrings()));
	}

	/** Returns the last tested index of the processed commit. */
	public MethodLastTestedIndex getNewLastTestedIndex() {
		return newLastTestedIndex;
	}

	/** Returns the last tested indexes of the parent commits, in the order of the parents. */
	public List<@Nullable MethodLastTestedIndex> getOldLastTestedIndexes() {
		return oldLastTestedIndexes;
	}

	/** Returns the index of the test origins of merged test information. */
	public MergedTestInfoIndex getMergedTestInfoIndex() {
		return mergedTestInfoIndex;
	}

	/** Returns the index of the newly covered methods. */
	public NewlyCoveredMethodsIndex getNewlyCoveredMethodsIndex() {
		return newlyCoveredMethodsIndex;
	}

	/** Returns the index of the extended resource types. */
	public ExtendedResourceTypeIndex getExtendedResourceTypeIndex() {
		return extendedResourceTypeIndex;
	}

	/** Returns the index of the code scopes of the files. */
	public CodeScopesMappingIndex getCodeScopesMappingIndex() {
		return codeScopesMappingIndex;
	}

	/** Returns the index of the commits. */
	public CommitDescriptorIndex getCommitDescriptorIndex() {
		return commitDescriptorIndex;
	}

	private static Set<UniformPath> toUniformPaths(List<String> keys) {
		return new HashSet<>(CollectionUtils.map(keys, UniformPath::parse));
	}

	/** The files whose methods were added or changed and the files whose methods were deleted. */
	public record MethodInfoDelta(Set<UniformPath> addedOrChangedKeys, Set<UniformPath> deletedKeys) {

		/** Returns the files whose methods were added or changed. */
		public Set<UniformPath> getAddedOrChangedKeys() {
			return addedOrChangedKeys;
		}

		/** Returns the files whose methods were deleted. */
		public Set<UniformPath> getDeletedKeys() {
			return deletedKeys;
		}
	}
}
