package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of the stored configuration objects that have a name.
 */
public abstract class NamedConfigurableObjectBase extends ConfigurableObjectBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name. */
	@JsonProperty("name")
	private String name;

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Copy constructor. */
	protected NamedConfigurableObjectBase(NamedConfigurableObjectBase source) {
		super(source);
		this.name = source.name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && Objects.equals(name, ((NamedConfigurableObjectBase) other).name);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
