package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** Description of an external data connector. */
public class ConnectorDescriptorTransport {

	/** Descriptor name. */
	@JsonProperty
	public final String name;

	/** Short description. */
	@JsonProperty
	public final String description;

	/**
	 * May be null when the descriptor has no long description. Clients must handle its absence.
	 */
	@JsonProperty
	public final @Nullable String longDescription;

	/** The url of the web page that describes the connector in more detail */
	@JsonProperty
	public final String url;

	/** The connector type */
	@JsonProperty
	public final EConnectorType connectorType;

	/** The enum value of the connector */
	@JsonProperty
	public final String connectorEnum;

	/** The name of the field that provides the connector identifier */
	@JsonProperty
	public final String connectorIdentifierOptionName;

	/** Options for the connector. */
	@JsonProperty
	public final List<ConfigOptionDescriptorBase> options;

	/** The logo resource identifier. */
	@JsonProperty
	public final @Nullable String logoUrl;

	/**
	 * This constructor is used by Jackson when deserializing, and it takes every field as given.
	 */
	@JsonCreator
	public ConnectorDescriptorTransport(@JsonProperty String name, @JsonProperty String description,
										@JsonProperty @Nullable String longDescription, @JsonProperty String url,
										@JsonProperty EConnectorType connectorType, @JsonProperty String connectorEnum,
										@JsonProperty String connectorIdentifierOptionName,
										@JsonProperty List<ConfigOptionDescriptorBase> options,
										@JsonProperty @Nullable String logoUrl) {
		this.name = name;
		this.description = description;
		this.longDescription = longDescription;
		this.url = url;
		this.connectorType = connectorType;
		this.connectorEnum = connectorEnum;
		this.connectorIdentifierOptionName = connectorIdentifierOptionName;
		this.options = options;
		this.logoUrl = logoUrl;
	}

	/** Creates a transport object from the given connector descriptor. */
	public ConnectorDescriptorTransport(ConnectorDescriptorBase connectorDescriptor) {
		this.name = connectorDescriptor.getName();
		this.description = connectorDescriptor.getDescription();
		this.longDescription = connectorDescriptor.getLongDescription();
		this.url = connectorDescriptor.getUrl();
		this.connectorType = connectorDescriptor.getConnectorType();
		// The enum constant name is sent rather than the enum itself, so the value stays a plain
		// string in JSON.
		this.connectorEnum = ((Enum<?>) connectorDescriptor.connectorEnum).name();
		this.logoUrl = connectorDescriptor.getLogoUrl();
		this.connectorIdentifierOptionName = connectorDescriptor.getConnectorIdentifierOptionName();
		// Only visible options are exposed, sorted by the descriptor comparator so the client gets
		// a deterministic order.
		this.options =
				CollectionUtils.sort(connectorDescriptor.getVisibleOptions(), ConfigOptionDescriptorBase.getComparator());
	}

	public String getName() {
		return name;
	}
}
