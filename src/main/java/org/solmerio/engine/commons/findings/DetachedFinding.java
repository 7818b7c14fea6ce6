package org.solmerio.engine.commons.findings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A finding independent of any analysis run: its type (group and category), message, assessment, location, further
 * locations (secondary and sibling ones), the statement path leading to it and free properties.
 */
public class DetachedFinding implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the finding group (the finding type within the category). */
	@JsonProperty("groupName")
	private String groupName;

	/** The name of the finding category. */
	@JsonProperty("categoryName")
	private String categoryName;

	/** The message. */
	@JsonProperty("message")
	private String message;

	/** The primary location. */
	@JsonProperty("location")
	private ElementLocation location;

	/** The assessment (usually yellow or red). */
	@JsonProperty("assessment")
	private ETrafficLightColor assessment = ETrafficLightColor.YELLOW;

	/** Further locations that belong to the finding, e.g. the other end of a dependency. */
	@JsonProperty("secondaryLocations")
	private final List<ElementLocation> secondaryLocations = new ArrayList<>();

	/** Locations of findings that form a group with this one, e.g. the other instances of a clone. */
	@JsonProperty("siblingLocations")
	private final List<ElementLocation> siblingLocations = new ArrayList<>();

	/** The steps leading to the finding. */
	@JsonProperty("statementPath")
	private List<StatementPathElement> statementPath = new ArrayList<>();

	/** Free properties (string, number or boolean values). */
	@JsonProperty("properties")
	private final Map<String, Object> properties = new HashMap<>();

	/** Constructor for deserialization. */
	protected DetachedFinding() {
		this("", "", "", new ElementLocation(""));
	}

	/** Constructor. */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location) {
		this.groupName = groupName;
		this.categoryName = categoryName;
		this.message = message;
		this.location = location;
	}

	/** Constructor with assessment and properties; a {@code null} assessment keeps the default (yellow). */
	public DetachedFinding(String groupName, String categoryName, String message, ElementLocation location,
			@Nullable ETrafficLightColor assessment, Map<String, ?> properties) {
		this(groupName, categoryName, message, location);
		if (assessment != null) {
			this.assessment = assessment;
		}
		this.properties.putAll(properties);
	}

	/** Copy constructor (locations and path elements are shared, the lists and properties are copied). */
	public DetachedFinding(DetachedFinding other) {
		this(other.groupName, other.categoryName, other.message, other.location, other.assessment,
				other.properties);
		secondaryLocations.addAll(other.secondaryLocations);
		siblingLocations.addAll(other.siblingLocations);
		statementPath = new ArrayList<>(other.statementPath);
	}

	/** Returns the name of the finding group. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns the name of the finding category. */
	public String getCategoryName() {
		return categoryName;
	}

	/** Sets the name of the finding's group. */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/** Sets the name of the finding's category. */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the primary location. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Sets the primary location. */
	public void setLocation(ElementLocation location) {
		this.location = location;
	}

	/** Returns the readable description of the primary location. */
	public String getLocationString() {
		return location.toLocationString();
	}

	/** Returns the uniform path of the primary location. */
	public String getLocationPathString() {
		return location.getUniformPath();
	}

	/** Returns the assessment. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Sets the assessment. */
	public void setAssessment(ETrafficLightColor assessment) {
		this.assessment = assessment;
	}

	/** Returns the secondary locations. */
	public List<ElementLocation> getSecondaryLocations() {
		return Collections.unmodifiableList(secondaryLocations);
	}

	/** Adds a secondary location. */
	public void addSecondaryLocation(ElementLocation secondaryLocation) {
		secondaryLocations.add(secondaryLocation);
	}

	/** Adds secondary locations. */
	public void addSecondaryLocations(Collection<? extends ElementLocation> locations) {
		secondaryLocations.addAll(locations);
	}

	/** Returns the sibling locations. */
	public List<ElementLocation> getSiblingLocations() {
		return Collections.unmodifiableList(siblingLocations);
	}

	/** Adds a sibling location. */
	public void addSiblingLocation(ElementLocation siblingLocation) {
		siblingLocations.add(siblingLocation);
	}

	/** Adds sibling locations. */
	public void addSiblingLocations(Collection<? extends ElementLocation> locations) {
		siblingLocations.addAll(locations);
	}

	/** Returns the statement path (empty if there is none). */
	public List<StatementPathElement> getStatementPath() {
		return statementPath;
	}

	/** Sets the statement path. */
	public void setStatementPath(List<StatementPathElement> statementPath) {
		this.statementPath = new ArrayList<>(statementPath);
	}

	/** Returns the properties. */
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	/** Returns the value of the property, or {@code null}. */
	public @Nullable Object getProperty(String name) {
		return properties.get(name);
	}

	/** Sets the property; a {@code null} value removes it. */
	public void setProperty(String name, @Nullable Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	/** Sets all given properties. */
	public void addProperties(Map<String, ?> newProperties) {
		newProperties.forEach(this::setProperty);
	}

	@Override
	public String toString() {
		return categoryName + "/" + groupName + " at " + getLocationString() + ": " + message;
	}
}
