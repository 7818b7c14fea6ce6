package com.melnevo.core.runtime.impl.analysis.step;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.service.api.ExecutorServiceParallelTaskExecutor;
import org.solmerio.engine.index.configuration.model.ConfigurationBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.AnalysisStepContext;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;


/**
 * Runs analysis steps on an in-memory project storage: each step gets its indexes, deltas and post-injection calls
 * through its {@link AnalysisStepInitializer}, as the trigger executor gives them. A project created through
 * configurations also gives each step the parameters of the trigger that its configuration registered.
 */
public class AnalysisStepRunner {

	/** The project storage the steps work on. */
	public final ProjectStorageSystem storage;

	/** The global storage (accounts, server-wide caches) of a project created through configurations, else null. */
	public final GlobalStorageSystem global;

	/** The triggers the configurations registered, in their order. */
	private final List<TriggerDescription> triggers = new ArrayList<>();

	/** Creates the empty storage. */
	public AnalysisStepRunner() throws StorageException {
		storage = new ProjectStorageSystem(new PartitionedStorageSystem(new InMemoryStore()).openStorageSystem("project"),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()).getCacheProvider("project"));
		global = null;
	}

	/**
	 * Creates a project through the given configurations (indexes, triggers, findings and metric schemas) as the
	 * project creator does, and works on its storage.
	 */
	public AnalysisStepRunner(ConfigurationBase... configurations) throws Exception {
		IndexLayer indexLayer = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());
		ProjectConfiguration project = new ProjectConfiguration("project", PublicProjectId.of("project"), null);
		ProjectCreationProxy proxy = new ProjectCreationProxy(project) {
			@Override
			public void createTrigger(TriggerBuilder<?> triggerBuilder) throws ProjectConfigurationException {
				super.createTrigger(triggerBuilder);
				triggers.add(triggerBuilder.toTriggerDescription());
			}

			@Override
			public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup,
					FindingDescriptor description, CodeScopeName codeScopeName) {
				// as a profile listing the finding under its own category and group maps it
				try {
					description.getMappedCategory();
				} catch (AssertionError e) {
					description.setMappedCategoryAndGroup(analysisCategory, analysisGroup);
				}
				super.addFindingsSchemaEntry(analysisCategory, analysisGroup, description, codeScopeName);
			}

			@Override
			public void addFindingsSchemaEntry(String findingTypeId, FindingDescriptor description) {
				// the same for a finding type given by its id "category/group"
				try {
					description.getMappedCategory();
				} catch (AssertionError e) {
					int separator = findingTypeId.lastIndexOf('/');
					description.setMappedCategoryAndGroup(findingTypeId.substring(0, separator),
							findingTypeId.substring(separator + 1));
				}
				super.addFindingsSchemaEntry(findingTypeId, description);
			}
		};
		for (ConfigurationBase configuration : configurations) {
			configuration.configureProject(proxy);
		}
		proxy.createProject(indexLayer, false);
		storage = indexLayer.openNonCommitResolvingProjectStorageSystem(project.getInternalId());
		global = indexLayer.openGlobalStorageSystem();
	}

	/**
	 * Runs the step; the delta of the given index holds the paths as added or changed, the other deltas are empty.
	 * Indexes of the previous revision are those of an empty project, as before a first commit.
	 */
	public void run(Class<? extends AnalysisStepBase> stepClass, Class<?> changedIndex, List<String> changedPaths)
			throws Exception {
		run(stepClass, changedIndex, KeyDelta.fromStrings(changedPaths, List.of()));
	}

	/** Runs the step with the given delta of the given index; the other deltas are empty. */
	public void run(Class<? extends AnalysisStepBase> stepClass, Class<?> changedIndex, KeyDelta delta)
			throws Exception {
		AnalysisStepInitializer initializer = new AnalysisStepInitializer(stepClass);
		AnalysisStepBase step = stepClass.getConstructor().newInstance();
		step.init(new AnalysisStepContext(stepClass.getSimpleName(), new ParentedCommitDescriptor(new CommitDescriptor("main", 1)),
				PublicProjectId.of("project"), new SectionProfilingMonitor(), commit -> {
				}, Files.createTempDirectory("step"), new ExecutorServiceParallelTaskExecutor(
						ForkJoinPool.commonPool()), new LocalLockProvider()));
		ProjectStorageSystem previous = new AnalysisStepRunner().storage;
		for (List<AnalysisStepProjectIndexAccess<?>> accesses : initializer.getIndexAccesses().values()) {
			for (AnalysisStepProjectIndexAccess<?> access : accesses) {
				ProjectStorageSystem source = access.getAccessMode() == EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY
						? previous
						: storage;
				access.setValue(step, source.openIndexInternal(access.getIndexClass(),
						Optional.of(access.getIndexName().resolve(Map.of())), null));
			}
		}
		if (global != null) {
			for (List<AnalysisStepGlobalIndexAccess> accesses : initializer.getGlobalIndexAccesses().values()) {
				for (AnalysisStepGlobalIndexAccess access : accesses) {
					access.setValue(step, global.openGlobalIndex(access.getIndexClass()));
				}
			}
		}
		for (AnalysisStepDeltaSource<?> source : initializer.getDeltaSources()) {
			source.setDelta(step, source.getIndexClass() == changedIndex ? delta : KeyDelta.EMPTY);
		}
		Optional<TriggerDescription> trigger = triggers.stream()
				.filter(description -> description.getTriggerClass() == stepClass).findFirst();
		if (trigger.isPresent()) {
			Map<String, Object> values = new HashMap<>();
			for (AnalysisStepParameter parameter : initializer.getAnalysisStepParameters()) {
				Optional<TriggerDescription.Parameter<String>> value = trigger.get().getTriggerParameters()
						.getParameter(parameter.getName());
				if (value.isPresent()) {
					parameter.setValue(step, values.computeIfAbsent(parameter.getName(), name -> parse(parameter,
							value.get())));
				}
			}
		}
		for (AnalysisStepPostInjectionMethod method : initializer.getPostInjectionMethods()) {
			method.invoke(step);
		}
		step.execute();
	}

	/** Parses the parameter's value as the trigger executor does. */
	private static Object parse(AnalysisStepParameter parameter, TriggerDescription.Parameter<String> value) {
		try {
			return parameter.parseValue(value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
