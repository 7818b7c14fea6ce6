package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import eu.galriro.check.framework.scanner.ELanguage;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Base class for descriptors of connectors (commit/revision/clone detections,
 * issue tracker connections, etc.)
 */
public abstract class ConnectorDescriptorBase extends ConfigurationBase
		implements Comparable<ConnectorDescriptorBase> {

	/** Tooltip hint explaining that lines starting with '##' are ignored. */
	protected static final String COMMENTS_TOOLTIP = "\nLines starting with '##' are ignored.";

	/** The type of the connector */
	public final EConnectorType connectorType;

	/** The enum entry describing this concrete connector */
	public final IConnectorEnum<?> connectorEnum;

	/** Option descriptions by their names */
	@JsonIgnore
	@XStreamOmitField
	private final Map<String, ConfigOptionDescriptorBase> optionByName = new HashMap<>();

	/** The ID of the project this configuration belongs to. */
	private InternalProjectId projectId;

	/** The context the connector was initialized with (see {@link #init(ConfigurationInitializationContext)}). */
	@JsonIgnore
	@XStreamOmitField
	private @Nullable ConfigurationInitializationContext context;

	/** Constructor. */
	protected ConnectorDescriptorBase(IConnectorEnum<?> connectorEnum,
			EConnectorType connectorType) {
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
	}

	/** Returns the readable name of the connector. */
	public String getName() {
		return connectorEnum.getReadableName();
	}

	/** Returns the type of the connector. */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Returns the description of the connector. */
	public String getDescription() {
		return connectorEnum.getDescription();
	}

	/** Returns the url of the connectors website. */
	public String getUrl() {
		return connectorEnum.getWebsiteUrl();
	}

	/** Returns the logo url for the connector. */
	public String getLogoUrl() {
		return connectorEnum.getLogoUrl();
	}

	/** Returns the detailed description of the connector, or null if there is none. */
	public @Nullable String getLongDescription() {
		return connectorEnum.getLongDescription();
	}

	/** Returns the identifier of this connector, unique among the connectors of a project. */
	public abstract String getConnectorIdentifier();

	/** Returns the name of the option holding the connector identifier, or null if the connector has none. */
	public @Nullable String getConnectorIdentifierOptionName() {
		return null;
	}

	/** Returns the options shown to users (all options except the hidden ones). */
	public UnmodifiableList<ConfigOptionDescriptorBase> getVisibleOptions() {
		return getOptions();
	}

	/** Returns all options of the connector, including the hidden ones. */
	public UnmodifiableList<ConfigOptionDescriptorBase> getAllOptions() {
		return CollectionUtils.asUnmodifiable(new ArrayList<>(optionByName.values()));
	}

	/**
	 * Keeps the context and completes the initialization of the descriptor (see {@link #initInternal()}) after its
	 * options were set.
	 */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		this.context = context;
		initInternal();
	}

	/** Completes the initialization after the options were set; by default there is nothing to complete. */
	protected void initInternal() {
		// derived settings are computed by the connectors that have them
	}

	/** Returns the context the connector was initialized with. */
	public ConfigurationInitializationContext getContext() {
		CCSMAssert.isNotNull(context, "Connector " + getName() + " was not initialized");
		return context;
	}

	/** Creates the indexes and then the triggers of the connector and its modules in the project being created. */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		configureIndices(proxy);
		configureTriggers(proxy.getTriggerCreator());
		ConnectorModuleBase.configureModules(this, proxy);
	}

	/** Creates the indexes of the connector; by default none. */
	protected void configureIndices(IIndexCreator indexCreator) {
		// connectors with indexes create them in their overrides
	}

	/** Creates the triggers of the connector; by default none. */
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// connectors with triggers create them in their overrides
	}

	/** {@inheritDoc} */
	@Override
	protected void addOption(ConfigOptionDescriptorBase option) {
		super.addOption(option);
		// The map is keyed by option name, so a later option with the same name replaces the
		// earlier one here while the superclass still receives both.
		optionByName.put(option.getName(), option);
	}

	/** Returns the config option by a given name or <code>null</code>. */
	public ConfigOptionDescriptorBase getOptionByName(String name) {
		// Lookup is exact and case sensitive; an unknown name yields null rather than an
		// exception.
		return optionByName.get(name);
	}

	/** Adding metrics on general connectors is not supported. */
	@Override
	protected void addMetricDescriptor(MetricDescriptor metric, CodeScopeName codeScopeName) {
		// Connectors reject metrics outright, so any subclass or caller that adds one fails at
		// runtime rather than being silently ignored.
		throw new UnsupportedOperationException(
				"Connectors may not have metrics!");
	}

	/** Adding findings on general connectors is not supported. */
	@Override
	protected void addFindingDescriptor(FindingDescriptor finding, CodeScopeName codeScopeName) {
		throw new UnsupportedOperationException(
				"Connectors may not have findings!");
	}

	/** Compares the connector descriptors by their names. */
	@Override
	public int compareTo(ConnectorDescriptorBase other) {
		// Ordering follows the readable name from the connector enum, using case sensitive String
		// order, so "Zeta" sorts before "alpha".
		return getName().compareTo(other.getName());
	}

	/**
	 * Throws if the given list is empty.
	 */
	protected void checkNotEmpty(List<String> list, String name)
			throws ProjectConfigurationException {
		// A null list is not handled and would throw a NullPointerException rather than a
		// configuration error.
		if (list.isEmpty()) {
			throw new ProjectConfigurationException("Error: list " + name
					+ getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/**
	 * Throws if the given string is <code>null</code> or empty.
	 */
	protected void checkNotEmpty(String value, String name)
			throws ProjectConfigurationException {
		// Both null and "" are rejected; a string of only spaces passes.
		if (StringUtils.isEmpty(value)) {
			throw new ProjectConfigurationException("Error: value " + name
					+ getFormattedErrorLocation() + " may not be empty!");
		}
	}

	/** Throws if the value is negative */
	protected void checkNonNegative(double value, String name)
			throws ProjectConfigurationException {
		// Zero is accepted; NaN also passes because comparisons with NaN are false.
		if (value < 0) {
			throw new ProjectConfigurationException("Error: value " + name
					+ getFormattedErrorLocation() + " may not be negative!");
		}
	}

	/**
	 * Returns the error location prefixed with " in " or an empty string if the
	 * error location is null or empty.
	 */
	private String getFormattedErrorLocation() {
		String errorLocation = getErrorLocation();
		// Example: location "line 5" gives " in line 5", so the message reads "Error: value x in
		// line 5 may not be empty!"; null or "" adds nothing.
		if (StringUtils.isEmpty(errorLocation)) {
			return "";
		}
		return " in " + errorLocation;
	}

	/**
	 * Returns the location in the config file where the error was triggered.
	 * May or may not be null. If not, it will be included in the error message.
	 */
	protected String getErrorLocation() {
		// The default supplies no location; subclasses override to point into the config file.
		return null;
	}

	/** Performs validation of the connector description and of the modules it exposes. */
	public void validate()
			throws ConnectorValidationException {
		// the connectors check their own options in their overrides
		ConnectorModuleBase.validateModules(this, getContext());
	}

	/**
	 * Stores configuration data which should be persistent.
	 */
	public void storeConfigurationData(
			ProjectStorageSystem projectStorageSystem)
					throws StorageException, ConnectorValidationException {
		storeConfigurationDataInternal(projectStorageSystem);
	}

	/** Stores the persistent configuration data of the connector; by default there is none. */
	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		// connectors with configuration data store it in their overrides
	}

	/**
	 * Removes configuration data corresponding to the given uri.
	 */
	public void deleteConfigurationData(
			ProjectStorageSystem projectStorageSystem, String uri)
					throws StorageException, ConnectorValidationException {
		// connectors with configuration data remove it in their overrides
	}
	
	/** Returns the project ID. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Sets the project ID. */
	public void setProjectId(InternalProjectId projectId) {
		this.projectId = projectId;
	}

	/** Sets the project ID. */
	public void setProjectId(IProjectId projectId) {
		setProjectId(new InternalProjectId(projectId.toString()));
	}

	/**
	 * Asserts that the given analysis step class declares the given scheduling hint (in its {@link AnalysisStep}
	 * annotation), which the trigger the connector creates for it relies on.
	 */
	protected static void ensureSchedulingHintIsPresent(Class<?> analysisStepClass, EAnalysisStepParameter hint) {
		AnalysisStep annotation = analysisStepClass.getAnnotation(AnalysisStep.class);
		CCSMAssert.isTrue(annotation != null && Arrays.asList(annotation.hints()).contains(hint),
				() -> analysisStepClass.getName() + " must declare the scheduling hint " + hint);
	}

	/** Creates the indexes of the connectors in the project being created. */
	public interface IIndexCreator {

		/** Creates the index of the given class (under the name its annotation declares), if not yet created. */
		void createProjectIndex(Class<? extends IProjectIndex> indexClass);

		/** Creates the index of the given class under the given name, if not yet created. */
		void createProjectIndex(Class<? extends IProjectIndexWithDynamicName> indexClass, String indexName);
	}

	/** Creates the triggers of the connectors in the project being created. */
	public interface ITriggerCreator {

		/** Creates the trigger built by the given builder. */
		void createTrigger(TriggerBuilder<?> triggerBuilder) throws ProjectConfigurationException;

		/** Returns whether the trigger with the given id was already created. */
		boolean isTriggerAlreadyCreated(TriggerId<?> triggerId);

		/** Adds a privileged trigger that runs after a revision was analyzed in the given state. */
		void addPrivilegedPostRevisionAnalysisTrigger(org.solmerio.engine.index.run.progress.EAnalysisState state,
				TriggerId<? extends com.melnevo.core.analysis.trigger.PostRevisionAnalysisTriggerBase> triggerId);

		/** Returns the configuration of the project being created. */
		ProjectConfiguration getNewProjectConfiguration();

		/** Returns the code scopes of the project being created. */
		List<CodeScope> getCodeScopes();

		/** Returns the languages configured for the project being created. */
		Collection<ELanguage> getConfiguredLanguages();

		/**
		 * Returns the connector with the given identifier in the configuration the project had before, if the
		 * project existed and had such a connector.
		 */
		Optional<ConnectorConfiguration> getConnectorFromPreviousConfiguration(String connectorIdentifier);

		/** Returns the triggers the project had before, or null if they are not available. */
		@Nullable
		List<AnalysisTrigger> getPreviousTriggers();
	}
}
