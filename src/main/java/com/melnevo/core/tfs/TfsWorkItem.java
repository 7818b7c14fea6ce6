package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** A work item (or a revision of it) as returned by the work item tracking REST API of Azure DevOps / TFS. */
public class TfsWorkItem {

	@JsonProperty("id")
	private int id;

	@JsonProperty("rev")
	private int revision;

	@JsonProperty("url")
	private @Nullable String url;

	@JsonProperty("fields")
	private Map<String, Object> fields = new LinkedHashMap<>();

	@JsonProperty("relations")
	private @Nullable List<Relation> relations;

	/** Returns the id (as string, as it is used in URLs). */
	public String getId() {
		return Integer.toString(id);
	}

	/** Returns the number of the revision. */
	public int getRevision() {
		return revision;
	}

	/** Returns the URL of the work item in the REST API. */
	public @Nullable String getUrl() {
		return url;
	}

	/** Returns the fields by reference name (e.g. System.Title). */
	public Map<String, Object> getFields() {
		return fields;
	}

	/** Returns the value of the field, or null. */
	public @Nullable Object getField(String referenceName) {
		return fields.get(referenceName);
	}

	/** Returns the value of the field as string, or null. */
	public @Nullable String getFieldAsString(String referenceName) {
		Object value = fields.get(referenceName);
		if (value instanceof Map<?, ?> identity && identity.containsKey("uniqueName")) {
			// identity fields are objects in newer API versions
			return String.valueOf(identity.get("uniqueName"));
		}
		return value == null ? null : value.toString();
	}

	/** Returns the relations (links), which are only present if they were requested. */
	public List<Relation> getRelations() {
		if (relations == null) {
			return new ArrayList<>();
		}
		return relations;
	}

	/** A link of a work item to another work item or an artifact. */
	public static class Relation {

		@JsonProperty("rel")
		private @Nullable String type;

		@JsonProperty("url")
		private @Nullable String url;

		@JsonProperty("attributes")
		private Map<String, Object> attributes = new LinkedHashMap<>();

		/** Returns the type of the relation (e.g. System.LinkTypes.Hierarchy-Forward or ArtifactLink). */
		public @Nullable String getType() {
			return type;
		}

		/** Returns the URL of the target. */
		public @Nullable String getUrl() {
			return url;
		}

		/** Returns the attributes (e.g. name, comment). */
		public Map<String, Object> getAttributes() {
			return attributes;
		}
	}
}
