package org.solmerio.engine.index.configuration.project;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.trigger.IPostRevisionAnalysisTrigger;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogDigestIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex.EMetricSchemaType;
import com.melnevo.core.analysis.trigger.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.persistence.index.IMountableStorageIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexValidationUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Serves as helper class during the creation of a project intended to aggregate
 * all relevant information of a project configuration that is of relevance when
 * creating the configured project.
 */
public class ProjectCreationProxy implements ConnectorDescriptorBase.IIndexCreator {

	// Basic project information

	/** The configuration of the project being created. */
	private final ProjectConfiguration projectConfiguration;
	/** Project ID */
	private final String projectId;
	/** project ID of the parent project if it exists */
	private final String parentProjectId;
	/** Full project name */
	private String fullName;
	/** Project description */
	private String description = "";
	/** The configuration the project had before, or null if it is new. */
	private @Nullable ProjectConfiguration previousProjectConfiguration;
	/** The triggers the project had before, or null if they are not available. */
	private @Nullable List<AnalysisTrigger> previousTriggers;

	/**
	 * The index schema describing the index storages generated within this project.
	 * Initially, this contains the meta index, the trigger index and the project's
	 * log and commit indexes.
	 */
	private final IndexSchema schema = new IndexSchema();

	/** The descriptions of the triggers by their ids, in the order of their creation. */
	private final Map<TriggerId<?>, TriggerDescription> triggerDescriptions = new LinkedHashMap<>();

	/** The findings schema of each code scope. */
	private final Map<CodeScopeName, FindingsSchema> findingsSchemas = new LinkedHashMap<>();

	/** Pair lists (per code scope) that allow to lookup the description for a particular finding id. */
	private final Map<CodeScopeName, PairList<String, FindingTypeDescription>> findingTypeDescriptions = new LinkedHashMap<>();

	/** Saves the idx schema of all code metrics for the currently build project */
	private final MetricSchemaProxy codeMetricSchemaProxy;

	/** Saves the idx schema of all process metrics for the currently build project */
	private final MetricSchemaProxy processMetricSchemaProxy;

	/** Saves the idx schema of test execution metrics for the currently build project */
	private final MetricSchemaProxy testExecutionMetricSchemaProxy;

	/** Saves the idx schema of work item metrics for the currently build project */
	private final MetricSchemaProxy workItemMetricSchemaProxy;

	/**
	 * Meta index entries to be set. Duplicate classes are rejected in
	 * {@link #addMetaIndexEntry(Serializable)}.
	 */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();

	/** The set of programming languages that the current project configuration contains operations for */
	private final Set<ELanguage> languages = new HashSet<>();
	/** The post revision analysis triggers by the {@link EAnalysisState} in which they run. */
	private final SetMap<EAnalysisState, TriggerId<? extends IPostRevisionAnalysisTrigger>> postRevisionAnalysisTriggersByAnalysisState = new SetMap<>();

	/**
	 * Constructor for the project of the given configuration, whose code scopes have their analysis profiles embedded
	 * and whose parent project (if any) is given by its internal id.
	 */
	public ProjectCreationProxy(ProjectConfiguration projectConfiguration) {
		this.projectConfiguration = projectConfiguration;
		this.projectId = projectConfiguration.getInternalId().toString();
		IProjectId parentId = projectConfiguration.getParentProjectId();
		this.parentProjectId = parentId == null ? null : parentId.toString();
		this.fullName = projectConfiguration.getName();
		this.description = StringUtils.emptyIfNull(projectConfiguration.getDescription());
		for (CodeScopeName codeScopeName : projectConfiguration.getCodeScopeNames()) {
			findingsSchemas.put(codeScopeName, new FindingsSchema());
			findingTypeDescriptions.put(codeScopeName, new PairList<>());
		}

		// The parent id is recorded in the schema before any entries are added. Null means the
		// project has no parent.
		schema.setParentProjectId(parentProjectId);

		codeMetricSchemaProxy = new MetricSchemaProxy(this.projectId);
		processMetricSchemaProxy = new MetricSchemaProxy(this.projectId);
		testExecutionMetricSchemaProxy = new MetricSchemaProxy(this.projectId);
		workItemMetricSchemaProxy = new MetricSchemaProxy(this.projectId);

		// add special indexes to schema
		schema.updateProjectEntry(MetaIndex.class);
		schema.updateProjectEntry(TriggerIndex.class);
		schema.updateProjectEntry(CommitDescriptorIndex.class);
		schema.updateProjectEntry(ProjectWorkerLogIndex.class);
		schema.updateProjectEntry(ProjectWorkerLogDigestIndex.class);
		schema.updateProjectEntry(ProjectCriticalEventWorkerLogIndex.class);
		schema.updateProjectEntry(ProjectServiceLogIndex.class);
		schema.updateProjectEntry(ProjectCriticalEventLogIndex.class);
		schema.updateProjectEntry(ProjectJavaScriptErrorLogIndex.class);
		
		// The configured languages (those of the code scopes' profiles) are copied into the set.
		// The getter below returns the live set.
		languages.addAll(projectConfiguration.getConfiguredLanguages());
	}

	/** Returns the project's id. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the internal id of the project. */
	public InternalProjectId getInternalId() {
		return projectConfiguration.getInternalId();
	}

	/** Returns the public ids of the project. */
	public UnmodifiableList<PublicProjectId> getPublicIds() {
		return projectConfiguration.getPublicIds();
	}

	/** Returns the id under which the project's data is kept in an external storage. */
	public ExternalStorageProjectMappingId getExternalId() {
		return projectConfiguration.getExternalStorageProjectMappingId();
	}

	/** Returns the configuration of the project being created. */
	public ProjectConfiguration getNewProjectConfiguration() {
		return projectConfiguration;
	}

	/** Returns the code scopes of the project. */
	public List<CodeScope> getCodeScopes() {
		return projectConfiguration.getCodeScopes();
	}

	/** Returns the names of the code scopes of the project. */
	public List<CodeScopeName> getCodeScopeNames() {
		return List.copyOf(projectConfiguration.getCodeScopeNames());
	}

	/** Returns the languages configured per code scope (those of the code scope's analysis profile). */
	public CodeScopeAware<Set<ELanguage>> getConfiguredLanguages() {
		CodeScopeAware<Set<ELanguage>> languagesPerCodeScope = CodeScopeAware.empty();
		for (CodeScope codeScope : getCodeScopes()) {
			AnalysisProfile profile = codeScope.getEmbeddedProfile();
			Set<ELanguage> codeScopeLanguages = Set.of();
			if (profile != null) {
				codeScopeLanguages = profile.getLanguages();
			}
			languagesPerCodeScope.setValue(codeScope.getName(), codeScopeLanguages);
		}
		return languagesPerCodeScope;
	}

	/**
	 * Returns the set of configured languages configured as part of the project configuration operations (those of
	 * any code scope).
	 */
	public Set<ELanguage> getAllConfiguredLanguages() {
		return languages;
	}

	/** Returns this proxy in the role that creates the triggers of connectors. */
	public ConnectorDescriptorBase.ITriggerCreator getTriggerCreator() {
		return new ConnectorDescriptorBase.ITriggerCreator() {

			@Override
			public void createTrigger(TriggerBuilder<?> triggerBuilder) throws ProjectConfigurationException {
				ProjectCreationProxy.this.createTrigger(triggerBuilder);
			}

			@Override
			public boolean isTriggerAlreadyCreated(TriggerId<?> triggerId) {
				return ProjectCreationProxy.this.isTriggerAlreadyCreated(triggerId);
			}

			@Override
			public void addPrivilegedPostRevisionAnalysisTrigger(EAnalysisState state,
					TriggerId<? extends PostRevisionAnalysisTriggerBase> triggerId) {
				ProjectCreationProxy.this.addPrivilegedPostRevisionAnalysisTrigger(state, triggerId);
			}

			@Override
			public ProjectConfiguration getNewProjectConfiguration() {
				return projectConfiguration;
			}

			@Override
			public List<CodeScope> getCodeScopes() {
				return ProjectCreationProxy.this.getCodeScopes();
			}

			@Override
			public Collection<ELanguage> getConfiguredLanguages() {
				return getAllConfiguredLanguages();
			}

			@Override
			public Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier) {
				return ProjectCreationProxy.this.getConnectorFromPreviousConfiguration(connectorIdentifier);
			}

			@Override
			public @Nullable List<AnalysisTrigger> getPreviousTriggers() {
				return previousTriggers;
			}
		};
	}

	/** Sets the configuration and the triggers the project had before (when it is recreated). */
	public void setPreviousProject(ProjectConfiguration previousProjectConfiguration,
			@Nullable List<AnalysisTrigger> previousTriggers) {
		this.previousProjectConfiguration = previousProjectConfiguration;
		this.previousTriggers = previousTriggers;
	}

	public Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier) {
		if (previousProjectConfiguration == null) {
			return Optional.empty();
		}
		return previousProjectConfiguration.getConnectors().stream()
				.filter(connector -> connectorIdentifier.equals(connector.getIdentifier())).findFirst();
	}

	public @Nullable List<AnalysisTrigger> getPreviousTriggers() {
		return previousTriggers;
	}

	/**
	 * Creates a new index of indexClass, if necessary.
	 *
	 * @throws IllegalArgumentException if the index definition is invalid or incompatible with an existing definition
	 *                                  of the same name.
	 */
	@Override
	public synchronized void createProjectIndex(Class<? extends IProjectIndex> indexClass) {
		createProjectIndexInternal(indexClass, Optional.empty());
	}

	/**
	 * Creates a new index of indexClass with the given store key, if necessary.
	 *
	 * @throws IllegalArgumentException if the index definition is invalid or
	 *                                       incompatible with an existing
	 *                                       definition of the same name.
	 */
	@Override
	public synchronized void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass,
			String indexName) {
		createProjectIndexInternal(indexClass, Optional.of(indexName));
	}

	/** See {@link #createProjectIndex(Class)}. */
	private synchronized void createProjectIndexInternal(Class<? extends IStorageIndex> indexClass,
			Optional<String> indexName) {

		Index indexAnnotation = ReflectionUtils.getAnnotation(indexClass, Index.class);

		// Dynamic names override the annotation name, so one index class can be registered under
		// several store keys.
		String entryName = indexName.orElse(indexAnnotation.name());

		IndexValidationUtils.validateIndexClass(indexClass);

		SchemaEntry entry = new SchemaEntry(indexClass, indexAnnotation);

		SchemaEntry existing = schema.getEntry(entryName);

		// Registering the same index again is allowed only if the new entry equals the existing
		// one. This makes repeated creation calls idempotent.
		validateSchemaEntry(indexClass, entryName, entry, existing);

		schema.updateWithSchemaEntry(entryName, entry);
	}

	/** Throws an {@link IllegalArgumentException} on invalid schema entries. */
	private static void validateSchemaEntry(Class<? extends IStorageIndex> indexClass, String entryName,
			SchemaEntry entry, SchemaEntry existing) {
		// A null existing entry means the name is new. Any difference from an existing entry is
		// rejected, not merged.
		if (existing != null && !existing.equals(entry)) {
			throw new IllegalArgumentException("Incompatible definitions for index " + entryName);
		}

		boolean entryIsMountable = entry.getStorageOptions().contains(EStorageOption.MOUNTABLE);
		boolean indexClassIsMountable = IMountableStorageIndex.class.isAssignableFrom(indexClass);

		// The MOUNTABLE storage option and the IMountableStorageIndex interface must appear
		// together. A mismatch in either direction is an error.
		if (entryIsMountable && !indexClassIsMountable) {
			throw new IllegalArgumentException("Index " + entryName + " uses storage option "
					+ EStorageOption.MOUNTABLE + " but doesn't implement the "
					+ IMountableStorageIndex.class.getSimpleName() + " interface.");
		} else if (indexClassIsMountable && !entryIsMountable) {
			throw new IllegalArgumentException("Index " + entryName + " implements the "
					+ IMountableStorageIndex.class.getSimpleName() + " interface but doesn't use the storage option "
					+ EStorageOption.MOUNTABLE);
		}
	}

	/**
	 * Creates a new trigger. The trigger must have a distinct id within this configuration.
	 * 
	 * @throws ProjectConfigurationException if a duplicate trigger id is detected.
	 */
	public void createTrigger(TriggerBuilder<?> triggerBuilder) throws ProjectConfigurationException {
		TriggerDescription triggerDescription = triggerBuilder.toTriggerDescription();
		TriggerId<?> triggerId = triggerDescription.getTriggerId();
		// The id is reserved together with its description, so a rejected trigger leaves the
		// stored descriptions untouched.
		if (triggerDescriptions.putIfAbsent(triggerId, triggerDescription) != null) {
			throw new ProjectConfigurationException(
					"Trigger " + triggerId + " already used in project " + this.projectId);
		}
	}

	/**
	 * Creates a post revision analysis trigger (see {@link #createTrigger(TriggerBuilder)}) that runs after a revision
	 * was analyzed in one of the given analysis states.
	 */
	public void createPostRevisionAnalysisTrigger(TriggerBuilder<? extends IPostRevisionAnalysisTrigger> triggerBuilder,
			EAnalysisState... analysisStates) throws ProjectConfigurationException {
		createTrigger(triggerBuilder);
		for (EAnalysisState analysisState : analysisStates) {
			postRevisionAnalysisTriggersByAnalysisState.add(analysisState, triggerBuilder.getTriggerId());
		}
	}

	/** Checks if the trigger with the given id is already created. */
	public boolean isTriggerAlreadyCreated(TriggerId<?> triggerId) {
		return triggerDescriptions.containsKey(triggerId);
	}

	/** Checks if the project index has already been created. */
	public boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> indexClass) {
		// This uses only the annotation name, so indexes created under a dynamic name are not
		// found through their class.
		String storeKey = ReflectionUtils.getAnnotation(indexClass, Index.class).name();
		return schema.getEntry(storeKey) != null;
	}

	/** Adds a meta index entry. */
	public void addMetaIndexEntry(Serializable entry) throws ProjectConfigurationException {
		for (Serializable existingEntry : metaIndexEntries) {
			// Entries are keyed by their exact runtime class, which is also the meta index key.
			// Subclasses count as distinct.
			if (existingEntry.getClass().equals(entry.getClass())) {
				throw new ProjectConfigurationException(
						"Attempting to store two meta index entries for class " + entry.getClass());
			}
		}

		metaIndexEntries.add(entry);
	}

	/**
	 * This methods compiles the trigger, which fails if there are schema violations
	 * like shared indexes with different schema entries.
	 */
	public void checkConsistency(SchemaAwareStorageSystem globalStorageSystem)
			throws TriggerCompilationException, ProjectConfigurationException {
		// Rollback support is checked before the storage options and before the triggers are
		// compiled, so its errors are reported first.
		checkRollbackSupport();

		// Check for invalid storage options in the schema of this project
		for (String entryName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(entryName);
			UnmodifiableSet<EStorageOption> storageOptions = entry.getStorageOptions();
			// A mountable index also requires the BACKUP option.
			if (storageOptions.contains(EStorageOption.MOUNTABLE)
					&& !storageOptions.contains(EStorageOption.BACKUP)) {
				throw new ProjectConfigurationException("Invalid schema entry " + entryName + " for index class "
						+ entry.getIndexClass() + ". Index uses the " + EStorageOption.MOUNTABLE.name()
						+ " storage option but doesn't use the required storage option "
						+ EStorageOption.BACKUP.name() + ".");
			}
		}

		// Compiling against both the project schema and the global schema detects triggers whose
		// shared indexes have conflicting definitions.
		IndexSchema globalSchema;
		try {
			globalSchema = globalStorageSystem.getSchema();
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not read the global schema", e);
		}
		TriggerCompiler compiler = new TriggerCompiler(schema, globalSchema);
		compiler.compile(triggerDescriptions.values());
	}

	/**
	 * This method checks whether rollback is supported for all stores in the schema.
	 */
	private void checkRollbackSupport() throws ProjectConfigurationException {
		for (String entryName : schema.getEntryNames()) {
			try {
				if (!StoreRollbackUtils.supportsRollback(schema.getEntry(entryName))) {
					throw new ProjectConfigurationException("No rollback support found for store " + entryName);
				}
			} catch (StorageException e) {
				throw new ProjectConfigurationException("Could not determine rollback support for store " + entryName,
						e);
			}
		}
	}

	/**
	 * Stores all information of the currently created project
	 * 
	 * @param assumeExisting indicates that the project is already existing; its
	 *                       triggers are replaced but metric schemas, findings
	 *                       schema and meta index entries are not written
	 */
	public void createProject(IndexLayer indexLayer, boolean assumeExisting) throws StorageException {
		InternalProjectId internalId = projectConfiguration.getInternalId();
		// The schema must be saved before the storage system is opened, because the indexes opened
		// below are resolved through it.
		indexLayer.saveProjectIndexSchema(internalId, schema);

		SchemaAwareStorageSystem storageSystem = indexLayer.openProjectStorageSystem(internalId);
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// The parent is expected as internal id; the creator resolves public parent ids beforehand.
		InternalProjectId internalParentId = projectConfiguration.getParentProjectId() instanceof InternalProjectId parent
				? parent
				: null;
		projectIndex.setProject(
				new ProjectInfo(internalId, projectConfiguration.getExternalStorageProjectMappingId(), fullName,
						projectConfiguration.getPublicIds(), internalParentId, description, DateUtils.getNow().getTime(),
						projectConfiguration.getPreselectedUIBranch(), null));

		TriggerIndex triggerIndex = storageSystem.openProjectIndex(TriggerIndex.class, null);
		if (assumeExisting) {
			// For an existing project, old triggers are cleared first so that renamed or removed
			// triggers do not remain alongside the new set.
			triggerIndex.removeAllTriggers();
		}
		triggerIndex.setTriggers(triggerDescriptions.values());
		triggerIndex.setPostRevisionAnalysisTriggers(postRevisionAnalysisTriggersByAnalysisState);

		if (!assumeExisting) {
			codeMetricSchemaProxy.persistTo(storageSystem.openProjectIndex(MetricSchemaIndex.class,
					EMetricSchemaType.CODE.getIndexName(), HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));
			processMetricSchemaProxy.persistTo(storageSystem.openProjectIndex(MetricSchemaIndex.class,
					EMetricSchemaType.PROCESS.getIndexName(),
					HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));
			testExecutionMetricSchemaProxy.persistTo(
					storageSystem.openProjectIndex(MetricSchemaIndex.class, EMetricSchemaType.TEST_EXECUTION.getIndexName(),
							HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));
			workItemMetricSchemaProxy.persistTo(storageSystem.openProjectIndex(MetricSchemaIndex.class,
					EMetricSchemaType.WORK_ITEM.getIndexName(), HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));

			FindingsSchemaIndex findingsSchemaIndex = storageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
			for (Map.Entry<CodeScopeName, FindingsSchema> findingsSchema : findingsSchemas.entrySet()) {
				findingsSchemaIndex.setFindingsSchema(findingsSchema.getValue(), findingsSchema.getKey());
				findingsSchemaIndex.setFindingTypeDescriptions(findingsSchema.getKey(),
						findingTypeDescriptions.get(findingsSchema.getKey()));
			}

			addMetaIndexEntries(storageSystem);
		}
	}

	/** Creates the meta index entries defined in this project configuration. */
	private void addMetaIndexEntries(SchemaAwareStorageSystem storageSystem) throws StorageException {
		MetaIndex metaIndex = storageSystem.openProjectIndex(MetaIndex.class, null);

		for (Serializable entry : metaIndexEntries) {
			metaIndex.setValue(entry, entry.getClass());
		}
	}

	/** Adds an entry to the findings schema (of all code scopes) for the findings index */
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup,
			FindingDescriptor description) {
		for (CodeScopeName codeScopeName : findingsSchemas.keySet()) {
			addFindingsSchemaEntry(analysisCategory, analysisGroup, description, codeScopeName);
		}
	}

	/** Adds an entry to the findings schema of the given code scope for the findings index */
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup,
			FindingDescriptor description, CodeScopeName codeScopeName) {

		// Disabled finding types are left out of both the schema and the description list.
		if (description.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		String findingTypeId = IndexFinding.makeFindingTypeId(analysisCategory, analysisGroup);
		addFindingsSchemaEntryForCodeScope(findingTypeId, description, codeScopeName);
	}

	/** Adds an entry with the given finding type id to the findings schema (of all code scopes), unless it is disabled. */
	public void addFindingsSchemaEntry(String findingTypeId, FindingDescriptor description) {
		if (description.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		for (CodeScopeName codeScopeName : findingsSchemas.keySet()) {
			addFindingsSchemaEntryForCodeScope(findingTypeId, description, codeScopeName);
		}
	}

	/** Adds the mapping and the description of the finding type to the findings schema of the code scope. */
	private void addFindingsSchemaEntryForCodeScope(String findingTypeId, FindingDescriptor description,
			CodeScopeName codeScopeName) {
		// The mapping and the description are kept in step. Each added type id gets exactly one
		// entry in both.
		findingsSchemas.computeIfAbsent(codeScopeName, name -> new FindingsSchema()).addMapping(findingTypeId,
				description);
		findingTypeDescriptions.computeIfAbsent(codeScopeName, name -> new PairList<>()).add(findingTypeId,
				new FindingTypeDescription(description));
	}

	/** Applies a modifier to all triggers. */
	public void applyModifier(ProjectConfigurationModifierBase modifier) {
		for (Map.Entry<TriggerId<?>, TriggerDescription> trigger : triggerDescriptions.entrySet()) {
			TriggerDescription modifiedDescription = modifier.updateTrigger(trigger.getKey(), trigger.getValue());
			// A null result from the modifier keeps the original description. The trigger ids
			// are never changed.
			if (modifiedDescription != null) {
				trigger.setValue(modifiedDescription);
			}
		}
	}

	/** Returns the {@link MetricSchemaProxy} that saves the used code metrics. */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchemaProxy;
	}

	/**
	 * Returns the {@link MetricSchemaProxy} that saves the used process metrics.
	 */
	public MetricSchemaProxy getProcessMetricSchema() {
		return processMetricSchemaProxy;
	}

	/**
	 * Returns the {@link MetricSchemaProxy} that saves the used test metrics.
	 */
	public MetricSchemaProxy getTestExecutionMetricsSchema() {
		return testExecutionMetricSchemaProxy;
	}

	/** Returns the {@link MetricSchemaProxy} that saves the used work item metrics. */
	public MetricSchemaProxy getWorkItemMetricSchema() {
		return workItemMetricSchemaProxy;
	}

	/** Adds a {@link PostRevisionAnalysisTriggerBase} that has to be executed for the {@link EAnalysisState}. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState, Class<? extends PostRevisionAnalysisTriggerBase> postRevisionAnalysisTriggerClass) {
		addPrivilegedPostRevisionAnalysisTrigger(analysisState, TriggerId.ofPrivilegedTrigger(postRevisionAnalysisTriggerClass));
	}

	/**
	 * Adds the privileged post revision analysis trigger with the given id, which has to be executed for the
	 * {@link EAnalysisState}. The same trigger is added only once per state.
	 */
	public void addPrivilegedPostRevisionAnalysisTrigger(EAnalysisState analysisState,
			TriggerId<? extends PostRevisionAnalysisTriggerBase> triggerId) {
		postRevisionAnalysisTriggersByAnalysisState.add(analysisState, triggerId);
	}
}
