package com.melnevo.core.runtime.impl.analysis.step;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

import com.melnevo.core.analysis.trigger.AnalysisStepBase;

/**
 * Runs analysis steps on an in-memory project storage: each step gets its indexes, deltas and post-injection calls
 * through its {@link AnalysisStepInitializer}, as the trigger executor gives them.
 */
public class AnalysisStepRunner {

	/** The project storage the steps work on. */
	public final ProjectStorageSystem storage;

	/** Creates the empty storage. */
	public AnalysisStepRunner() throws StorageException {
		storage = new ProjectStorageSystem(new PartitionedStorageSystem(new InMemoryStore()).openStorageSystem("project"),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()).getCacheProvider("project"));
	}

	/**
	 * Runs the step; the delta of the given index holds the paths as added or changed, the other deltas are empty.
	 */
	public void run(Class<? extends AnalysisStepBase> stepClass, Class<?> changedIndex, List<String> changedPaths)
			throws Exception {
		AnalysisStepInitializer initializer = new AnalysisStepInitializer(stepClass);
		AnalysisStepBase step = stepClass.getConstructor().newInstance();
		for (List<AnalysisStepProjectIndexAccess<?>> accesses : initializer.getIndexAccesses().values()) {
			for (AnalysisStepProjectIndexAccess<?> access : accesses) {
				access.setValue(step, storage.openIndexInternal(access.getIndexClass(),
						Optional.of(access.getIndexName().resolve(Map.of())), null));
			}
		}
		for (AnalysisStepDeltaSource<?> source : initializer.getDeltaSources()) {
			source.setDelta(step, KeyDelta.fromStrings(
					source.getIndexClass() == changedIndex ? changedPaths : List.of(), List.of()));
		}
		for (AnalysisStepPostInjectionMethod method : initializer.getPostInjectionMethods()) {
			method.invoke(step);
		}
		step.execute();
	}
}
