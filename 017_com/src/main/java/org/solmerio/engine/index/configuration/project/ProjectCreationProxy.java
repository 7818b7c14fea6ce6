package org.solmerio.engine.index.configuration.project;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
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
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ProjectInfo;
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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Serves as helper class during the creation of a project intended to aggregate
 * all relevant information of a project configuration that is of relevance when
 * creating the configured project.
 */
public class ProjectCreationProxy {

	// Basic project information

	/** Project ID */
	private final String projectId;
	/** project ID of the parent project if it exists */
	private final String parentProjectId;
	/** Project alias (short name) */
	private String alias;
	/** Full project name */
	private String fullName;
	/** Project description */
	private String description = "";

	/**
	 * The index schema describing the index storages generated within this project.
	 * Initially, this contains the meta index, the trigger index and the project's
	 * log and commit indexes.
	 */
	private final IndexSchema schema = new IndexSchema();

	/** Set to keep track of already used trigger names. */
	private final Set<String> triggerNames = new HashSet<>();
	/**
	 * Pairs holding the triggers' names and descriptions. Note that a pair list is
	 * used to stay as close as possible to the project configuration, which is
	 * realized as key/value pairs, too.
	 */
	private final PairList<String, String> triggerDescriptions = new PairList<>();

	/** The findings schema. */
	private final FindingsSchema findingsSchema = new FindingsSchema();

	/** Pair list that allows to lookup the description for a particular finding id. */
	private final PairList<String, FindingTypeDescription> findingTypeDescriptions = new PairList<>();

	/** Saves the idx schema of all code metrics for the currently build project */
	private final MetricSchemaProxy codeMetricSchemaProxy;

	/** Saves the idx schema of all process metrics for the currently build project */
	private final MetricSchemaProxy processMetricSchemaProxy;

	/** Saves the idx schema of test execution metrics for the currently build project */
	private final MetricSchemaProxy testExecutionMetricSchemaProxy;

	/**
	 * Meta index entries to be set. Duplicate classes are rejected in
	 * {@link #addMetaIndexEntry(Serializable)}.
	 */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();

	/** The set of programming languages that the current project configuration contains operations for */
	private final Set<ELanguage> languages = new HashSet<>();
	/** The list of {@link PostRevisionAnalysisTriggerBase} and the corresponding {@link EAnalysisState}. */
	private final PairList<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> postRevisionAnalysisTriggersByAnalysisState = new PairList<>();

	/** Constructor */
	public ProjectCreationProxy(String projectId, String parentProjectId, Collection<ELanguage> configuredLanguages) {
		this.projectId = projectId;
		this.parentProjectId = parentProjectId;
		// The full name defaults to the id until setFullName is called.
		this.fullName = projectId;

		// The parent id is recorded in the schema before any entries are added. Null means the
		// project has no parent.
		schema.setParentProjectId(parentProjectId);

		codeMetricSchemaProxy = new MetricSchemaProxy(this.projectId);
		processMetricSchemaProxy = new MetricSchemaProxy(this.projectId);
		testExecutionMetricSchemaProxy = new MetricSchemaProxy(this.projectId);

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
		
		// The configured languages are copied into the set, so later changes to the caller's
		// collection do not affect this proxy. The getter below returns the live set.
		languages.addAll(configuredLanguages);
	}

	/** Returns the project's id. */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Returns the set of configured languages configured as part of the project configuration operations.
	 */
	public Set<ELanguage> getConfiguredLanguages() {
		return languages;
	}

	/** Sets the full project name. */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** Sets the user-defined short alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Sets the project's description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Creates a new index of indexClass, if necessary.
	 */
	public synchronized void createProjectIndex(Class<? extends IProjectIndex> indexClass)
			throws ProjectConfigurationException {
		createProjectIndexInternal(indexClass, Optional.empty());
	}

	/**
	 * Creates a new index of indexClass with the given store key, if necessary.
	 *
	 * @throws ProjectConfigurationException if the index definition is invalid or
	 *                                       incompatible with an existing
	 *                                       definition of the same name.
	 */
	public synchronized void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass,
			String indexName)
			throws ProjectConfigurationException {
		createProjectIndexInternal(indexClass, Optional.of(indexName));
	}

	/** See {@link #createProjectIndex(Class)}. */
	private synchronized void createProjectIndexInternal(Class<? extends IStorageIndex> indexClass,
			Optional<String> indexName)
			throws ProjectConfigurationException {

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

	/** Throws a {@link ProjectConfigurationException} on invalid schema entries. */
	private static void validateSchemaEntry(Class<? extends IStorageIndex> indexClass, String entryName,
			SchemaEntry entry, SchemaEntry existing) throws ProjectConfigurationException {
		// A null existing entry means the name is new. Any difference from an existing entry is
		// rejected, not merged.
		if (existing != null && !existing.equals(entry)) {
			throw new ProjectConfigurationException("Incompatible definitions for index " + entryName);
		}

		boolean entryIsMountable = entry.getStorageOptions().contains(EStorageOption.MOUNTABLE);
		boolean indexClassIsMountable = IMountableStorageIndex.class.isAssignableFrom(indexClass);

		// The MOUNTABLE storage option and the IMountableStorageIndex interface must appear
		// together. A mismatch in either direction is an error.
		if (entryIsMountable && !indexClassIsMountable) {
			throw new ProjectConfigurationException("Index " + entryName + " uses storage option "
					+ EStorageOption.MOUNTABLE + " but doesn't implement the "
					+ IMountableStorageIndex.class.getSimpleName() + " interface.");
		} else if (indexClassIsMountable && !entryIsMountable) {
			throw new ProjectConfigurationException("Index " + entryName + " implements the "
					+ IMountableStorageIndex.class.getSimpleName() + " interface but doesn't use the storage option "
					+ EStorageOption.MOUNTABLE);
		}
	}

	/**
	 * Creates a new trigger using the standard block name. The trigger must have a
	 * distinct name within this configuration.
	 * 
	 * @throws ProjectConfigurationException if a duplicate trigger name is detected.
	 */
	public void createTrigger(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		createTrigger(triggerBuilder, null);
	}

	/**
	 * Checks if the trigger is already created. The string is the generated trigger
	 * name.
	 */
	public boolean isTriggerAlreadyCreated(String trigger) {
		return triggerNames.contains(trigger);
	}

	/** Checks if the project index has already been created. */
	public boolean isProjectIndexAlreadyCreated(Class<? extends IProjectIndex> indexClass) {
		// This uses only the annotation name, so indexes created under a dynamic name are not
		// found through their class.
		String storeKey = ReflectionUtils.getAnnotation(indexClass, Index.class).name();
		return schema.getEntry(storeKey) != null;
	}

	/**
	 * Creates a new trigger. This method will construct the trigger name
	 * automatically and return the full name.
	 * 
	 * If newBlockName is empty, the standard block name is used. Otherwise, it is used to generate the
	 * trigger block name.
	 * In either case, the trigger must have a distinct name within this configuration.
	 * 
	 * @param newBlockName optional block name of the trigger.
	 * 
	 * @throws ProjectConfigurationException if a duplicate trigger name is
	 *                                                detected.
	 */
	public String createTrigger(TriggerBuilder triggerBuilder, String newBlockName)
			throws ProjectConfigurationException {
		String triggerName = triggerBuilder.getSimpleBlockName();

		if (!StringUtils.isEmpty(newBlockName)) {
			// The plain block name from the builder is the default. A non-empty newBlockName is
			// combined with it into the final name.
			triggerName = TriggerBuilder.buildTriggerName(newBlockName, triggerName);
		}

		// Set.add returns false on a duplicate. The name is reserved before its description is
		// stored, so a rejected trigger leaves triggerDescriptions untouched.
		if (!triggerNames.add(triggerName)) {
			throw new ProjectConfigurationException(
					"Trigger name " + triggerName + " already used in project " + this.projectId);
		}
		triggerDescriptions.add(triggerName, triggerBuilder.toTriggerDescription());

		return triggerName;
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
		TriggerCompiler compiler = new TriggerCompiler(schema, globalStorageSystem.getSchema());
		compiler.compile(triggerDescriptions);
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
		// The schema must be saved before the storage system is opened, because the indexes opened
		// below are resolved through it.
		indexLayer.saveProjectIndexSchema(projectId, schema);

		SchemaAwareStorageSystem storageSystem = indexLayer.openProjectStorageSystem(projectId);
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		projectIndex.setProject(
				new ProjectInfo(projectId, fullName, alias, parentProjectId, description,
						DateUtils.getNow().getTime()));

		TriggerIndex triggerIndex = storageSystem.openProjectIndex(TriggerIndex.class, null);
		if (assumeExisting) {
			// For an existing project, old triggers are cleared first so that renamed or removed
			// triggers do not remain alongside the new set.
			triggerIndex.removeAllEntries();
		}
		triggerIndex.setValues(triggerDescriptions);
		for (Pair<EAnalysisState, Class<? extends PostRevisionAnalysisTriggerBase>> trigger : postRevisionAnalysisTriggersByAnalysisState) {
			triggerIndex.addPostRevisionAnalysisTrigger(trigger.getFirst(), trigger.getSecond());
		}

		if (!assumeExisting) {
			codeMetricSchemaProxy.persistTo(storageSystem.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
					HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));
			processMetricSchemaProxy.persistTo(storageSystem.openProjectIndex(
					ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE,
					"process-metric-schema",
					HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));
			testExecutionMetricSchemaProxy.persistTo(
					storageSystem.openProjectIndex(MetricSchemaIndex.class, "test-execution-metric-schema",
							HistoryAccessOption.readHeadWriteTimestampUnbranched(1L)));

			FindingsSchemaIndex findingsSchemaIndex = storageSystem.openProjectIndex(FindingsSchemaIndex.class, null);
			findingsSchemaIndex.setFindingsSchema(findingsSchema);
			findingsSchemaIndex.setValues(findingTypeDescriptions);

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

	/** Adds an entry to the findings schema for the findings index */
	public void addFindingsSchemaEntry(String analysisCategory, String analysisGroup,
			FindingDescriptor description) {

		// Disabled finding types are left out of both the schema and the description list.
		if (description.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		String findingTypeId = IndexFinding.makeFindingTypeId(analysisCategory, analysisGroup);
		findingsSchema.addMapping(findingTypeId, description);
		// The mapping and the description are kept in step. Each added type id gets exactly one
		// entry in both.
		findingTypeDescriptions.add(findingTypeId, new FindingTypeDescription(description));
	}

	/** Adds an entry with the given finding type id to the findings schema, unless it is disabled. */
	public void addFindingsSchemaEntry(String findingTypeId, FindingDescriptor description) {
		if (description.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		findingsSchema.addMapping(findingTypeId, description);
		findingTypeDescriptions.add(findingTypeId, new FindingTypeDescription(description));
	}

	/** Applies a modifier to all triggers. */
	public void applyModifier(ProjectConfigurationModifierBase modifier) {
		for (int i = 0; i < triggerDescriptions.size(); ++i) {
			String modifiedDescription = modifier.updateTrigger(this.triggerDescriptions.getFirst(i),
					this.triggerDescriptions.getSecond(i));
			// A null result from the modifier keeps the original description. The trigger names
			// are never changed.
			if (modifiedDescription != null) {
				this.triggerDescriptions.setSecond(i, modifiedDescription);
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

	/** Adds a {@link PostRevisionAnalysisTriggerBase} that has to be executed for the {@link EAnalysisState}. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState analysisState, Class<? extends PostRevisionAnalysisTriggerBase> postRevisionAnalysisTriggerClass) {
		for (int i = 0; i < postRevisionAnalysisTriggersByAnalysisState.size(); i++) {
			// Reference comparison is sufficient for enum constants and Class objects. Only the
			// exact state and class pair is deduplicated.
			if (postRevisionAnalysisTriggersByAnalysisState.getFirst(i) == analysisState && postRevisionAnalysisTriggersByAnalysisState.getSecond(i) == postRevisionAnalysisTriggerClass) {
				// do not add trigger twice
				return;
			}
		}
		postRevisionAnalysisTriggersByAnalysisState.add(analysisState, postRevisionAnalysisTriggerClass);
	}
}
