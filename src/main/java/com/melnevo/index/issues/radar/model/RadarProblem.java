/*
 * Holds one Radar problem read from JSON by Jackson. The @JsonCreator constructor requires every
 * listed property and maps "description", "createdAt", "lastModifiedAt" and "history" onto fields
 * with other names. Any property the constructor does not take goes through setAdditionalField
 * into a string map. That map is the only state that changes after construction; the other fields
 * are final and read through getters or derived strings.
 */
package com.melnevo.index.issues.radar.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Wrapper class for a Radar problem as returned by the REST API. */
@NullMarked
public final class RadarProblem {

	@JsonIgnore
	private final Map<String, String> additionalFields = new HashMap<>();
	private final long id;
	private final String title;
	private final List<RadarProblemDescription> descriptionHistory;
	private final RadarUser originator;
	private final Date creationDate;
	private final Date lastModificationDate;
	private final RadarComponent component;
	private final List<RadarProblemHistory> editHistory;
	private final List<RadarProblemKeyword> keywords;
	private final List<RadarRelatedProblem> relatedProblems;

	/**
	 * Jackson fails the read if any required property is absent; the lists are stored as given,
	 * not copied.
	 */
	@JsonCreator
	public RadarProblem(
			@JsonProperty(required = true) long id, @JsonProperty(required = true) String title,
			@JsonProperty(value = "description", required = true)
			List<RadarProblemDescription> descriptionHistory,
			@JsonProperty(required = true) RadarUser originator,
			@JsonProperty(value = "createdAt", required = true) Date creationDate,
			@JsonProperty(value = "lastModifiedAt", required = true) Date lastModificationDate,
			@JsonProperty(required = true) RadarComponent component,
			@JsonProperty(value = "history", required = true) List<RadarProblemHistory> editHistory,
			@JsonProperty(required = true) List<RadarProblemKeyword> keywords,
			@JsonProperty(required = true) List<RadarRelatedProblem> relatedProblems) {
		this.id = id;
		this.title = title;
		this.descriptionHistory = descriptionHistory;
		this.originator = originator;
		this.creationDate = creationDate;
		this.lastModificationDate = lastModificationDate;
		this.component = component;
		this.editHistory = editHistory;
		this.keywords = keywords;
		this.relatedProblems = relatedProblems;
	}

	@Override
	public String toString() {
		// Shows only id and title, not the history lists.
		return "Problem{id=" + id + ", title='" + title + '\'' + '}';
	}

	public String getIdString() {
		return String.valueOf(id);
	}

	public String getKeywordsAsString() {
		// Sorts keyword names and joins them with bare commas: "ui" and "crash" give "crash,ui";
		// an empty list gives "".
		return keywords.stream().map(k -> k.keyword().name()).sorted().collect(Collectors.joining(","));
	}

	@JsonAnySetter
	public void setAdditionalField(String key, @Nullable Object value) {
		// A null value is stored as "", anything else by its toString; a repeated key overwrites
		// the earlier value.
		additionalFields.put(key, Optional.ofNullable(value).map(Object::toString).orElse(""));
	}

	public String getTitle() {
		return title;
	}

	public List<RadarProblemDescription> getDescriptionHistory() {
		return descriptionHistory;
	}

	public RadarUser getOriginator() {
		return originator;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public Date getLastModificationDate() {
		return lastModificationDate;
	}

	public RadarComponent getComponent() {
		return component;
	}

	public List<RadarProblemHistory> getEditHistory() {
		return editHistory;
	}

	public Map<String, String> getAdditionalFields() {
		return additionalFields;
	}

	public List<RadarRelatedProblem> getRelatedProblems() {
		return relatedProblems;
	}
}
