package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The code snippet corresponding to a certain set of finding ids. When it is a duplicated code snippet, there can be
 * more than one finding rendered on the same instance of CodeSnippet.
 */
@IndexValueClass(containedInBackup = true)
public class CodeSnippet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The {@link TextRegionLocation} respective to this {@link CodeSnippet} */
	public static final String LOCATION_PROPERTY = "location";

	/** The {@link CommitDescriptor} respective to this {@link CodeSnippet} */
	public static final String COMMIT_DESCRIPTOR_PROPERTY = "commit";

	/**
	 * This {@link List} of {@link String} describes the ids of {@link TFindingTO} that this {@link CodeSnippet} has
	 * generated.
	 */
	public static final String FINDING_IDS_PROPERTY = "findingIds";

	/** The time in milliseconds of when the {@link CodeSnippet} was created, the UNIX timestamp. */
	public static final String TIME_CREATED_PROPERTY = "timeCreated";

	/**
	 * The flag indicating whether this CodeSnippet represents a clone finding that should be rendered from the finding.
	 */
	public static final String SHOULD_RENDER_FROM_FINDING_PROPERTY = "shouldRenderFromFinding";

	@JsonProperty
	private final TextRegionLocation location;

	@JsonProperty
	private final CommitDescriptor commit;

	@JsonProperty
	private List<String> findingIds;

	/** UNIX Timestamp when the {@link CodeSnippet} was created in milliseconds */
	@JsonProperty
	private final long timeCreated;

	/**
	 * Bound to the name "shouldRenderFromFinding", which differs from the field name, so it has to
	 * match SHOULD_RENDER_FROM_FINDING_PROPERTY.
	 */
	@JsonProperty(SHOULD_RENDER_FROM_FINDING_PROPERTY)
	private final boolean renderFromFinding;

	/** Constructor */
	@JsonCreator
	public CodeSnippet(
			@JsonProperty TextRegionLocation location,
			@JsonProperty CommitDescriptor commit,
			@JsonProperty List<String> findingIds,
			@JsonProperty long timeCreated,
			@JsonProperty(SHOULD_RENDER_FROM_FINDING_PROPERTY) boolean renderFromFinding) {
		this.location = location;
		this.commit = commit;
		// A null findingIds, such as from JSON without the property, becomes an empty list, so
		// getFindingIds never returns null. A non-null list is stored as passed, not copied.
		this.findingIds = new ArrayList<>();
		if (findingIds != null) {
			this.findingIds = findingIds;
		}
		this.timeCreated = timeCreated;
		this.renderFromFinding = renderFromFinding;
	}

	/**
	 * {@link TextRegionLocation}
	 */
	public TextRegionLocation getLocation() {
		return location;
	}

	/**
	 * {@link CommitDescriptor}
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * {@link List} of {@link String} that represents the {@link TFindingTO} ids for this {@link CodeSnippet}
	 */
	public List<String> getFindingIds() {
		return findingIds;
	}

	/**
	 * {@link CodeSnippet} creation timestamp
	 */
	public long getTimeCreated() {
		return timeCreated;
	}

	public boolean shouldRenderFromFinding() {
		return renderFromFinding;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal snippets hash alike. findingIds can change
		// through the returned list, so the hash can change after the snippet is stored in a hash
		// collection.
		return Objects.hash(location, commit, findingIds, timeCreated, renderFromFinding);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CodeSnippet otherCodeSnippet = (CodeSnippet) o;
		// Boxes timeCreated and renderFromFinding for Objects.equals; the result matches comparing
		// with ==.
		return Objects.equals(location, otherCodeSnippet.getLocation()) &&
				Objects.equals(commit, otherCodeSnippet.getCommit()) &&
				Objects.equals(findingIds, otherCodeSnippet.getFindingIds()) &&
				Objects.equals(timeCreated, otherCodeSnippet.getTimeCreated()) &&
				Objects.equals(renderFromFinding, otherCodeSnippet.shouldRenderFromFinding());
	}
}
