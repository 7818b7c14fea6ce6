package com.melnevo.index.repository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.api.ExecutorServiceParallelTaskExecutor;
import org.solmerio.engine.index.shared.InternalProjectId;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.index.configuration.RepositoryConfiguration;
import com.melnevo.index.configuration.ResourceConfiguration;
import com.melnevo.core.cdi.CdiInitializationContext;
import com.melnevo.core.cdi.ScopedSeContainer;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.RunnableWithException;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;
import com.melnevo.core.runtime.impl.analysis.CoreConfiguration;
import com.melnevo.core.runtime.impl.scheduling.TriggerCache;
import com.melnevo.core.runtime.impl.worker.AnalysisTriggerExecutorBase;
import com.melnevo.core.runtime.impl.worker.TriggerExecutionResultWrapper;

/**
 * A project on an in-memory index layer with one repository connector, created as the project creator does it
 * (connector loaded by the registry, its indexes and triggers and those of the analyses every project runs written), whose triggers run as the worker runs them:
 * retriever, then persister and content updater for each scheduled commit, the deltas of one run handed to the next.
 */
public class ConnectorProject {

	/** The index layer holding the project. */
	public final IndexLayer indexLayer;

	/** The loaded connector. */
	public final ConnectorDescriptorBase connector;

	/** The project's id. */
	public final InternalProjectId projectId;

	/** The deltas written by the persister runs, by store name. */
	private final Map<String, KeyDelta> deltas = new HashMap<>();

	/** Runs the test body in a CDI container, as the connectors' registry is looked up there. */
	public static void inContainer(RunnableWithException<Exception> body) throws Exception {
		ScopedSeContainer container = CdiInitializationContext.buildDefault().initialize();
		try {
			container.runOp(body);
		} finally {
			container.close();
		}
	}

	/**
	 * Returns the configuration of a connector of the given file system type ("File System", "Multi-Version File
	 * System") with the identifier on the folder, including its Java files, on the default branch.
	 */
	public static ConnectorConfiguration fileSystemConfiguration(String type, String identifier, Path folder) {
		ConnectorConfiguration configuration = new ConnectorConfiguration(type, "Connector Identifier");
		configuration.setOptionValue("Connector Identifier", identifier);
		configuration.setOptionValue("Input directory", folder.toString());
		configuration.setOptionValue("Included file names", "**.java");
		configuration.setOptionValue("Default branch name",
				FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME);
		return configuration;
	}

	/** Lets the connector read the folder (server option "File System Access Whitelist"). */
	public void allowFileSystemAccess(Path folder) throws Exception {
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				FileSystemAccessOption.OPTION_NAME, null, JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(
						Map.of("accessibleFilepaths", folder.toString())), FileSystemAccessOption.class),
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Creates the project with the connector. */
	public ConnectorProject(ConnectorConfiguration connectorConfiguration) throws Exception {
		this(connectorConfiguration, indexLayer -> {
		});
	}

	/**
	 * Creates the project with the connector after the given setup of the index layer's global indexes (accounts,
	 * server options) that the connector reads when it is loaded.
	 */
	public ConnectorProject(ConnectorConfiguration connectorConfiguration,
			ConsumerWithException<IndexLayer, Exception> globalSetup) throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.getDefaultKey());
		indexLayer = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());
		// the global schema, as the start registers and saves it
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
		GlobalSchemaRegistry.getInstance().getSchema().save(indexLayer.openRawGlobalStorageSystem(),
				indexLayer.getStorageSystemCacheProvider(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME)
						.getCacheAccess(IndexSchemaCache.class));
		globalSetup.accept(indexLayer);
		ProjectConfiguration project = new ProjectConfiguration("project", PublicProjectId.of("project"), null);
		project.addConnector(connectorConfiguration);
		projectId = project.getInternalId();
		connector = ConnectorUtils.loadConnector(connectorConfiguration, new ConfigurationInitializationContext(
				indexLayer, indexLayer.openGlobalIndex(ExternalAccountIndex.class)), projectId);
		ProjectCreationProxy proxy = new ProjectCreationProxy(project);
		connector.configureProject(proxy);
		// the analyses every project runs: the runtime's (metrics among others), resources (token, binary and
		// report content) and repository logs
		for (AnalysisConfigurationBase analysis : List.of(new CoreConfiguration(),
				new ResourceConfiguration(indexLayer.openGlobalStorageSystem()), new RepositoryConfiguration())) {
			analysis.init(new ConfigurationInitializationContext(indexLayer,
					indexLayer.openGlobalIndex(ExternalAccountIndex.class)));
			analysis.configureProject(proxy);
		}
		// the clone chunks the element history reads (the clone analysis itself needs a profile's code scopes)
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createProject(indexLayer, false);
		// the project configuration in the meta index, as the project creator writes it
		indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null).setValue(project,
				ProjectConfiguration.class);
	}

	/** Takes a project that already stands in the index layer (e.g. created through the API) with its loaded connector. */
	public ConnectorProject(IndexLayer indexLayer, InternalProjectId projectId, ConnectorDescriptorBase connector) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.connector = connector;
	}

	/**
	 * Runs the retriever, then persister, content updater and the given change processors of the project for each
	 * commit it schedules; returns the commits.
	 */
	public List<CommitDescriptor> update(Class<?> retriever, Class<?> persister, Class<?> contentUpdater,
			Class<?>... projectProcessors)
			throws Exception {
		List<CommitDescriptor> commits = new ArrayList<>();
		List<IPostTriggerAction> actions = run(retriever, null);
		while (!actions.isEmpty()) {
			List<IPostTriggerAction> next = new ArrayList<>();
			for (IPostTriggerAction action : actions) {
				if (action instanceof IPostTriggerAction.ScheduleCommits schedule) {
					for (CommitDescriptor commit : schedule.commits()) {
						commits.add(commit);
						next.addAll(run(persister, commit));
						run(contentUpdater, commit);
						for (Class<?> processor : projectProcessors) {
							run(processor, commit, null);
						}
					}
				}
			}
			actions = next;
		}
		return commits;
	}

	/** Runs the connector's trigger of the step class for the commit; returns the actions it requested. */
	public List<IPostTriggerAction> run(Class<?> stepClass, CommitDescriptor commit) throws Exception {
		return run(stepClass, commit, connector.getConnectorIdentifier());
	}

	/** Runs the trigger of the step class of the connector with the given identifier (null: of the project). */
	private List<IPostTriggerAction> run(Class<?> stepClass, CommitDescriptor commit, String connectorIdentifier)
			throws Exception {
		ProjectStorageSystem storage = indexLayer.openProjectStorageSystem(projectId);
		TriggerId<?> id = TriggerId.of(stepClass.asSubclass(com.melnevo.core.analysis.trigger.AnalysisStepBase.class),
				connectorIdentifier);
		TriggerCache cache = new TriggerCache(projectId, indexLayer);
		Path temp = Files.createTempDirectory("trigger");
		var executor = new AnalysisTriggerExecutorBase(id.getFullName(), projectId,
				((AnalysisTrigger) cache.getTrigger(id, projectId)).getDescription(),
				new ExecutorServiceParallelTaskExecutor(ScopedSeContainer.wrap(ForkJoinPool.commonPool())),
				new LocalLockProvider()) {

			@Override
			protected Path getTempDir() {
				return temp;
			}

			@Override
			protected KeyDelta getDeltaForIndex(String indexName, Class<? extends IStorageIndex> indexClass) {
				return deltas.getOrDefault(indexName, KeyDelta.EMPTY);
			}

			@Override
			protected IStore openVirtualStore(String name, boolean readOnly) throws StorageException {
				throw new StorageException("No virtual store " + name);
			}

			@Override
			protected InternalProjectId getProjectId() {
				return projectId;
			}

			{
				if (commit != null) {
					CommitDescriptor stored = storage.openProjectIndex(CommitDescriptorIndex.class, null).getCommit(
							commit);
					setCommit(stored == null ? commit : stored);
				}
			}

			/** Keeps the deltas of the stores the run wrote. */
			void keepDeltas() {
				recordingStores.forEach((name, store) -> deltas.put(name, store.obtainDelta()));
			}
		};
		executor.executeInTestMode(cache, storage, indexLayer.openGlobalStorageSystem());
		executor.keepDeltas();
		TriggerExecutionResultWrapper result = executor.getExecutionResult();
		if (result.getException().isPresent()) {
			throw new IllegalStateException(stepClass.getSimpleName() + " failed", result.getException().get());
		}
		return executor.getPostTriggerActions();
	}
}
