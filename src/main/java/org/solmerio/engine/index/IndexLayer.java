package org.solmerio.engine.index;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;

/**
 * Entry point to all stored data: opens the global storage system (named {@value #GLOBAL_STORAGE_SYSTEM_NAME}) and
 * the storage system of each project (named by the project's internal id) on top of the raw storage system provider,
 * and resolves public project ids and aliases to internal ids through the {@link ProjectIndex}.
 */
public class IndexLayer implements StorageLayer {

	/** Name of the raw storage system holding the global indexes. */
	public static final String GLOBAL_STORAGE_SYSTEM_NAME = "__global__";

	/** The undecorated provider of the raw storage systems. */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/** The provider of the caches attached to the storage systems. */
	private final StorageCacheProvider storageCacheProvider;

	/** The broker used to distribute messages (e.g. cache invalidations) between instances. */
	private final IMessageBroker messageBroker;

	/** The directory the storage lies in, if the storage is file based. */
	private final @Nullable File storageDirectory;

	/** Constructor. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker, @Nullable File storageDirectory) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.storageCacheProvider = storageCacheProvider;
		this.messageBroker = messageBroker;
		this.storageDirectory = storageDirectory;
	}

	/** Constructor for an index layer without a storage directory. */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker) {
		this(rawStorageSystemProvider, storageCacheProvider, messageBroker, null);
	}

	/** Returns an index layer whose raw storage system provider is decorated by the given decorator. */
	public IndexLayer decorate(IStorageSystemProviderDecorator decorator) {
		return new IndexLayer(decorator.decorate(rawStorageSystemProvider), storageCacheProvider, messageBroker,
				storageDirectory);
	}

	/** Returns the undecorated provider of the raw storage systems. */
	@Override
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/** Returns the provider of the storage caches. */
	@Override
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/** Returns the cache provider of the storage system with the given name. */
	public StorageCacheProvider.StorageSystemCacheProvider getStorageSystemCacheProvider(String storageSystemName) {
		return storageCacheProvider.getCacheProvider(storageSystemName);
	}

	/** Returns the message broker. */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Returns the storage directory, if the storage is file based. */
	@Override
	public Optional<File> getStorageDirectory() {
		return Optional.ofNullable(storageDirectory);
	}

	/** Opens the raw (schema-less) global storage system. */
	public IStorageSystem openRawGlobalStorageSystem() throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(GLOBAL_STORAGE_SYSTEM_NAME);
	}

	/** Opens the global storage system. */
	@Override
	public GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		return new GlobalStorageSystem(openRawGlobalStorageSystem(),
				getStorageSystemCacheProvider(GLOBAL_STORAGE_SYSTEM_NAME));
	}

	/** Opens the given global index. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openGlobalStorageSystem().openGlobalIndex(indexClass);
	}

	/** Opens the global meta index. */
	public MetaIndex openMetaIndex() throws StorageException {
		return openGlobalIndex(MetaIndex.class);
	}

	/** Opens the meta index of the given project. */
	public MetaIndex openMetaIndex(IProjectId projectId) throws StorageException {
		return openNonCommitResolvingProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null);
	}

	/** Opens the meta index of the given project (id or alias). */
	public MetaIndex openMetaIndex(String projectId) throws StorageException {
		return openMetaIndex(IProjectId.getInstance(projectId));
	}

	/** Opens the index of all projects. */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/** Opens the index of all analysis profiles. */
	public AnalysisProfileIndex openAnalysisProfileIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileIndex.class);
	}

	/** Returns the project with the given id or alias, or null if there is none. */
	public @Nullable ProjectInfo resolveProject(String projectIdOrAlias) throws StorageException {
		return openProjectIndex().resolveProject(projectIdOrAlias);
	}

	/** Returns the project with the given id, or null if there is none. */
	public @Nullable ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		return resolveProject(projectId.toString());
	}

	/**
	 * Returns the internal id of the given project.
	 *
	 * @throws IllegalArgumentException
	 *             if no such project exists.
	 */
	public InternalProjectId resolveToInternalProjectId(IProjectId projectId) throws StorageException {
		if (projectId instanceof InternalProjectId internalProjectId) {
			return internalProjectId;
		}
		return resolveToInternalProjectId(projectId.toString());
	}

	/**
	 * Returns the internal id of the project with the given (internal or public) id or alias.
	 *
	 * @throws IllegalArgumentException
	 *             if no such project exists.
	 */
	public InternalProjectId resolveToInternalProjectId(String projectIdOrAlias) throws StorageException {
		return requireProject(projectIdOrAlias).getInternalId();
	}

	/**
	 * Returns the primary public id of the given project.
	 *
	 * @throws IllegalArgumentException
	 *             if no such project exists.
	 */
	public PublicProjectId resolveToPrimaryPublicProjectId(IProjectId projectId) throws StorageException {
		return requireProject(projectId.toString()).getPrimaryPublicId();
	}

	/**
	 * Returns the primary public id of the project with the given id or alias.
	 *
	 * @throws IllegalArgumentException
	 *             if no such project exists.
	 */
	public PublicProjectId resolveToPrimaryPublicProjectId(String projectIdOrAlias) throws StorageException {
		return requireProject(projectIdOrAlias).getPrimaryPublicId();
	}

	/** Returns the project with the given id or alias, failing if there is none. */
	private ProjectInfo requireProject(String projectIdOrAlias) throws StorageException {
		ProjectInfo project = resolveProject(projectIdOrAlias);
		if (project == null) {
			throw new IllegalArgumentException("Unknown project: " + projectIdOrAlias);
		}
		return project;
	}

	/**
	 * Returns the name of the raw storage system of the given project: its internal id if it is a known project, else
	 * the given name itself (e.g. for temporary storage systems).
	 */
	private String storageSystemName(String projectIdOrAlias) throws StorageException {
		if (InternalProjectId.isInternalProjectId(projectIdOrAlias)) {
			return projectIdOrAlias;
		}
		ProjectInfo project = resolveProject(projectIdOrAlias);
		if (project == null) {
			return projectIdOrAlias;
		}
		return project.getInternalId().toString();
	}

	/** Opens the raw (schema-less) storage system of the given project. */
	public IStorageSystem openRawProjectStorageSystem(IProjectId projectId) throws StorageException {
		return openRawProjectStorageSystem(projectId.toString());
	}

	/** Opens the raw (schema-less) storage system of the given project. */
	public IStorageSystem openRawProjectStorageSystem(String projectIdOrAlias) throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(storageSystemName(projectIdOrAlias));
	}

	/** Opens the storage system of the given project, which resolves logical commits when indexes are opened. */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId) throws StorageException {
		return openProjectStorageSystem(projectId.toString());
	}

	/** Opens the storage system of the given project, which resolves logical commits when indexes are opened. */
	public CommitResolvingStorageSystem openProjectStorageSystem(ProjectInfo project) throws StorageException {
		return openProjectStorageSystem(project.getInternalId());
	}

	/** Opens the storage system of the given project, which resolves logical commits when indexes are opened. */
	@Override
	public CommitResolvingStorageSystem openProjectStorageSystem(String projectIdOrAlias) throws StorageException {
		String name = storageSystemName(projectIdOrAlias);
		return new CommitResolvingStorageSystem(rawStorageSystemProvider.openStorageSystem(name),
				getStorageSystemCacheProvider(name), new CommitResolver(), true);
	}

	/**
	 * Opens the storage system of the given project, which resolves logical commits when indexes are opened and caches
	 * as configured.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId,
			StorageCacheConfiguration storageCacheConfiguration) throws StorageException {
		String name = storageSystemName(projectId.toString());
		return new CommitResolvingStorageSystem(rawStorageSystemProvider.openStorageSystem(name),
				getStorageSystemCacheProvider(name), new CommitResolver(), storageCacheConfiguration);
	}

	/** Opens the storage system of the given project, which opens indexes at exactly the given commits. */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(IProjectId projectId)
			throws StorageException {
		return openNonCommitResolvingProjectStorageSystem(projectId.toString());
	}

	/** Opens the storage system of the given project, which opens indexes at exactly the given commits. */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(String projectIdOrAlias)
			throws StorageException {
		String name = storageSystemName(projectIdOrAlias);
		return new ProjectStorageSystem(rawStorageSystemProvider.openStorageSystem(name),
				getStorageSystemCacheProvider(name));
	}

	/** Opens the given index of the given project at the given commit. */
	public <T extends IProjectIndex> T openProjectIndex(IProjectId projectId, Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the given index of the given project at the given commit. */
	public <T extends IProjectIndex> T openProjectIndex(ProjectInfo project, Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(project.getInternalId(), indexClass, historyAccessOption);
	}

	/** Opens the given index of the given project at the given commit. */
	public <T extends IProjectIndex> T openProjectIndex(String projectIdOrAlias, Class<T> indexClass,
			@Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem(projectIdOrAlias).openProjectIndex(indexClass, historyAccessOption);
	}

	/** Opens the store of the given name of the given index class (with a dynamic name) of the given project. */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(IProjectId projectId, Class<T> indexClass,
			String indexName, @Nullable HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem(projectId).openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/** Opens the given index of the given project that keeps no history. */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, IProjectId projectId)
			throws StorageException {
		return openProjectIndex(projectId, indexClass, null);
	}

	/** Opens the given index of the given project that keeps no history. */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, ProjectInfo project)
			throws StorageException {
		return openNonHistorizedProjectIndex(indexClass, project.getInternalId());
	}

	/** Opens the given index of the given project that keeps no history. */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, String projectIdOrAlias)
			throws StorageException {
		return openProjectIndex(projectIdOrAlias, indexClass, null);
	}

	/** Opens the index of all commits of the given project. */
	public CommitDescriptorIndex openCommitDescriptorIndex(IProjectId projectId) throws StorageException {
		return openNonHistorizedProjectIndex(CommitDescriptorIndex.class, projectId);
	}

	/** Opens the index of all commits of the given project. */
	public CommitDescriptorIndex openCommitDescriptorIndex(String projectIdOrAlias) throws StorageException {
		return openNonHistorizedProjectIndex(CommitDescriptorIndex.class, projectIdOrAlias);
	}

	/** Opens the index of the analysis state of the branches of the given project. */
	public BranchAnalysisStateIndex openBranchAnalysisStateIndex(IProjectId projectId) throws StorageException {
		return openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectId);
	}

	/** Opens the index of the analysis state of the branches of the given project. */
	public BranchAnalysisStateIndex openBranchAnalysisStateIndex(String projectIdOrAlias) throws StorageException {
		return openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectIdOrAlias);
	}

	/**
	 * Opens the analysis progress index of the given project; for the maintenance project
	 * ({@link SchedulingConstants#MAINTENANCE_PROJECT_NAME}) the global one.
	 */
	public AnalysisProgressIndexBase openProgressIndex(String projectIdOrAlias) throws StorageException {
		if (SchedulingConstants.MAINTENANCE_PROJECT_NAME.equals(projectIdOrAlias)) {
			return openGlobalIndex(GlobalAnalysisProgressIndex.class);
		}
		return openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, projectIdOrAlias);
	}

	/** Opens the analysis progress index of the given project. */
	public AnalysisProgressIndexBase openProgressIndex(IProjectId projectId) throws StorageException {
		return openProgressIndex(projectId.toString());
	}

	/**
	 * Opens the performance index of the given project; for the maintenance project
	 * ({@link SchedulingConstants#MAINTENANCE_PROJECT_NAME}) the global one.
	 */
	public PerformanceIndexBase openPerformanceIndex(String projectIdOrAlias) throws StorageException {
		if (SchedulingConstants.MAINTENANCE_PROJECT_NAME.equals(projectIdOrAlias)) {
			return openGlobalIndex(GlobalPerformanceIndex.class);
		}
		return openNonHistorizedProjectIndex(ProjectPerformanceIndex.class, projectIdOrAlias);
	}

	/** Opens the performance index of the given project. */
	public PerformanceIndexBase openPerformanceIndex(IProjectId projectId) throws StorageException {
		return openPerformanceIndex(projectId.toString());
	}

	/** Stores the given schema as the index schema of the given project. */
	public void saveProjectIndexSchema(IProjectId projectId, IndexSchema schema) throws StorageException {
		saveProjectIndexSchema(projectId.toString(), schema);
	}

	/** Stores the given schema as the index schema of the given project. */
	public void saveProjectIndexSchema(String projectIdOrAlias, IndexSchema schema) throws StorageException {
		String name = storageSystemName(projectIdOrAlias);
		schema.save(rawStorageSystemProvider.openStorageSystem(name),
				getStorageSystemCacheProvider(name).getCacheAccess(IndexSchemaCache.class));
	}

	/**
	 * Opens a handle for reading the given project from a consistent snapshot of the storage: a copy of the stores
	 * with caches of its own. Storages that cannot take snapshots give a handle that reads the live data
	 * ({@link SnapshotReadHandle#isSnapshot()} is false).
	 */
	public SnapshotReadHandle openSnapshotReadHandle(IProjectId projectId) throws StorageException, IOException {
		Optional<ISnapshotBackupCapability> capability = rawStorageSystemProvider
				.getCapability(ISnapshotBackupCapability.class);
		if (capability.isEmpty()) {
			return new SnapshotReadHandle(this, false);
		}
		PartitionedStorageSystem snapshot = new PartitionedStorageSystem(new InMemoryStore());
		capability.get().createSnapshotBackup(new ISnapshotBackupCapability.ISnapshotConsumer() {

			private @Nullable IStore store;

			@Override
			public void startStore(String partitionName, String storeName) throws IOException {
				try {
					store = snapshot.openStorageSystem(partitionName).openStore(storeName);
				} catch (StorageException e) {
					throw new IOException(e);
				}
			}

			@Override
			public void writeKeyValue(byte[] key, byte[] value) throws IOException {
				try {
					store.put(key, value);
				} catch (StorageException e) {
					throw new IOException(e);
				}
			}

			@Override
			public void endStore() {
				store = null;
			}
		});
		LocalMessageBroker snapshotBroker = new LocalMessageBroker();
		return new SnapshotReadHandle(new IndexLayer(snapshot, StorageCacheRegistry.createCacheProvider(snapshotBroker),
				snapshotBroker, storageDirectory), true);
	}

	/** Handle for reads from a snapshot; closing it releases the snapshot. */
	public static class SnapshotReadHandle implements AutoCloseable {

		/** The index layer reading from the snapshot. */
		private final IndexLayer indexLayer;

		/** Whether the reads come from a snapshot (and not from the live data). */
		private final boolean snapshot;

		/** Constructor. */
		public SnapshotReadHandle(IndexLayer indexLayer, boolean snapshot) {
			this.indexLayer = indexLayer;
			this.snapshot = snapshot;
		}

		/** Returns the index layer that reads from the snapshot. */
		public IndexLayer getIndexLayer() {
			return indexLayer;
		}

		/** Whether the reads come from a snapshot (and not from the live data). */
		public boolean isSnapshot() {
			return snapshot;
		}

		/** Releases the snapshot. */
		@Override
		public void close() {
			// a snapshot is an in-memory copy, released with the handle; reads from the live data hold nothing
		}
	}
}
