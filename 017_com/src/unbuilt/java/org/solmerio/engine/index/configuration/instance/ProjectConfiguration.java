package org.solmerio.engine.index.configuration.instance;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.ServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Master data of a project.
 *
 */
@ExportToTypeScript
public class ProjectConfiguration implements Serializable {

	/** Version for serialization */
	private static final long serialVersionUID = 1;

	/** Constant for name JSON attribute name. */
	private static final String NAME_PROPERTY = "name";

	/** Constant for id json attribute name. */
	private static final String ID_PROPERTY = "id";

	/** Constant for alias name JSON attribute name. */
	private static final String ALIAS_PROPERTY = "alias";

	/** Constant for parent project id JSON attribute name. */
	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";

	/** Constant for description JSON attribute name. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** Constant for analysis profile name JSON attribute name. */
	private static final String PROFILE_PROPERTY = "profile";

	/** Constant for embedded profile JSON attribute name. */
	private static final String EMBEDDED_PROFILE_PROPERTY = "embeddedProfile";

	/** Constant for threshold configuration JSON attribute name. */
	private static final String METRIC_THRESHOLD_CONFIGURATION_PROPERTY = "metricThresholdConfiguration";

	/** Constant for analysis granularity JSON attribute name. */
	private static final String ANALYSIS_GRANULARITY_PROPERTY = "analysisGranularity";

	/** Constant for connectors JSON attribute name. */
	private static final String CONNECTORS_PROPERTY = "connectors";

	/** Number of connectors loaded in parallel. */
	private static final int PARALLEL_CONNECTOR_VALIDATIONS_NUMBER = 10;

	/** Human-readable name */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** Uniquely identifies the project (immutable) */
	@JsonProperty(ID_PROPERTY)
	private final String id;

	/**
	 * Alias name is optional textual identifier of the project that is unique and can be used in REST requests to
	 * identify the project.
	 */
	@JsonProperty(ALIAS_PROPERTY)
	@Nullable
	private String alias;

	/** If set, this defines the id of the parent project. */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	@Nullable
	private String parentProjectId;

	/** Project description. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	@Nullable
	private String description;

	/** Human readable name of the analysis profile to be used in this project */
	@JsonProperty(PROFILE_PROPERTY)
	private String profile;

	/**
	 * Complete embedded profile information, i.e. the flattened version of the profile, the fully serialized PIP
	 * containing all referenced and included sub-PIPs. This ensures that changes in catalogs or include files of the
	 * version control service do not break the existing project or change its behavior implicitly.
	 */
	@JsonProperty(EMBEDDED_PROFILE_PROPERTY)
	@Nullable
	private AnalysisProfile embeddedProfile;

	/**
	 * An optional configuration of metric thresholds.
	 */
	@JsonProperty(METRIC_THRESHOLD_CONFIGURATION_PROPERTY)
	@Nullable
	private MetricThresholdConfiguration metricThresholdConfiguration;

	/** Granularity of the project in its VCS. */
	@JsonProperty(ANALYSIS_GRANULARITY_PROPERTY)
	@Nullable
	private CommitGranularityConfiguration analysisGranularity;

	/** List of connectors specified for this project. May be modified! */
	@JsonProperty(CONNECTORS_PROPERTY)
	private final List<ConnectorConfiguration> connectors = new ArrayList<>();

	/**
	 * One pool of 10 threads is shared by every call in the JVM, so concurrent validations queue
	 * behind each other.
	 */
	private static final ExecutorService EXECUTOR_SERVICE = Executors
			.newFixedThreadPool(PARALLEL_CONNECTOR_VALIDATIONS_NUMBER);

	/** Creates a new empty project configuration with the given data. */
	@JsonCreator
	public ProjectConfiguration(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(ID_PROPERTY) String id,
			@JsonProperty(PROFILE_PROPERTY) String profile) {
		this.name = name;
		this.id = id;
		this.profile = profile;
	}

	/** Returns a human-readable name. It might be <code>null</code>. */
	public String getName() {
		return name;
	}

	/**
	 * Sets a human-readable name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the alias identifying the project. */
	public String getAlias() {
		return alias;
	}

	/** Sets the alias identifying the project. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns the parent project ID, if any. An empty string is returned as <code>null</code>.
	 */
	public String getParentProjectId() {
		// Only the returned value is normalized; the stored field keeps an empty string.
		return StringUtils.nullIfEmpty(parentProjectId);
	}

	/** Returns a project description, if set. */
	public String getDescription() {
		return description;
	}

	/** Sets a project description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns a unique ID of this project. */
	public String getId() {
		return id;
	}

	/** Returns the name of the analysis profile. */
	public String getAnalysisProfileName() {
		return profile;
	}

	/** Set the analysis profile name. */
	public void setAnalysisProfileName(String profile) {
		this.profile = profile;
	}

	/** Returns the embedded analysis profile, if set. */
	public AnalysisProfile getEmbeddedProfile() {
		return embeddedProfile;
	}

	/** Sets the embedded analysis profile. */
	public void setEmbeddedProfile(AnalysisProfile embeddedProfile) {
		this.embeddedProfile = embeddedProfile;
	}

	/** Returns all configured connectors. */
	public UnmodifiableList<ConnectorConfiguration> getConnectors() {
		return CollectionUtils.asUnmodifiable(connectors);
	}

	/** Returns the connectors with given name. */
	public List<ConnectorConfiguration> getConnectorsByName(String connectorName) {
		// Compares the given name with each connector's type, by exact equality.
		return CollectionUtils.filter(getConnectors(), config -> config.getType().equals(connectorName));
	}

	/** Adds a new connector. */
	public void addConnector(ConnectorConfiguration connector) {
		connectors.add(connector);
	}

	/** Returns the optional metric threshold configuration. */
	public MetricThresholdConfiguration getMetricThresholdConfiguration() {
		return metricThresholdConfiguration;
	}

	/**
	 * Sets the optional metric threshold configuration. Pass <code>null</code> to remove the configuration.
	 */
	public void setMetricThresholdConfiguration(MetricThresholdConfiguration metricThresholdConfiguration) {
		this.metricThresholdConfiguration = metricThresholdConfiguration;
	}

	/**
	 * Checks whether the id, the name and, if set, the parent project id are valid identifiers.
	 */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getId(), "Id").ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(getName(), "Name").ifPresent(errorMessageJoiner::add);
		// A null or empty parent id is skipped, not reported.
		if (!StringUtils.isEmpty(parentProjectId)) {
			ServiceUtils.getErrorMessageForInvalidIdentifiers(parentProjectId, "Parent project id")
					.ifPresent(errorMessageJoiner::add);
		}
		// Several problems are joined with ", ", for example "Id ..., Name ...".
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}

	/** Returns the analysis granularity. */
	public CommitGranularityConfiguration getAnalysisGranularity() {
		return analysisGranularity;
	}

	/**
	 * Validate this project configuration by checking the consistency of the analysis granularity and retrieving the
	 * project configuration's connectors via
	 * {@link #retrieveConnectors(IndexLayer, String, ProjectConfiguration, boolean)}.
	 * <p>
	 * The analysis profile is passed here to avoid loading (deserializing...) the I/O-wise expensive analysis profile
	 * again. The validation works on a copy, so this method does not alter {@code this} in any sense.
	 * <p>
	 * Make sure to intercept the {@link ProjectConfigurationException}s and give a fitting message to the user
	 * detailing what is wrong with the project configuration.
	 *
	 * @param indexLayer
	 *            An open {@link IndexLayer} of a storage containing the global storage system.
	 * @param username
	 *            Username passed to {@link ConnectorUtils#loadAndValidateConnector(ConnectorConfiguration,
	 *            ConfigurationInitializationContext, String)}.
	 *
	 * @throws StorageException
	 *             In case something fails when accessing the global index.
	 * @throws ProjectConfigurationException
	 *             In case the validation of the project configuration fails.
	 */
	public void validate(IndexLayer indexLayer, String username, AnalysisProfile analysisProfile)
			throws ProjectConfigurationException, StorageException {
		// Rejected before cloning, so a missing profile fails fast.
		if (analysisProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not found: " + getAnalysisProfileName());
		}

		// Changes below go to the copy only. The transient base configuration inside a metric
		// threshold configuration does not survive this clone.
		ProjectConfiguration projectConfiguration = SerializationUtils.cloneBySerialization(this);
		projectConfiguration.setEmbeddedProfile(analysisProfile);
		// The copy then carries only the given embedded profile, not a profile name.
		projectConfiguration.setAnalysisProfileName(null);

		// Checked before checkConsistency(), which would otherwise be called on null.
		if (projectConfiguration.getAnalysisGranularity() == null) {
			throw new ProjectConfigurationException("Analysis granularity configuration missing!");
		}
		projectConfiguration.getAnalysisGranularity().checkConsistency();

		// Loads and validates every connector specified for this project.
		retrieveConnectors(indexLayer, username, projectConfiguration, true);
	}

	/**
	 * Retrieve all connectors of a {@link ProjectConfiguration}. If {@code validateConnectors} is true, this method
	 * also validates the connectors of the project configuration.
	 *
	 */
	public static List<ConnectorDescriptorBase> retrieveConnectors(IndexLayer indexLayer, String username,
			ProjectConfiguration projectConfig, boolean validateConnectors)
			throws ProjectConfigurationException, StorageException {

		// Optional.of requires a non-null username. The credentials index is opened anew on each
		// call.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(Optional.of(username),
				indexLayer,
				(IExternalCredentialsProvider) indexLayer.openGlobalStorageSystem()
						.openGlobalIndex(ExternalCredentialsIndex.class, null),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		// Only callables are built here; no connector is loaded until invokeAll.
		List<Callable<ConnectorDescriptorBase>> connectorDescriptorCallables = CollectionUtils.map(
				projectConfig.getConnectors(), connector -> () -> {
					if (validateConnectors) {
						return ConnectorUtils.loadAndValidateConnector(connector, context, projectConfig.id);
					} else {
						return ConnectorUtils.loadConnectorUninitialized(connector, context, projectConfig.id);
					}
				});

		try {
			// invokeAll waits for all connectors. Results keep connector order, and the first
			// failed future in that order decides the exception thrown.
			return CollectionUtils.mapWithException(EXECUTOR_SERVICE.invokeAll(connectorDescriptorCallables),
					Future::get);
		} catch (ProjectConfigurationException e) {
			throw e;
		} catch (ExecutionException e) {
			// Unwraps the connector's own exception from the future's wrapper.
			if (e.getCause() instanceof ProjectConfigurationException) {
				throw (ProjectConfigurationException) e.getCause();
			}
			throw new ProjectConfigurationException(e);
		} catch (Exception e) {
			// Anything else, such as an interruption while waiting in invokeAll, is wrapped.
			throw new ProjectConfigurationException(e);
		}
	}

	/** Sets the analysis granularity. */
	public void setAnalysisGranularity(CommitGranularityConfiguration analysisGranularity) {
		this.analysisGranularity = analysisGranularity;
	}
}
