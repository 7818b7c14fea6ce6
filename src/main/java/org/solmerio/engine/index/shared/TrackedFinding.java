package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A finding followed over the history of a project: it has a stable id, the commit it appeared in (birth) and the
 * commit it disappeared in (death, null while it is alive).
 */
@IndexValueClass(containedInBackup = true)
public class TrackedFinding extends IndexFinding {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Orders findings by location and, for findings at the same location, by id. */
	public static final Comparator<TrackedFinding> BY_LOCATION_AND_ID = Comparator
			.comparing((TrackedFinding finding) -> finding, LocationComparator.INSTANCE)
			.thenComparing(TrackedFinding::getId);

	/** The stable id of the finding. */
	@JsonProperty("id")
	private final String id;

	/** The commit the finding appeared in. */
	@JsonProperty("birth")
	private CommitDescriptor birth;

	/** The commit the finding disappeared in, or null while it is alive. */
	@JsonProperty("death")
	private @Nullable CommitDescriptor death;

	/** Constructor for deserialization. */
	protected TrackedFinding() {
		id = "";
	}

	/** Constructor. */
	public TrackedFinding(String groupName, String categoryName, String message, ElementLocation location, String id,
			CommitDescriptor birth, @Nullable CommitDescriptor death) {
		super(groupName, categoryName, message, location);
		this.id = id;
		this.birth = birth;
		this.death = death;
	}

	/** Constructor for a finding in the given code scope. */
	public TrackedFinding(String groupName, String categoryName, String message, ElementLocation location, String id,
			CommitDescriptor birth, @Nullable CommitDescriptor death, CodeScopeName codeScopeName) {
		this(groupName, categoryName, message, location, id, birth, death);
		setCodeScopeName(codeScopeName);
	}

	/** Creates a tracked finding with all data of the given finding (including its type) and the given id. */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birth, @Nullable CommitDescriptor death) {
		super(finding);
		this.id = id;
		this.birth = birth;
		this.death = death;
	}

	/** Copy constructor. */
	public TrackedFinding(TrackedFinding other) {
		super(other);
		this.id = other.id;
		this.birth = other.birth;
		this.death = other.death;
	}

	/** Returns the stable id of the finding. */
	public String getId() {
		return id;
	}

	/** Returns the commit the finding appeared in. */
	public CommitDescriptor getBirthCommit() {
		return birth;
	}

	/** Sets the commit the finding appeared in. */
	public void setBirthCommit(CommitDescriptor birth) {
		this.birth = birth;
	}

	/** Returns the commit the finding disappeared in, or null while it is alive. */
	public @Nullable CommitDescriptor getDeathCommit() {
		return death;
	}

	/** Sets the commit the finding disappeared in (null while it is alive). */
	public void setDeathCommit(@Nullable CommitDescriptor death) {
		this.death = death;
	}

	/** Whether the finding still exists. */
	@JsonIgnore
	public boolean isAlive() {
		return death == null;
	}

	/** Returns the finding as string together with its id (e.g. for logs). */
	public String toStringWithId() {
		return id + ": " + this;
	}

	/** Tracked findings are the same finding if their stable ids are equal (whatever commit they were read at). */
	@Override
	public boolean equals(Object other) {
		return other instanceof TrackedFinding finding && id.equals(finding.id);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/** Orders findings by uniform path and, within a file, by start line. */
	public enum LocationComparator implements Comparator<IndexFinding> {

		/** The single instance. */
		INSTANCE;

		/** {@inheritDoc} */
		@Override
		public int compare(IndexFinding first, IndexFinding second) {
			ElementLocation firstLocation = first.getLocation();
			ElementLocation secondLocation = second.getLocation();
			int result = firstLocation.getUniformPath().compareTo(secondLocation.getUniformPath());
			if (result != 0) {
				return result;
			}
			return Integer.compare(startLine(firstLocation), startLine(secondLocation));
		}

		/** Returns the start line of the location; file-level locations come first. */
		private static int startLine(ElementLocation location) {
			if (location instanceof TextRegionLocation textRegion) {
				return textRegion.getRawStartLine();
			}
			return 0;
		}
	}

	/** Creates tracked findings from existing ones with some values changed. */
	public static final class Builder {

		/** The finding being built. */
		private final TrackedFinding finding;

		/** Constructor. */
		private Builder(TrackedFinding finding) {
			this.finding = new TrackedFinding(finding);
		}

		/** Starts from a copy of the given finding. */
		public static Builder from(TrackedFinding finding) {
			return new Builder(finding);
		}

		/** Sets the death commit. */
		public Builder withDeathCommit(@Nullable CommitDescriptor deathCommit) {
			finding.setDeathCommit(deathCommit);
			return this;
		}

		/** Returns the built finding. */
		public TrackedFinding build() {
			return finding;
		}
	}
}
