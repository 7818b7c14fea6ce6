package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.DependencyAnalysisFactory;
import com.melnevo.index.dependencies.ProjectModuleIndex;
import com.melnevo.index.dependencies.ProjectModule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the projectModuleIndex by running the different
 * {@link IProjectModuleAnalyzer}s which parse the "module" files and store the
 * (structured) information in the ProjectModuleIndex.
 */
public class ProjectModuleIndexSynchronizer extends AnalysisStepBase {

	/** The delta for content */
	@DeltaSource(value = BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	/** The index holding the content */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex contentIndex;

	/** Index holding the project modules */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProjectModuleIndex moduleIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// All analyzers add to one shared list, so the module index is written once, in a single
		// batch, after every analyzer has run.
		PairList<String, ProjectModule> values = new PairList<>();
		for (IProjectModuleAnalyzer moduleAnalyzer : DependencyAnalysisFactory.getProjectModuleAnalyzers()) {
			synchronizeModules(moduleAnalyzer, values);
		}
		// When no module changed, skip the write; deletions were already applied per analyzer.
		if (!values.isEmpty()) {
			moduleIndex.setValues(values);
		}
	}

	/** Synchronize the modules with the content delta */
	private void synchronizeModules(IProjectModuleAnalyzer moduleAnalyzer,
			PairList<String, ProjectModule> values) throws StorageException {
		// Each analyzer only removes the deleted keys it claims through filterKeys, so analyzers
		// with disjoint filters do not touch each other's entries.
		List<String> deletedKeys = moduleAnalyzer.filterKeys(contentDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			moduleIndex.removeValues(deletedKeys);
		}

		List<String> changedKeys = moduleAnalyzer.filterKeys(contentDelta.getAddedOrChangedKeysAsStrings());
		// Stop here when none of the changed files belongs to this analyzer; this avoids reading
		// the content index.
		if (changedKeys.isEmpty()) {
			return;
		}

		for (BasicTokenElementInfo projectModuleFile : contentIndex.getValues(changedKeys)) {
			Optional<ProjectModule> projectModule = moduleAnalyzer.extractModule(projectModuleFile);
			// A file that yields no module is not added, and any earlier entry for that path is
			// removed from the index.
			if (projectModule.isPresent()) {
				values.add(projectModuleFile.getUniformPath(), projectModule.get());
			} else {
				moduleIndex.removeValues(Collections.singletonList(projectModuleFile.getUniformPath()));
			}
		}
	}
}
