package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Persisted connector settings; the type is kept as a raw string so unknown or unrecognised types
 * still load and round-trip.
 */
@IndexValueClass
public class ConnectorConfiguration extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	private static final String TYPE_PROPERTY = "type";

	private static final String CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY = "connectorIdentifierOptionName";

	/**
	 * The type of the connector. Use the getRawType() method to read the value.
	 */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/**
	 * The name of the option of which the value can be used to identify a connector
	 * (repository or issue tracker, ...) of a certain type. Use the
	 * getIdentifierOptionName() method to read the value. Use getIdentifier() to
	 * get the value of the identifying option.
	 */
	@JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY)
	private final String connectorIdentifierOptionName;

	/**
	 * Deserialization entry point; passes null as the source so the base starts with no copied
	 * option state.
	 */
	@JsonCreator
	public ConnectorConfiguration(@JsonProperty(TYPE_PROPERTY) String type,
			@JsonProperty(CONNECTOR_IDENTIFIER_OPTION_NAME_PROPERTY) String connectorIdentifierOptionName) {
		this(null, type, connectorIdentifierOptionName);
	}

	/**
	 * Copy constructor.
	 * <p>
	 * Copies the current state of mutable object.
	 */
	public ConnectorConfiguration(ConnectorConfiguration connector) {
		// Reads the fields directly from the source, so the copy keeps the raw type even if it
		// matches no known enum.
		this(connector, connector.type, connector.connectorIdentifierOptionName);
	}

	private ConnectorConfiguration(ConnectorConfiguration connector, String type, String connectorIdentifierOptionName) {
		super(connector);
		this.type = type;
		this.connectorIdentifierOptionName = connectorIdentifierOptionName;
	}

	/** Returns the type exactly as in the persisted configuration. */
	public String getRawType() {
		return this.type;
	}

	/** Returns the type (the readable name of the connector type, as persisted). */
	public String getType() {
		return getRawType();
	}

	/** Returns whether this is a repository connector (of a known repository type). */
	public boolean isRepositoryConnector() {
		return getRepositoryType().isPresent();
	}

	/** Returns whether this is a connector of an artifact store (Artifactory or S3), which reads archives. */
	public boolean isArtifactStoreConnector() {
		return isRepositoryType(ERepositoryConnector.ARTIFACTORY) || isRepositoryType(ERepositoryConnector.S3);
	}

	/** Orders the option values like the given option descriptors (options without descriptor come last). */
	public void sortOptionMap(List<ConfigOptionDescriptorBase> optionDescriptors) {
		reorderOptions(CollectionUtils.map(optionDescriptors, ConfigOptionDescriptorBase::getName));
	}

	/** The type of this object if the type is a known repository type. */
	public Optional<ERepositoryConnector> getRepositoryType() {
		return ERepositoryConnector.findByReadableName(getRawType());
	}

	/**
	 * Returns true if the type of this object is the given type.
	 */
	public boolean isRepositoryType(ERepositoryConnector type) {
		// False both when the type differs and when the raw type is not a known repository type.
		return getRepositoryType().filter(type::equals).isPresent();
	}

	/** The type of this connector if the type is a known issue tracker type. */
	public Optional<EIssueTracker> getIssueTrackerType() {
		return Optional.ofNullable(EIssueTracker.findByReadableName(getRawType()));
	}

	/** Returns true if the type of this object is the given type. */
	public boolean isIssueTrackerType(EIssueTracker type) {
		return getIssueTrackerType().filter(type::equals).isPresent();
	}

	/** The type of this connector if the type is a known RMT type. */
	public Optional<ERequirementsManagementTool> getRequirementsManagementToolType() {
		return ERequirementsManagementTool.findByReadableName(getRawType());
	}

	/** Returns true if the type of this object is the given type. */
	public boolean isRequirementsManagementToolType(ERequirementsManagementTool type) {
		return getRequirementsManagementToolType().filter(type::equals).isPresent();
	}

	/**
	 * Returns true if this connector uses Git internally.
	 */
	public boolean isGitBased() {
		// Non-repository connectors such as issue trackers always report false here, since only
		// repository types are checked.
		return getRepositoryType().filter(ERepositoryConnector::isGitBased).isPresent();
	}

	/**
	 * Returns a string value for this connector that can be used to identify the
	 * connector instance. Is always non-null.
	 */
	public String getIdentifier() {
		// The identifying option is looked up by name at call time, so the identifier changes if
		// that option's value is changed later.
		String connectorIdentifier = getOptionValue(connectorIdentifierOptionName);
		// Fails the assertion instead of returning null when the identifying option is unset.
		CCSMAssert.isNotNull(connectorIdentifier,
				() -> String.format("Expected connector identifier (option name \"%s\") to be not null",
						connectorIdentifierOptionName));

		return connectorIdentifier;
	}

	/** Returns the name of the option used to identify an instance. */
	public String getIdentifierOptionName() {
		return connectorIdentifierOptionName;
	}

	/**
	 * Initialize all options which are currently null with a default value.
	 */
	public void initializeDefaults(List<ConfigOptionDescriptorBase> configOptions) {
		for (ConfigOptionDescriptorBase configOption : configOptions) {
			String key = configOption.getName();
			String defaultValue = configOption.getDefaultValueAsString();

			// Only fills gaps: values that are already set are kept, and options without a default
			// stay null.
			if (getOptionValue(key) == null && defaultValue != null) {
				setOptionValue(key, defaultValue);
			}
		}
	}

	/**
	 * Sets all options values given by the descriptor.
	 */
	public void setOptionsFromDescriptor(ConnectorDescriptorBase descriptor) {
		// Unlike initializeDefaults, this overwrites every option the descriptor lists, using the
		// value for the default code scope.
		for (ConfigOptionDescriptorBase option : descriptor.getAllOptions()) {
			setOptionValue(option.getName(),
					option.retrieveValueAsString(CodeScopeAware.DEFAULT_CODE_SCOPE));
		}
	}
}
