package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Set;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Superclass for all configuration items. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@ExportToTypeScript
public abstract class ConfigurationItemBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the name property, required in non-generic code. */
	protected static final String NAME_PROPERTY = "name";

	/** Name of the description property, required in non-generic code. */
	protected static final String DESCRIPTION_PROPERTY = "description";

	/** Name of the visibility property, required in non-generic code. */
	protected static final String VISIBILITY_PROPERTY = "visibility";

	/** The item's name. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The item's description. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** Hiding level. */
	@JsonProperty(VISIBILITY_PROPERTY)
	private final EConfigVisibility visibility;

	/** Whether the item may have a different value per code scope (see {@link #declareCodeScopeAware()}). */
	@JsonProperty("codeScopeAware")
	private boolean codeScopeAware;

	/** The configuration the item refers to. */
	@XStreamOmitField
	@JsonIgnore
	private ConfigurationBase configuration;

	/** Constructor. */
	protected ConfigurationItemBase(String name, String description,
			EConfigVisibility visibility) {
		// All three values are stored as given; null is not rejected here, so getName and toString
		// may return null.
		this.name = name;
		this.description = description;
		this.visibility = visibility;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the visibility, which indicates whether the parameter should be
	 * fully shown or hidden in the frontend.
	 */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** Sets the value of this item. */
	public void setValue(String value)
			throws ProjectConfigurationException {
		setValue(value, CodeScopeName.DEFAULT);
	}

	/** Sets the value of this item in the given code scope. */
	public abstract void setValue(String value, CodeScopeName codeScopeName) throws ProjectConfigurationException;

	/** Declares that the item may have a different value per code scope. */
	public void declareCodeScopeAware() {
		this.codeScopeAware = true;
	}

	/** Returns whether the item may have a different value per code scope. */
	@JsonIgnore
	public boolean isCodeScopeAware() {
		return codeScopeAware;
	}

	/**
	 * Returns whether this configuration is activated and all required tools
	 * are available.
	 */
	public abstract boolean requiredToolPresent(Set<EAnalysisTool> presentTools);

	/** Sets the configuration. */
	protected void setConfiguration(ConfigurationBase configuration) {
		// The back reference is set exactly once; a second call trips the assertion even when
		// passed the same configuration.
		CCSMAssert.isTrue(this.configuration == null,
				"May not set configuration twice!");
		this.configuration = configuration;
	}

	/** Returns the configuration. Should never return <code>null</code>. */
	public ConfigurationBase getConfiguration() {
		// An item is expected to be attached via setConfiguration before use; calling this on a
		// detached item fails the assertion, whose message names the item.
		CCSMAssert.isTrue(configuration != null,
				"Should never work with dangling configuration items:" + getName());
		return configuration;
	}

	/**
	 * Returns <code>true</code> if this item may be used for setting properties
	 * in the given configuration.
	 */
	public abstract boolean isActive();

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The name alone is the display text, so two items with equal names print identically.
		return name;
	}
}
