package org.solmerio.engine.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplateManager;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationHooks;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConnectorChangeSet;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompiler;
import org.solmerio.engine.index.repository.base.CommitTreeConnectorDescriptor;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import com.melnevo.service.admin.SchedulerControlService.ESchedulerCommand;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.apache.logging.log4j.LogManager;
import org.jspecify.annotations.Nullable;

/**
 * Class to create new projects based on a {@link ProjectConfiguration}. The
 * process of project creation involves matching the given analysis profile to
 * the current configuration template and activating and parameterizing the
 * respective analysis configurations in the {@link ProjectCreationProxy}.
 */
public class ProjectCreator {

	/** Index layer. */
	private final IndexLayer indexLayer;

	/** User used for initialization. */
	private final Optional<String> username;

	/** Reason for project initialization. */
	private final ConfigurationInitializationContext.EInitializationReason initializationReason;

	/** The configuration templates of the code scopes of the project. */
	private ConfigurationTemplateManager templateManager;

	/** The analysis profiles of the code scopes of the project. */
	private CodeScopeAware<AnalysisProfile> profiles;

	/** The code scope whose template and profile are currently applied. */
	private CodeScopeName codeScope;

	/** Current configuration template (of {@link #codeScope}). */
	private ConfigurationTemplate template;

	/** Current profile (of {@link #codeScope}). */
	private AnalysisProfile profile;

	/** Current project creation proxy. */
	private ProjectCreationProxy proxy;

	/** Identities of configuration items that changed during creation. */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();

	/** Configuration modifiers that need to be applied to the created project. */
	private final List<ProjectConfigurationModifierBase> configurationModifiers = new ArrayList<>();

	/** Constructor for a creation without a user. */
	public ProjectCreator(IndexLayer indexLayer,
			ConfigurationInitializationContext.EInitializationReason initializationReason) {
		this(indexLayer, Optional.empty(), initializationReason);
	}

	/** Constructor for the given (logged-in) user. */
	public ProjectCreator(IndexLayer indexLayer, String username,
			ConfigurationInitializationContext.EInitializationReason initializationReason) {
		this(indexLayer, Optional.of(username), initializationReason);
	}

	/** Constructor. */
	public ProjectCreator(IndexLayer indexLayer, Optional<String> username,
			ConfigurationInitializationContext.EInitializationReason initializationReason) {
		this.indexLayer = indexLayer;
		this.username = username;
		this.initializationReason = initializationReason;
	}

	/**
	 * Creates a project from the given configuration and persists its
	 * configuration in the {@link MetaIndex}. This method also validates the
	 * {@link ProjectConfiguration}.
	 */
	public void createProject(ProjectConfiguration projectConfiguration)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		createProject(projectConfiguration, true, true);
	}

	/**
	 * Creates a project from the given configuration and persists its
	 * configuration in the {@link MetaIndex}. If the parameter
	 * <code>validateProject</code> is true, the {@link ProjectConfiguration} is
	 * validated (e.g. check for correct credentials).
	 * 
	 * @param reloadTriggers
	 *            whether the scheduler should reload its trigger associations
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers) throws TriggerCompilationException, StorageException, ProjectConfigurationException {

		createProject(projectConfiguration, validateProject, reloadTriggers, validateProject);
	}

	/**
	 * Creates a project from the given configuration (see {@link #createProject(ProjectConfiguration, boolean,
	 * boolean)}); the connectors are validated if validateConnectors is set.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers, boolean validateConnectors)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {

		createOrUpdateProject(projectConfiguration, false, validateProject, reloadTriggers, false,
				validateConnectors, ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	/** Creates or updates the specified project */
	private void createOrUpdateProject(ProjectConfiguration projectConfiguration, boolean assumeExisting,
			boolean validateProject, boolean reloadTriggers, boolean rewriteSchemas, boolean validateConnectors,
			ConnectorChangeSet connectorChangeSet)
			throws TriggerCompilationException, StorageException, ProjectConfigurationException {

		// Name and ids are checked only when creating a project; a refresh passes
		// assumeExisting true and keeps the existing project's identifiers.
		if (!assumeExisting) {
			ProjectConfigurationUtils.checkProjectNameAndIdAndAlias(indexLayer, projectConfiguration);
		}
		projectConfiguration = projectConfiguration.withInternalParentId(indexLayer);
		validateParentProject(projectConfiguration);

		// Determine the profiles that will be instantiated; they are embedded into the code scopes,
		// so the stored configuration holds the profiles that were actually used.
		profiles = projectConfiguration
				.getAnalysisProfilePerScope(indexLayer.openGlobalIndex(AnalysisProfileIndex.class));
		for (CodeScopeName codeScopeName : profiles.getCodeScopeNames()) {
			projectConfiguration.setEmbeddedProfile(profiles.getValue(codeScopeName), codeScopeName);
		}

		// Load the config templates of the code scopes based on their profiles
		templateManager = ConfigRegistry.getInstance().initializeConfigurationTemplateManager(
				profiles.map(AnalysisProfile::getLanguages), profiles.map(AnalysisProfile::getTools),
				projectConfiguration.getCodeScopeNames(), indexLayer.openGlobalStorageSystem());

		// Prepare project creation
		proxy = new ProjectCreationProxy(projectConfiguration);
		if (assumeExisting) {
			setPreviousProject(projectConfiguration);
		}

		// The global storage system is opened a second time here; this handle is used for
		// credentials, the analyses and the consistency check.
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(username.orElse(null), indexLayer,
				globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null), initializationReason);
		// Apply connector configurations
		List<ConnectorDescriptorBase> connectors = createConnectors(projectConfiguration.getConnectors(),
				context, projectConfiguration, validateConnectors, connectorChangeSet);
		// The registered project configurators (e.g. of the external storage) adjust the project
		ProjectConfigurationHooks.getInstance().configureProject(proxy, context, validateProject);

		// apply global options, quality indicators and configuration items
		createAnalyses(globalStorageSystem);

		// create profile-relevant quality indicator options
		applyQualityIndicatorOptions();

		// apply all configuration modifiers
		applyConfigurationModifiers();

		// Check consistency
		proxy.checkConsistency(globalStorageSystem);
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		@Nullable ProjectInfo previousInfo = projectIndex.resolveProject(projectConfiguration.getInternalId());
		// Create project (using the ProjectCreationProxy)
		proxy.createProject(indexLayer, assumeExisting && !rewriteSchemas);

		// Persist the configuration
		writeProjectConfiguration(projectConfiguration);

		// The connector configuration data must be updated by the connectors
		ProjectStorageSystem projectStorageSystem = indexLayer
				.openNonCommitResolvingProjectStorageSystem(projectConfiguration.getInternalId());

		// Connector data goes into the project storage opened after proxy.createProject, so the
		// project already exists when this runs.
		for (ConnectorDescriptorBase connector : connectors) {
			try {
				connector.storeConfigurationData(projectStorageSystem);
			} catch (ConnectorValidationException e) {
				throw new ProjectConfigurationException(e, null);
			}
		}

		setDefaultBranchName(connectors, projectStorageSystem);
		// The project info the proxy stored takes over the default branch, now that it is known, and the state
		// (re-analysing, deleting, ...) of the project's previous info.
		ProjectInfo info = projectIndex.resolveProject(projectConfiguration.getInternalId());
		ProjectInfo updatedInfo = new ProjectInfo(info.getInternalId(), info.getExternalStorageProjectMappingId(),
				info.getName(), info.getPublicIds(), info.getParentProjectId().orElse(null), info.getDescription(),
				info.getCreationTimestamp(), info.getPreselectedUIBranch(),
				projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName());
		if (previousInfo != null) {
			updatedInfo.setReanalyzing(previousInfo.isReanalyzing());
			updatedInfo.setDeleting(previousInfo.isDeleting());
			updatedInfo.setCopyingData(previousInfo.isCopyingData());
			updatedInfo.setConfigurationCompleted(previousInfo.isConfigurationCompleted());
		}
		projectIndex.setProject(updatedInfo);

		// Callers that create many projects can pass false and send one reload at the end.
		if (reloadTriggers) {
			// Tell scheduler to reload its trigger associations
			reloadTriggers();
		}
	}

	/**
	 * Passes the configuration and the (compiled) triggers the project has so far to the proxy, so that connectors can
	 * keep settings derived from their previous configuration. The triggers are not passed if they can't be compiled.
	 */
	private void setPreviousProject(ProjectConfiguration projectConfiguration) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(projectConfiguration.getInternalId());
		ProjectConfiguration previousConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(projectStorageSystem, false);
		if (previousConfiguration == null) {
			return;
		}
		List<AnalysisTrigger> previousTriggers = null;
		try {
			previousTriggers = new TriggerCompiler(projectStorageSystem.getSchema(),
					indexLayer.openGlobalStorageSystem().getSchema())
					.compile(projectStorageSystem.openProjectIndex(TriggerIndex.class, null).getAllTriggers());
		} catch (TriggerCompilationException e) {
			LogManager.getLogger().warn("Could not compile the previous triggers of project {}",
					projectConfiguration.getInternalId(), e);
		}
		proxy.setPreviousProject(previousConfiguration, previousTriggers);
	}

	/** Validates the configured parent project */
	private void validateParentProject(ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException {
		String parentProjectId = projectConfiguration.getParentProjectId() == null ? null
				: projectConfiguration.getParentProjectId().toString();
		if (parentProjectId == null) {
			return;
		}

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// Alias resolution is skipped, so the parent must be given by its actual project id, not
		// by an alias.
		ProjectInfo parentProjectInfo = projectIndex.getProjectWithoutAliasResolution(parentProjectId);
		if (parentProjectInfo == null) {
			throw new ProjectConfigurationException("Parent project with project id " + parentProjectId + " doesn't exist.");
		}

		// Only one level of nesting is allowed; a project that already has a parent cannot be a
		// parent itself.
		if (parentProjectInfo.getParentProjectId().isPresent()) {
			throw new ProjectConfigurationException("Can't use project that has a parent project itself as the parent project.");
		}
	}

	/**
	 * Since Melnevo offers a unified view of multiple repository connectors,
	 * their respective default branch settings need to be consistent over the
	 * scope of a single project. Therefore, default branches are normalized
	 * when being configured in the project configuration, but then a unique
	 * default branch is stored in the {@link CommitDescriptorIndex} of the
	 * project.
	 */
	private static void setDefaultBranchName(List<ConnectorDescriptorBase> connectors,
			ProjectStorageSystem projectStorageSystem) throws ProjectConfigurationException, StorageException {
		boolean defaultBranchWasSet = false;
		for (ConnectorDescriptorBase connector : connectors) {
			// The OR puts the call first so every commit tree connector gets its default branch
			// persisted; with the flag first, short-circuiting would skip all connectors after the
			// first one that returns true.
			defaultBranchWasSet = setDefaultBranchName(projectStorageSystem, connector) || defaultBranchWasSet;
		}

		// For non-commit-tree projects, the default branch name is set
		// explicitly.
		if (!defaultBranchWasSet) {
			// Only reached when no connector is a commit tree connector, including when the
			// connector list is empty, so every project ends up with some default branch name.
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).setDefaultBranchName("default");
		}
	}

	/** Sets the normalized default branch name for commit tree connectors. */
	private static boolean setDefaultBranchName(ProjectStorageSystem projectStorageSystem,
			ConnectorDescriptorBase connector) throws ProjectConfigurationException {
		if (!(connector instanceof CommitTreeConnectorDescriptor)) {
			return false;
		}
		CommitTreeConnectorDescriptor commitTreeConnectorDescriptor = (CommitTreeConnectorDescriptor) connector;

		try {
			StringTransformation branchTransformation = commitTreeConnectorDescriptor.getBranchTransformation();
			BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(branchTransformation,
					projectStorageSystem.openProjectIndex(CommitTreeIndex.class,
							commitTreeConnectorDescriptor.getCommitTreeName(), null));
			// Renaming the default branch records its renamed name in the facade's rename mapping,
			// which is persisted with the tree; the index keeps the name as seen by users.
			String defaultBranchName = branchRenamingFacade
					.renameBranch(commitTreeConnectorDescriptor.getDefaultBranchName());
			branchRenamingFacade.persist();
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.setDefaultBranchName(defaultBranchName);
		} catch (SolmeRioException e) {
			// Failures from the renaming facade or the index are rethrown as configuration errors,
			// so callers only deal with one checked error type.
			throw new ProjectConfigurationException(
					"Error when trying to set the default branch name: " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Refresh the given project.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {

		refreshProject(projectConfiguration, validateProject, reloadTriggers, false, validateProject);
	}

	/**
	 * Refresh the given project.
	 *
	 * @param rewriteSchemas     whether the metric and findings schemas and the meta index entries are written again
	 *                           (as for a new project), e.g. after the project's data was detached from an external
	 *                           storage
	 * @param validateConnectors whether the connectors are validated
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers, boolean rewriteSchemas, boolean validateConnectors)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {

		refreshProject(projectConfiguration, validateProject, reloadTriggers, rewriteSchemas, validateConnectors,
				ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	/**
	 * Refresh the given project (see {@link #refreshProject(ProjectConfiguration, boolean, boolean, boolean,
	 * boolean)}), validating only the connectors of the change set.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers, boolean rewriteSchemas, boolean validateConnectors,
			ConnectorChangeSet connectorChangeSet)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {

		createOrUpdateProject(projectConfiguration, true, validateProject, reloadTriggers, rewriteSchemas,
				validateConnectors, connectorChangeSet);
	}

	/** Reloads the triggers in the scheduler via a message broker message. */
	private void reloadTriggers() {
		// The scheduler is notified through the message broker with the proxy's project id, so
		// this is valid only after createOrUpdateProject has set the proxy.
		SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
				proxy.getProjectId());
	}

	/**
	 * Applies the given configuration modifiers
	 */
	private void applyConfigurationModifiers() {

		// Modifiers run in the order their configurations were executed. This happens after the
		// quality indicator options are applied and before the consistency check.
		for (ProjectConfigurationModifierBase modifier : configurationModifiers) {
			proxy.applyModifier(modifier);
		}
	}

	/**
	 * Creates the connector descriptors for the given connector configurations
	 * and configures the current {@link ProjectCreationProxy} accordingly.
	 */
	private List<ConnectorDescriptorBase> createConnectors(List<ConnectorConfiguration> connectors,
			ConfigurationInitializationContext context, ProjectConfiguration projectConfiguration,
			boolean validateProject, ConnectorChangeSet connectorChangeSet)
			throws ProjectConfigurationException {
		List<ConnectorDescriptorBase> result = new ArrayList<>();
		Set<String> defaultBranches = new HashSet<>();
		Set<String> identifiers = new HashSet<>();
		for (ConnectorConfiguration connector : connectors) {
			String identifier = connector.getIdentifier();
			if (identifier != null) {
				// Connectors with a null identifier are exempt from the duplicate check, so
				// several unnamed connectors are allowed, but two that share a non-null identifier
				// abort creation.
				if (!identifiers.add(identifier)) {
					throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
				}
			}

			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector, context,
					projectConfiguration.getInternalId());
			addDefaultBranch(connectorDescriptor, defaultBranches);

			if (validateProject && connectorChangeSet.requiresValidation(identifier)) {
				ConnectorUtils.validateConnector(connectorDescriptor, result.size());
			}
			// Connectors configure the proxy before createAnalyses runs, so the analyses always
			// see a proxy that already carries the connector settings.
			connectorDescriptor.configureProject(proxy);

			result.add(connectorDescriptor);
		}
		ensureUniqueDefaultBranch(defaultBranches);
		return result;
	}

	/**
	 * Ensures that all default branches of the given branches are consistent.
	 */
	private static void ensureUniqueDefaultBranch(Set<String> defaultBranches)
			throws ProjectConfigurationException {
		// The set holds branch names after each connector's branch transformation, so two
		// connectors with "master" and "main" pass if both map to the same name. Connectors
		// without a commit tree add nothing, so zero or one distinct name is accepted.
		if (defaultBranches.size() > 1) {
			throw new ProjectConfigurationException(
					"Since Melnevo offers a unified view of multiple repository "
							+ "connectors, their respective default branch settings "
							+ "need to be consistent over the scope of a single project. "
							+ "Resolve this error by using a single, consistent value for all "
							+ "default branches configured in your project. "
							+ "Please choose one of " + defaultBranches);
		}
	}

	/** Adds configured default branch (after transformation) to the given set */
	private static void addDefaultBranch(ConnectorDescriptorBase connectorDescriptor,
			Set<String> defaultBranches) {
		if (connectorDescriptor instanceof CommitTreeConnectorDescriptor) {
			CommitTreeConnectorDescriptor commitTreeConnectorDescriptor = (CommitTreeConnectorDescriptor) connectorDescriptor;
			StringTransformation branchTransformation = commitTreeConnectorDescriptor.getBranchTransformation();
			// The transformed name is collected, not the raw configured one, so the uniqueness
			// check compares the same names that setDefaultBranchName later stores through the
			// renaming facade.
			defaultBranches.add(
					branchTransformation.apply(commitTreeConnectorDescriptor.getDefaultBranchName()));
		}
	}

	/**
	 * Configures the global options and quality indicators specified in the
	 * profile and initializes all analysis configurations that are selected by
	 * this.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void createAnalyses(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException, StorageException {

		// these configurations are executed for this project, in the order they are first executed
		// in one of the code scopes
		Set<AnalysisConfigurationBase> executedConfigurations = new LinkedHashSet<>();

		for (CodeScopeName codeScopeName : templateManager.getCodeScopeNames()) {
			selectCodeScope(codeScopeName);
			Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();

			applyGlobalOptions(selectedConfigurations);
			applyQualityIndicators(selectedConfigurations);

			for (AnalysisConfigurationBase configuration : template
					.getExecutedConfigurations(selectedConfigurations)) {
				// This runs only after applyGlobalOptions and applyQualityIndicators have finished,
				// because an item may be set by a global option and by a group. Disabling earlier
				// could switch off an item that a later step was about to set.
				disableUnchangedConfigItems(configuration);
				executedConfigurations.add(configuration);
			}
		}

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			configuration.init(new ConfigurationInitializationContext(indexLayer,
					globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null)));
			try {
				configuration.configureProject(proxy);
			} catch (IllegalArgumentException e) {
				// invalid or conflicting index definitions
				throw new ProjectConfigurationException(e.getMessage(), e);
			}
			ProjectConfigurationModifierBase modifier = configuration.provideConfigurationModifier();
			if (modifier != null) {
				configurationModifiers.add(modifier);
			}
		}
	}

	/**
	 * This method is required since a configuration item could be referenced by
	 * a global option and a quality indicator fragment. In this case, the
	 * default of the configuration item could be changed by one of the
	 * configuration actions. Only after all configuration and quality indicator
	 * actions have been applied (and thus, {@link #adjustedConfigurationItems}
	 * is fully populated), these disabling of unchanged configuration items can
	 * be done.
	 */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {
		for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
			// Items are compared by identity, matching the IdentityHashSet, so an item counts as
			// adjusted only if this exact descriptor instance from the template was touched.
			if (option instanceof BooleanOptionDescriptor && !adjustedConfigurationItems.contains(option)) {
				// if the configuration contains options that were not touched
				// in the selected configurations, they have to be disabled
				option.setValue(Boolean.toString(false), codeScope);
			}
		}

		for (MetricDescriptor metric : configuration.getProvidedMetrics(codeScope)) {
			if (!adjustedConfigurationItems.contains(metric)) {
				// if the metric is not selected, it has to be disabled
				metric.setValue(Boolean.toString(false), codeScope);
			}
		}

		for (FindingDescriptor finding : configuration.getProvidedFindings(codeScope)) {
			if (!adjustedConfigurationItems.contains(finding)) {
				// Findings that no group or option touched are switched off, so a profile enables
				// only the findings it names explicitly.
				finding.setValue(EFindingEnablement.OFF.name(), codeScope);
			}
		}
	}

	/**
	 * Makes the template and the profile of the given code scope the current ones; the items adjusted so far belong
	 * to another code scope.
	 */
	private void selectCodeScope(CodeScopeName codeScopeName) {
		codeScope = codeScopeName;
		template = templateManager.getConfigurationTemplate(codeScopeName);
		profile = profiles.getValue(codeScopeName);
		adjustedConfigurationItems.clear();
	}

	/**
	 * Configures all global options specified in the given profile.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {

		for (String optionName : profile.getOptionNames()) {

			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);
			if (globalOption == null) {
				throw new ProjectConfigurationException("Unknown global option " + optionName
						+ ". Current state of the configuration template: "
						+ ToStringBuilder.reflectionToString(template, ToStringStyle.MULTI_LINE_STYLE));
			}

			// Recording the item before its value is set means the item is kept when
			// disableUnchangedConfigItems runs, even if the profile's value matches the default.
			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName), codeScope);

			// The cast on the next line relies on this assertion. setQualityIndicatorOptions casts
			// without such a check.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(), AnalysisConfigurationBase.class);
			selectedConfigurations.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	/**
	 * Applies all quality indicators defined in the analysis profile.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {

			// note: we do not fail when a quality indicator is empty
			if (indicator.getGroups().isEmpty()) {
				// An indicator without groups is skipped and does not fail; it selects no
				// configurations here, but its options are still applied later by
				// applyQualityIndicatorOptions.
				continue;
			}

			addQualityIndicator(indicator, selectedConfigurations);
		}

	}

	/**
	 * Applies a single quality indicator.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void addQualityIndicator(QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (AnalysisGroup group : indicator.getGroups()) {

			// note: we do not fail when an analysis group is empty
			if (group.getOptionNames().isEmpty()) {
				// A group with no option names is skipped before the template lookup, so an empty
				// group with an unknown name does not fail either.
				continue;
			}

			AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
			try {
				addGroup(group, groupDescriptor, indicator, selectedConfigurations);
			} catch (ProjectConfigurationException e) {
				// The group name is prefixed so that a nested error message shows which group
				// caused it; the original exception is kept as the cause.
				throw new ProjectConfigurationException(
						"Configuration error in analysis group '" + group.getName() + "': " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Applies the given group of a quality indicator.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor, QualityIndicator indicator,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {
		if (groupDescriptor == null) {
			throw new ProjectConfigurationException(
					"Unknown fragment " + group.getName() + " for indicator " + indicator.getName());
		}

		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);
			if (configItem == null) {
				throw new ProjectConfigurationException("Unknown configuration item '" + optionName + "' for group '"
						+ group.getName() + "' in indicator " + indicator.getName());
			}

			if (configItem instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) configItem;
				// This records which indicator and group the finding belongs to, beyond just its
				// enablement value.
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
			}

			adjustedConfigurationItems.add(configItem);

			configItem.setValue(group.getOptionValue(optionName), codeScope);
		}

		// Configurations are selected only when the group has at least one option, because empty
		// groups return before this point.
		selectedConfigurations.addAll(groupDescriptor.getReferencedConfigurations(profile.getTools()));
	}

	/**
	 * Iterates over all quality indicator options defined in the profile and
	 * sets them. For the affected configurations, unchanged boolean options are
	 * disabled and the quality indicator options are applied.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {

		for (CodeScopeName codeScopeName : templateManager.getCodeScopeNames()) {
			selectCodeScope(codeScopeName);
			for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
				applyQualityIndicatorOptions(qualityIndicator);
			}
		}
	}

	/**
	 * Iterates over all quality indicator options defined in
	 * <code>indicator</code>.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void applyQualityIndicatorOptions(QualityIndicator indicator) throws ProjectConfigurationException {

		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations);
		// If the indicator has no options, nothing is selected and its configurations never
		// receive applyQualityIndicatorOptions.
		if (selectedConfigurations.isEmpty()) {
			return;
		}

		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);
		// Unlike disableUnchangedConfigItems, this only looks at boolean options and only at this
		// indicator's own changes, so options set by another indicator are disabled again in each
		// indicator's pass.
		disableUnchangedQualityIndicatorOptions(changedIndicatorOptions, executedConfigurations, codeScope);

		for (AnalysisConfigurationBase configuration : executedConfigurations) {

			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}

	}

	/**
	 * Sets all options of the <code>indicator</code>. Collects the set quality
	 * indicator options and the configurations from which the options have
	 * been fetched into the given sets.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private void setQualityIndicatorOptions(QualityIndicator indicator,
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {

		for (String optionName : indicator.getOptionNames()) {

			ConfigOptionDescriptorBase option = template.getQualityIndicatorOption(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown quality indicator option '" + optionName + "' in indicator " + indicator.getName());
			}

			changedIndicatorOptions.add(option);
			option.setValue(indicator.getOptionValue(optionName), codeScope);
			// Several options from the same configuration collapse to one entry because the set
			// compares by identity.
			selectedConfigurations.add((AnalysisConfigurationBase) option.getConfiguration());
		}
	}

	/**
	 * Sets all boolean options defined in the given
	 * <code>executedConfigurations</code> that are not contained in
	 * <code>changedIndicatorOptions</code> to disabled.
	 * 
	 * @throws ProjectConfigurationException
	 *             if a problem exists e.g. in the project configuration
	 */
	private static void disableUnchangedQualityIndicatorOptions(
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			List<AnalysisConfigurationBase> executedConfigurations, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {

		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
				if (option instanceof BooleanOptionDescriptor && !changedIndicatorOptions.contains(option)) {
					option.setValue(Boolean.toString(false), codeScopeName);
				}
			}
		}

	}

	/** Updates the project configuration in the meta index. */
	public void writeProjectConfiguration(ProjectConfiguration projectConfiguration) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(projectConfiguration.getInternalId());
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}
}
