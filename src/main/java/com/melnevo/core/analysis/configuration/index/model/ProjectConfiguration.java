package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.commons.service.ServiceUtils;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConnectorChangeSet;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IStreamWithException;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * ProjectConfiguration data model for creating a project with the REST api, retrieving the configuration from it and
 * storing it in the internal index.
 */
@NullMarked
@IndexValueClass
public class ProjectConfiguration implements MetaIndex.IMetaIndexEntry {

	private static final long serialVersionUID = 1L;

	private static final String NAME_PROPERTY = "name";

	/** JSON property indicating the internal project id */
	public static final String INTERNAL_ID_PROPERTY = "internalId";

	/** JSON property indicating the public project ids */
	private static final String PUBLIC_IDS_PROPERTY = "publicIds";

	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";

	private static final String EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY = "externalStorageProjectMappingId";

	private static final String DESCRIPTION_PROPERTY = "description";

	private static final String PROPERTIES_PROPERTY = "properties";

	/** JSON property indicating the code scopes of the project configuration */
	public static final String CODE_SCOPES_PROPERTY = "codeScopes";

	/**
	 * JSON property indicating the metric threshold configuration of the project.
	 */
	private static final String METRIC_THRESHOLD_CONFIGURATION_PROPERTY = "metricThresholdConfiguration";

	/** JSON property indicating the branching configuration of the project */
	private static final String BRANCHING_CONFIGURATION_PROPERTY = "branchingConfiguration";

	/** JSON property indicating the connectors of the project configuration */
	public static final String CONNECTORS_PROPERTY = "connectors";

	private static final String EXTERNAL_STORAGE_BACKEND_PROPERTY = "externalStorageBackend";

	private static final String PRESELECTED_UI_BRANCH = "preselectedUIBranch";

	/** JSON property of the ids of the AI review agents linked to the project. */
	private static final String REVIEW_AGENT_IDS_PROPERTY = "reviewAgentIds";
	
	/**
	 * The number of connector validations to perform in parallel.
	 */
	private static final int PARALLEL_CONNECTOR_VALIDATIONS_NUMBER = 10;

	/** The name of the project. */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/**
	 * The project ID is unique for every configured project and used for internal communication between Melnevo
	 * components.
	 */
	@JsonProperty(INTERNAL_ID_PROPERTY)
	private @Nullable InternalProjectId internalId;

	/**
	 * Id of the project when storing stuff in an external database. This ID is not replaced or exchanged in any way.
	 */
	@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY)
	private final @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

	/**
	 * The ids under which the project can be found. The first one is the primary id.
	 */
	@JsonProperty(PUBLIC_IDS_PROPERTY)
	private java.util.List<PublicProjectId> publicIds;

	/** Parent project id of the project. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	private @Nullable IProjectId parentProjectId;

	/** Project description */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private @Nullable String description;

	/** Project properties */
	@JsonProperty(PROPERTIES_PROPERTY)
	private Map<String, String> properties = new LinkedHashMap<>();

	/** The code scopes of the project. */
	@JsonProperty(CODE_SCOPES_PROPERTY)
	private List<CodeScope> codeScopes;

	/** The metric threshold configuration of the project. */
	@JsonProperty(METRIC_THRESHOLD_CONFIGURATION_PROPERTY)
	private @Nullable MetricThresholdConfiguration metricThresholdConfiguration;

	/** The branching configuration of the project. */
	@JsonProperty(BRANCHING_CONFIGURATION_PROPERTY)
	private @Nullable ProjectBranchingConfiguration branchingConfiguration;

	/**
	 * The configured connectors.
	 */
	@JsonProperty(CONNECTORS_PROPERTY)
	private final java.util.List<ConnectorConfiguration> connectors = new java.util.ArrayList<>();

	/** Name of the external storage backend. */
	@JsonProperty(EXTERNAL_STORAGE_BACKEND_PROPERTY)
	private @Nullable String externalStorageBackend;

	@JsonProperty(PRESELECTED_UI_BRANCH)
	private @Nullable String preselectedUIBranch;

	/** The ids of the AI review agents linked to the project, in the order they were linked. */
	@JsonProperty(REVIEW_AGENT_IDS_PROPERTY)
	private Set<String> reviewAgentIds = new LinkedHashSet<>();

	public @Nullable String getPreselectedUIBranch() {
		return preselectedUIBranch;
	}

	/**
	 * Service for validating connectors concurrently in
	 * {@link #retrieveConnectors(IndexLayer, String, ProjectConfiguration, boolean, boolean)}.
	 */
	private static final ExecutorService EXECUTOR_SERVICE =
			WrappedExecutorServiceProducer.newFixedThreadPool(PARALLEL_CONNECTOR_VALIDATIONS_NUMBER);

	@JsonCreator
	public ProjectConfiguration(@JsonProperty(NAME_PROPERTY) String name,
								@JsonProperty(INTERNAL_ID_PROPERTY) @Nullable InternalProjectId internalId,
								@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY) @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
								@JsonProperty(PUBLIC_IDS_PROPERTY) java.util.List<PublicProjectId> publicIds,
								@JsonProperty(CODE_SCOPES_PROPERTY) java.util.@Nullable List<CodeScope> codeScopes,
								@JsonProperty(EXTERNAL_STORAGE_BACKEND_PROPERTY) @Nullable String externalStorageBackend) {
		this.name = name;
		// When the input has no ids, such as in a new REST request, fresh ones are generated. Ids
		// that are present are kept, so a stored configuration that is read back keeps its
		// identity.
		this.internalId = Objects.requireNonNullElseGet(internalId, InternalProjectId::create);
		this.externalStorageProjectMappingId =
				Objects.requireNonNullElseGet(externalStorageProjectMappingId, ExternalStorageProjectMappingId::create);
		// This throws IllegalStateException if publicIds is null or empty. The rule is that at
		// least one public id always exists, which getPrimaryPublicId relies on.
		setPublicIds(publicIds);
		// This is stored as given and may be null. Methods that stream over codeScopes would then
		// throw a NullPointerException.
		this.codeScopes = codeScopes;
		this.externalStorageBackend = externalStorageBackend;
	}

	@VisibleForTesting
	public ProjectConfiguration(String name, PublicProjectId publicId, @Nullable String profile) {
		this.name = name;
		this.internalId = InternalProjectId.create();
		this.externalStorageProjectMappingId = ExternalStorageProjectMappingId.create();
		this.externalStorageBackend = null;
		// This test constructor creates a single catch-all scope that references the given profile
		// by name. It passes a freshly created list of one public id.
		this.codeScopes = java.util.List.of(CodeScope.createCatchAllCodeScope(profile));
		setPublicIds(java.util.List.of(publicId));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UnmodifiableList<PublicProjectId> getPublicIds() {
		return CollectionUtils.asUnmodifiable(publicIds);
	}

	public PublicProjectId getPrimaryPublicId() {
		// This never fails, because setPublicIds rejects null and empty lists.
		return publicIds.getFirst();
	}

	public void setPublicIds(java.util.List<PublicProjectId> publicIds) {
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds),
				"At least one public ID needs to be provided.");
		this.publicIds = publicIds;
	}

	/** Returns the id of the parent project or null if no parent project exists. */
	public @Nullable IProjectId getParentProjectId() {
		return parentProjectId;
	}

	public ExternalStorageProjectMappingId getExternalStorageProjectMappingId() {
		CCSMAssert.isNotNull(externalStorageProjectMappingId,
				"External storage project mapping ID was not initialized!");
		return externalStorageProjectMappingId;
	}

	/** Return the description of the project, or null if none is set. */
	public @Nullable String getDescription() {
		return description;
	}

	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	/** Return the properties of the project. Cannot be null, defaults to an empty collection. */
	public Map<String, String> getProperties() {
		return properties;
	}

	/** Sets the properties of the project. The properties cannot be null. */
	public void setProperties(Map<String, String> properties) {
		// This rejects null, so getProperties never returns null.
		this.properties = Objects.requireNonNull(properties, "Properties cannot be null");
	}

	public InternalProjectId getInternalId() {
		// This is non-null after either constructor. Null can only reach it through
		// deserialization that bypasses the creator.
		return Objects.requireNonNull(internalId, "Internal project ID should only be nullable for frontend.");
	}

	/**
	 * Returns the name of the analysis profile for the given code scope.
	 * <p>
	 * Either this or {@link #getEmbeddedProfile(CodeScopeName)} must be defined.
	 */
	public @Nullable String getAnalysisProfileName(CodeScopeName codeScopeName) {
		return getCodeScopeByName(codeScopeName).getProfile();
	}

	/** Returns the name of the analysis profile of the project's default {@link CodeScope}. */
	@Deprecated
	public @Nullable String getAnalysisProfileName() {
		return getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Sets the name of the analysis profile for the given code scope.
	 * <p>
	 * Either this or {@link #getEmbeddedProfile(CodeScopeName)} must be defined.
	 */
	public void setAnalysisProfileName(@Nullable String profile, CodeScopeName codeScopeName) {
		CodeScope scope = getCodeScopeByName(codeScopeName);
		// Clearing the name is only allowed once an embedded profile is present. Otherwise the
		// scope would have no profile at all.
		if (profile == null) {
			CCSMAssert.isNotNull(scope.getEmbeddedProfile());
		}
		scope.setProfile(profile);
	}

	/**
	 * Returns the embedded analysis profile for the project's default {@link CodeScope}.
	 * <p>
	 * Either this or {@link #getAnalysisProfileName(CodeScopeName)} must be defined.
	 */
	@Deprecated
	public @Nullable AnalysisProfile getEmbeddedDefaultProfile() {
		return getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Returns the embedded analysis profile for the given code scope.
	 * <p>
	 * Either this or {@link #getAnalysisProfileName(CodeScopeName)} must be defined.
	 */
	public @Nullable AnalysisProfile getEmbeddedProfile(CodeScopeName codeScopeName) {
		return getCodeScopeByName(codeScopeName).getEmbeddedProfile();
	}

	/**
	 * Sets the embedded analysis profile, or null if none exists for the project's default {@link CodeScope}.
	 * <p>
	 * Either this or {@link #getAnalysisProfileName(CodeScopeName)} must be defined.
	 */
	@Deprecated
	public void setEmbeddedDefaultProfile(@Nullable AnalysisProfile embeddedProfile) {
		setEmbeddedProfile(embeddedProfile, CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Sets the embedded analysis profile, or null if none exists for the given code scope.
	 * <p>
	 * Either this or {@link #getAnalysisProfileName(CodeScopeName)} must be defined.
	 */
	public void setEmbeddedProfile(@Nullable AnalysisProfile embeddedProfile, CodeScopeName codeScopeName) {
		getCodeScopeByName(codeScopeName).setEmbeddedProfile(embeddedProfile);
	}

	public java.util.List<CodeScope> getCodeScopes() {
		return codeScopes;
	}

	public SequencedSet<CodeScopeName> getCodeScopeNames() {
		return codeScopes.stream().map(CodeScope::getName).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * This asserts instead of returning null. Every public accessor that is keyed by scope name
	 * fails on an unknown scope.
	 */
	private @NonNull CodeScope getCodeScopeByName(CodeScopeName codeScopeName) {
		CodeScope detectedCodeScope = getCodeScope(codeScopeName);
		CCSMAssert.isNotNull(detectedCodeScope, "expected code scope '%s' to not be null".formatted(codeScopeName));
		return detectedCodeScope;
	}

	private @Nullable CodeScope getCodeScope(CodeScopeName codeScopeName) {
		// If scope names repeat, the first match wins.
		return codeScopes.stream().filter(scope -> scope.getName().equals(codeScopeName)).findFirst().orElse(null);
	}

	/** Returns the configured connectors. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns the {@link ConnectorConfiguration}s of the passed type. */
	public java.util.List<ConnectorConfiguration> getConnectorsByType(IConnectorEnum<?> connectorType) {
		// The comparison uses the connector's raw type string against the enum's readable name,
		// not the enum constant.
		return CollectionUtils.filter(getConnectors(),
				c -> c.getRawType().equals(connectorType.getReadableName()));
	}

	/** Returns the {@link ConnectorConfiguration}s of the type with the given (readable) name. */
	public java.util.List<ConnectorConfiguration> getConnectorsByName(String connectorName) {
		return CollectionUtils.filter(getConnectors(), c -> c.getRawType().equals(connectorName));
	}

	/** Returns a stream of the connectors whose operations may throw the given exception. */
	public <E extends Exception> IStreamWithException<ConnectorConfiguration, E> streamConnectorsWithException(
			Class<E> exceptionClass) {
		return IStreamWithException.of(getConnectors()).withException(exceptionClass);
	}

	/** Returns whether the project reads its analysis results from an external storage backend. */
	public boolean usesExternalStorage() {
		return externalStorageBackend != null;
	}

	/** Returns the ids of the AI review agents linked to the project (unmodifiable, in linking order). */
	public Set<String> getReviewAgentIds() {
		if (reviewAgentIds == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(reviewAgentIds);
	}

	/** Sets the ids of the AI review agents linked to the project. */
	public void setReviewAgentIds(Set<String> reviewAgentIds) {
		this.reviewAgentIds = new LinkedHashSet<>(reviewAgentIds);
	}

	/** Returns the {@link ConnectorConfiguration}s having one of the given types. */
	public java.util.List<ConnectorConfiguration> getConnectorsByNames(Set<String> connectorNames) {
		return CollectionUtils.filter(getConnectors(), c -> connectorNames.contains(c.getRawType()));
	}

	/**
	 * Returns the {@link ConnectorConfiguration} with the given identifier.
	 * <p>
	 * Throws if the identifier doesn't exist or is not unique.
	 */
	public ConnectorConfiguration getConnectorByIdentifier(String identifier) {
		// getOnlyElement throws NoSuchElementException when no connector matches. It throws
		// IllegalArgumentException when more than one connector shares the identifier.
		return Iterables.getOnlyElement(
				CollectionUtils.filter(getConnectors(), c -> c.getIdentifier().equals(identifier)));
	}

	/** Adds the given connector. */
	public void addConnector(ConnectorConfiguration connector) {
		this.connectors.add(connector);
	}

	/** Returns the configuration describing how to evaluate the status/thresholds of analysis metrics, or null. */
	public @Nullable MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/**
	 * Sets the configuration describing how to evaluate the status/thresholds of analysis metrics.
	 */
	public void setMetricThresholdConfiguration(@Nullable MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	public @Nullable String getExternalStorageBackend() {
		return externalStorageBackend;
	}

	public void setExternalStorageBackend(@Nullable String externalStorageBackend) {
		this.externalStorageBackend = externalStorageBackend;
	}

	/**
	 * Validates that none of the identifiers (public ids, name, parent project id, external storage ids) contain
	 * invalid chars and that the public ids differ. Returns an error message if something is invalid, otherwise
	 * returns {@link Optional#empty()}.
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");

		for (PublicProjectId publicId : publicIds) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(publicId.toString(), "ID")
					.ifPresent(errorMessageJoiner::add);
		}

		// Any duplicate public id, primary or alternative, triggers this check. The comparison
		// relies on PublicProjectId equality.
		if (new java.util.HashSet<>(publicIds).size() != publicIds.size()) {
			errorMessageJoiner.add("Primary project ID and all alternative project IDs must differ.");
		}

		ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name")
				.ifPresent(errorMessageJoiner::add);

		if (parentProjectId != null) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(parentProjectId.toString(), "Parent Project ID")
					.ifPresent(errorMessageJoiner::add);
		}

		if (externalStorageProjectMappingId != null) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(externalStorageProjectMappingId.toString(),
							"External Storage Project Mapping ID")
					.ifPresent(errorMessageJoiner::add);
		}

		if (externalStorageBackend != null) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(externalStorageBackend, "External Storage Backend")
					.ifPresent(errorMessageJoiner::add);
		}

		// All problems are joined with ", " into one message instead of stopping at the first one.
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}

		return Optional.empty();
	}


	public @Nullable ProjectBranchingConfiguration getBranchingConfiguration() {
		return branchingConfiguration;
	}

	public void setBranchingConfiguration(@Nullable ProjectBranchingConfiguration branchingConfiguration) {
		this.branchingConfiguration = branchingConfiguration;
	}

	/** Initializes the project with default values for the branching configuration. */
	public void setDefaultBranchingConfiguration() {
		setBranchingConfiguration(createDefaultBranchingConfiguration());
	}

	private static @NonNull ProjectBranchingConfiguration createDefaultBranchingConfiguration() {
		ProjectBranchingConfiguration branchingConfiguration = new ProjectBranchingConfiguration();
		// The branch patterns are checked in the order they are added. The specific main and
		// release pattern comes before the catch-all ".*", so it presumably takes precedence.
		branchingConfiguration
				.addBranchConfiguration(new ProjectBranchingConfiguration.BranchConfiguration(
						"main|master|trunk|release.*", "1 year"));
		branchingConfiguration
				.addBranchConfiguration(
						new ProjectBranchingConfiguration.BranchConfiguration(".*", "3 months"));
		return branchingConfiguration;
	}

	/**
	 * Runs a number of validation checks for this configuration. The check works on a copy to avoid modifying this
	 * configuration. Throws an {@link ProjectConfigurationException} if there are any issues.
	 */
	public void validate(IndexLayer indexLayer, String username, boolean hasExternalStorageBackend)
			throws ProjectConfigurationException, StorageException {
		validate(indexLayer, username, hasExternalStorageBackend, ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	/**
	 * Runs the validation checks (see {@link #validate(IndexLayer, String, boolean)}) with the given profile (resolved
	 * by the caller; null if it was not found) embedded into the default code scope. The profiles are still looked up
	 * by name in the profile index.
	 */
	public void validate(IndexLayer indexLayer, String username, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException, StorageException {
		if (analysisProfile == null) {
			throw new ProjectConfigurationException(
					"Analysis profile not found: " + getAnalysisProfileName(CodeScopeAware.DEFAULT_CODE_SCOPE));
		}
		ProjectConfiguration projectConfiguration = SerializationUtils.cloneBySerialization(this);
		CCSMAssert.isNotNull(projectConfiguration);
		projectConfiguration.setEmbeddedProfile(analysisProfile, CodeScopeAware.DEFAULT_CODE_SCOPE);
		projectConfiguration.validate(indexLayer, username, false);
	}

	/**
	 * Runs the validation checks (see {@link #validate(IndexLayer, String, boolean)}), validating only the connectors
	 * of the given change set on their own.
	 */
	public void validate(IndexLayer indexLayer, String username, boolean hasExternalStorageBackend,
			ConnectorChangeSet connectorChangeSet) throws ProjectConfigurationException, StorageException {
		CodeScope defaultCodeScope = getCodeScope(CodeScopeAware.DEFAULT_CODE_SCOPE);
		if (defaultCodeScope == null) {
			throw new ProjectConfigurationException("Default code scope is missing.");
		}

		CodeScopeAware<@NonNull AnalysisProfile> analysisProfilePerScope =
				getAnalysisProfilePerScope(indexLayer.openGlobalIndex(
						AnalysisProfileIndex.class));
		// The checks below run on a deep copy made by serialization. Each code scope is rewritten
		// to carry its resolved profile inline, with the name cleared, and none of this touches
		// the stored configuration.
		ProjectConfiguration projectConfiguration =
				SerializationUtils.cloneBySerialization(
						this);
		CCSMAssert.isNotNull(projectConfiguration);
		// The embedded profile has to be set before the name is cleared.
		// setAnalysisProfileName(null, ...) asserts that an embedded profile exists.
		for (CodeScopeName codeScopeName : analysisProfilePerScope.getCodeScopeNames()) {
			projectConfiguration.setEmbeddedProfile(analysisProfilePerScope.getValue(codeScopeName), codeScopeName);
			projectConfiguration.setAnalysisProfileName(null, codeScopeName);
		}

		if (projectConfiguration.branchingConfiguration == null) {
			throw new ProjectConfigurationException("Branching configuration missing.");
		}
		projectConfiguration.branchingConfiguration.checkConsistency();

		// The parent check and the connector check both read this configuration's own parent id
		// and connectors, not the copy. Their values are the same as in the copy.
		validateParentProject(indexLayer);
		// Passing true means every connector is validated on its own and then checked for
		// consistency with the others. The descriptors it returns are discarded.
		retrieveConnectors(indexLayer, username, projectConfiguration, true, hasExternalStorageBackend,
				connectorChangeSet);
	}

	/**
	 * Project nesting is limited to one level. The parent itself must not have a parent.
	 */
	private void validateParentProject(IndexLayer indexLayer)
			throws StorageException, ProjectConfigurationException {
		IProjectId parentProjectId = getParentProjectId();
		if (parentProjectId == null) {
			return;
		}

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// resolveProject is used here, not tryResolveProject, so an unknown parent id fails here
		// rather than being ignored.
		ProjectInfo parentProjectInfo = projectIndex.resolveProject(parentProjectId);
		if (parentProjectInfo.getParentProjectId().isPresent()) {
			throw new ProjectConfigurationException(
					"Can't use project that has a parent project itself as the parent project.");
		}
	}

	/**
	 * Creates all {@link ConnectorDescriptorBase}s from this project configuration and optionally checks if the
	 * configuration which arises during connection descriptor creation is consistent or not.
	 */
	public static java.util.List<ConnectorDescriptorBase> retrieveConnectors(IndexLayer indexLayer,
			String username, ProjectConfiguration projectConfig, boolean validateConnectors,
			boolean hasExternalStorageBackend)
			throws ProjectConfigurationException, StorageException {
		return retrieveConnectors(indexLayer, username, projectConfig, validateConnectors, hasExternalStorageBackend,
				ConnectorChangeSet.ALL_CONNECTORS_CHANGED);
	}

	/**
	 * Creates all {@link ConnectorDescriptorBase}s (see {@link #retrieveConnectors(IndexLayer, String,
	 * ProjectConfiguration, boolean, boolean)}); only the connectors of the change set are validated on their own.
	 */
	public static java.util.List<ConnectorDescriptorBase> retrieveConnectors(IndexLayer indexLayer,
			String username, ProjectConfiguration projectConfig, boolean validateConnectors,
			boolean hasExternalStorageBackend, ConnectorChangeSet connectorChangeSet)
			throws ProjectConfigurationException, StorageException {
		ConfigurationInitializationContext context =
				new ConfigurationInitializationContext(username,
						indexLayer, indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
						ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		java.util.List<Callable<ConnectorDescriptorBase>> connectorDescriptorCallables =
				getConnectorValidations(projectConfig, validateConnectors, context, connectorChangeSet);

		try {
			// invokeAll blocks until every callable has finished, and it returns the futures in
			// the same order as the connectors. This keeps connectorDescriptors aligned with
			// projectConfig.getConnectors().
			java.util.List<Future<ConnectorDescriptorBase>> validationFutures =
					EXECUTOR_SERVICE.invokeAll(connectorDescriptorCallables);
			// Future::get rethrows a failure from a callable as an ExecutionException. The first
			// failing connector, in list order, decides which error is reported.
			java.util.List<ConnectorDescriptorBase> connectorDescriptors =
					CollectionUtils.mapWithException(validationFutures, Future::get);

			if (validateConnectors) {
				ConnectorUtils.validateConnectorConsistency(connectorDescriptors, hasExternalStorageBackend,
						projectConfig.getPublicIds());
			}
			return connectorDescriptors;
		} catch (ProjectConfigurationException e) {
			throw e;
		} catch (ExecutionException e) {
			// A ProjectConfigurationException from loadConnector or validateConnector reaches this
			// point wrapped, so it is unwrapped to keep its message. Any other cause gets wrapped
			// instead.
			if (e.getCause() instanceof ProjectConfigurationException pce) {
				throw pce;
			}
			throw new ProjectConfigurationException(e.getCause());
		} catch (Exception e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private static java.util.@NonNull List<Callable<ConnectorDescriptorBase>> getConnectorValidations(
			ProjectConfiguration projectConfig, boolean validateConnectors,
			ConfigurationInitializationContext context, ConnectorChangeSet connectorChangeSet) {
		java.util.List<Callable<ConnectorDescriptorBase>> connectorDescriptorCallables = new java.util.ArrayList<>();
		java.util.List<ConnectorConfiguration> connectors = projectConfig.getConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			// The index is copied into an effectively final local so that the lambda can capture
			// it. validateConnector receives it to identify the connector's position.
			int connectorIndex = i;
			ConnectorConfiguration connector = connectors.get(connectorIndex);
			// Each callable only loads and validates, so nothing runs until invokeAll executes it.
			connectorDescriptorCallables.add(() -> {
				ConnectorDescriptorBase connectorDescriptor = ConnectorUtils
						.loadConnector(connector, context, projectConfig.internalId);

				if (validateConnectors && connectorChangeSet.requiresValidation(connector.getIdentifier())) {
					ConnectorUtils.validateConnector(connectorDescriptor, connectorIndex);
				}
				return connectorDescriptor;
			});
		}
		return connectorDescriptorCallables;
	}

	/**
	 * Returns a copy in which an internal parent project id is replaced by the parent's primary public id. Returns
	 * this configuration if there is no internal parent id or it cannot be resolved.
	 */
	public ProjectConfiguration withPublicParentId(ProjectIndex projectIndex) throws StorageException {
		if (parentProjectId == null) {
			return this;
		}

		if (!parentProjectId.isInternal()) {
			return this;
		}

		Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(parentProjectId);
		if (projectInfo.isEmpty()) {
			return this;
		}

		// Only parentProjectId differs in the copy. This configuration itself is left unchanged.
		ProjectConfiguration projectConfiguration = copyProjectConfiguration();
		projectConfiguration.parentProjectId = projectInfo.get().getPrimaryPublicId();
		return projectConfiguration;
	}

	/**
	 * Returns a copy in which a public parent project id is resolved to the internal project id. Returns this
	 * configuration if there is no parent id or it is already internal.
	 */
	public ProjectConfiguration withInternalParentId(IndexLayer indexLayer) throws StorageException {
		if (parentProjectId == null) {
			return this;
		}

		if (parentProjectId.isInternal()) {
			return this;
		}

		ProjectConfiguration configurationCopy = copyProjectConfiguration();
		// This resolves a public id to the internal one. It is only reached when the parent id is
		// not already internal.
		configurationCopy.parentProjectId = indexLayer.resolveToInternalProjectId(parentProjectId);

		return configurationCopy;
	}

	/**
	 * This is a shallow copy. The public id list, the code scopes and the configuration objects
	 * are shared with this configuration, and only the connector list and properties map are
	 * new. Properties and preselectedUIBranch are carried over.
	 */
	private ProjectConfiguration copyProjectConfiguration() {
		ProjectConfiguration projectConfiguration =
				new ProjectConfiguration(name, internalId, externalStorageProjectMappingId,
						publicIds, codeScopes, externalStorageBackend);
		projectConfiguration.description = description;
		projectConfiguration.properties = new LinkedHashMap<>(properties);
		projectConfiguration.preselectedUIBranch = preselectedUIBranch;
		projectConfiguration.metricThresholdConfiguration = metricThresholdConfiguration;
		projectConfiguration.branchingConfiguration = branchingConfiguration;
		projectConfiguration.connectors.addAll(connectors);
		projectConfiguration.reviewAgentIds = new LinkedHashSet<>(getReviewAgentIds());
		return projectConfiguration;
	}

	/**
	 * Retrieve and resolve the analysis profile of each code scope in the configuration. Throws if no profile is found
	 * for a code scope.
	 */
	public CodeScopeAware<@NonNull AnalysisProfile> getAnalysisProfilePerScope(
			AnalysisProfileIndex profileIndex) throws StorageException, ProjectConfigurationException {
		// These names are de-duplicated, so scopes that share a profile load it once. The second
		// argument of getProfiles is passed as true.
		java.util.List<String> analysisProfileNames = getAnalysisProfileNames().stream().toList();
		List<AnalysisProfile> analysisProfiles =
				profileIndex.getProfiles(analysisProfileNames, true);
		CodeScopeAware<@NonNull AnalysisProfile> profilePerCodeScope = CodeScopeAware.empty();
		for (CodeScope codeScope : codeScopes) {
			// Scopes are matched to loaded profiles by name. A scope with an explicit profile name
			// uses that name, and any other scope uses the name of its embedded profile.
			AnalysisProfile analysisProfile = analysisProfiles.stream()
					.filter(profile -> profile.getName().equals(getProfile(codeScope)))
					.findFirst()
					.orElseThrow(() -> new ProjectConfigurationException(
							"no analysis profile found for code scope '%s'".formatted(codeScope.getName())));
			profilePerCodeScope.setValue(codeScope.getName(), analysisProfile);
		}
		return profilePerCodeScope;
	}

	/** Returns the names of all code scopes whose embedded profile has the given name. */
	public java.util.List<CodeScopeName> getCodeScopeNamesForAnalysisProfile(String analysisProfileName) {
		// Every code scope must have an embedded profile here. A scope that only names a profile
		// fails the assertion.
		return codeScopes.stream()
				.filter(codeScope -> {
					CCSMAssert.isNotNull(codeScope.getEmbeddedProfile());
					return codeScope.getEmbeddedProfile().getName().equals(analysisProfileName);
				})
				.map(CodeScope::getName)
				.toList();
	}

	/** Returns the {@link ELanguage}s which are configured for at least one {@link CodeScope} in this project. */
	public Set<@NonNull ELanguage> getConfiguredLanguages() {
		return getConfigured(AnalysisProfile::getLanguages);
	}

	/** Returns the {@link EAnalysisTool}s which are configured for at least one {@link CodeScope} in this project. */
	public Set<@NonNull EAnalysisTool> getConfiguredTools() {
		return getConfigured(AnalysisProfile::getTools);
	}

	/** Returns all elements which are configured for at least one {@link CodeScope} in this project. */
	private <T> Set<T> getConfigured(Function<AnalysisProfile, ? extends Set<T>> itemAccessor) {
		Set<@NonNull T> configuredItems = new java.util.HashSet<>();
		// Scopes without an embedded profile are skipped. Profiles that are only referenced by
		// name therefore add no languages or tools until they have been embedded.
		for (CodeScope codeScope : codeScopes) {
			AnalysisProfile embeddedProfile = codeScope.getEmbeddedProfile();
			if (embeddedProfile == null) {
				continue;
			}
			configuredItems.addAll(itemAccessor.apply(embeddedProfile));
		}
		return configuredItems;
	}

	/**
	 * Returns the names of all analysis profiles used in this project's code scopes. For code scopes without a
	 * profile name, the name of the embedded profile is used.
	 */
	public Set<@NonNull String> getAnalysisProfileNames() {
		// A scope with neither a profile name nor an embedded profile makes getProfile throw a
		// NullPointerException. The nonNull filter does not guard against that case.
		return codeScopes.stream()
				.map(ProjectConfiguration::getProfile)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}


	/**
	 * An explicit profile name takes precedence over the embedded profile's name.
	 */
	private static String getProfile(CodeScope codeScope) {
		if (codeScope.getProfile() == null) {
			return Objects.requireNonNull(codeScope.getEmbeddedProfile()).getName();
		}

		return codeScope.getProfile();
	}
}
