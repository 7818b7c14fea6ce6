package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/** Represents the basic or abstract part of a dashboard descriptor. */
@IndexValueClass(containedInBackup = true)
public abstract class DashboardDescriptorBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The unique ID of the dashboard. */
	@JsonProperty
	protected @Nullable UUID id;

	/** The name of the dashboard. */
	@JsonProperty
	public String name;

	/** The group to which this dashboard belongs. */
	@JsonProperty
	public @Nullable String group;

	/**
	 * The owner which has the right to edit this dashboard. Available for
	 * backward compatibility.
	 * 
	 * @deprecated Only kept for backward compatibility.
	 */
	@JsonIgnore
	@Deprecated
	public @Nullable String owner;

	/** The full JSON representation stored as a string. */
	@JsonIgnore
	private String descriptorJSON;

	/** The unique ID of the dashboard. */
	public UUID getId() {
		return id;
	}

	/** The unique ID of the dashboard. */
	public void setId(UUID id) {
		this.id = id;
	}

	/** Generates a unique ID of the dashboard. */
	public void generateId() {
		// Replaces any existing ID, so calling this on a stored dashboard detaches it from its old
		// mappings.
		this.id = UUID.randomUUID();
	}

	/** The name of the dashboard. */
	public String getName() {
		return name;
	}

	/**
	 * The owner which has the right to edit this dashboard. Available for
	 * backward compatibility.
	 */
	public @Nullable String getOwner() {
		return owner;
	}

	/**
	 * The owner which has the right to edit this dashboard. Available for
	 * backward compatibility.
	 */
	public void setOwner(@Nullable String owner) {
		this.owner = owner;
	}

	/** The parsed JSON dashboard descriptor. */
	@JsonGetter("descriptor")
	public JsonNode getDescriptor() {
		try {
			// The descriptor is kept as a JSON string and parsed again on every call, so each
			// caller gets a fresh tree.
			return JsonUtils.deserializeFromJson(descriptorJSON);
		} catch (JsonSerializationException e) {
			// we expect that only valid JSON is persisted in the
			// descriptorJSON field
			throw new AssertionError("We expect that only valid JSON is stored in the dashboard descriptorJSON field!",
					e);
		}
	}

	/** The full JSON representation. */
	public String getDescriptorAsJson() {
		return descriptorJSON;
	}

	/** Stores the parsed JSON dashboard descriptor. */
	@JsonSetter("descriptor")
	public void setDescriptor(JsonNode descriptor) {
		// The tree is serialized immediately; later changes to the passed node do not affect this
		// descriptor.
		this.descriptorJSON = JsonUtils.serializeToJSON(descriptor);
	}

}
