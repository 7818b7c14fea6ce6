package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;

import java.util.Comparator;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.Nullable;

/**
 * {@link TokenElementChurnInfo} which extends the parent churn info by the ancestral information from a {@link
 * RepositoryLogFileHistoryEntry}.
 */
public class TokenElementChurnWithOriginInfo extends TokenElementChurnInfo {

	/**
	 * Kept separate from the parent's serialVersionUID; changing it breaks deserialization of
	 * stored instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Compares the history entries lexicographically by their commit timestamp and uniform path.
	 */
	public static final Comparator<TokenElementChurnWithOriginInfo> TIMESTAMP_COMPARATOR =
			Comparator.comparing(
							TokenElementChurnWithOriginInfo::getTimestamp)
					.thenComparing(TokenElementChurnInfo::getUniformPath);

	/**
	 * Compares the history entries lexicographically by their uniform path.
	 */
	public static final Comparator<TokenElementChurnWithOriginInfo> PATH_COMPARATOR =
			Comparator.comparing(TokenElementChurnInfo::getUniformPath);

	/** The property name for the {@link #commit} field. */
	protected static final String COMMIT_PROPERTY = "commit";
	/** The property name for the {@link #latestCommitWithFilePresent} field. */
	protected static final String LATEST_COMMIT_WITH_FILE_PRESENT = "latestCommitWithFilePresent";
	/** The property name for the {@link #introductionCommit} field. */
	protected static final String INTRODUCTION_COMMIT_PROPERTY = "introductionCommit";
	/** The property name for the {@link #originPath} field. */
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";
	/** The property name for the {@link #originCommit} field. */
	protected static final String ORIGIN_COMMIT_PROPERTY = "originCommit";
	/** The property name for the {@link #changeEntryOrigin} field. */
	protected static final String CHANGE_ORIGIN_PROPERTY = "changeEntryOrigin";

	/** The origin path, if available. */
	@JsonProperty
	private final @Nullable String originPath;

	/** The commit at which the origin path was referenced, if available. */
	@JsonProperty
	private final @Nullable CommitDescriptor originCommit;

	/** The commit at which this log entry belongs to. */
	@JsonProperty
	private final CommitDescriptor commit;

	/**
	 * The origin of the change.
	 */
	@JsonProperty
	private final EChangeEntryOrigin changeEntryOrigin;

	/**
	 * The latest commit at which the file for this churn entry was still present.
	 */
	@JsonProperty
	private final CommitDescriptor latestCommitWithFilePresent;

	/**
	 * The commit at which this entry was introduced in its branch.
	 */
	@JsonProperty
	private final CommitDescriptor introductionCommit;

	/**
	 * Creates a new history entry instance from the {@link RepositoryLogFileHistoryEntry}.
	 */
	public TokenElementChurnWithOriginInfo(CommitDescriptor latestCommitWithFilePresent,
			CommitDescriptor introductionCommit,
			RepositoryLogFileHistoryEntry entry) {
		// The uniform path is stored in its migration frontier string form, so equality and
		// ordering work on that string rather than on the UniformPath object.
		this(
				entry.getCommit(), latestCommitWithFilePresent, introductionCommit,
				entry.getUniformPath(), entry.getChangeType(),
				entry.getChangeEntryOrigin(), entry.getOriginPath(), entry.getOriginCommit()
		);
	}

	/**
	 * Creates a new {@link TokenElementChurnWithOriginInfo} instance with the given properties.
	 */
	@JsonCreator
	public TokenElementChurnWithOriginInfo(@JsonProperty CommitDescriptor commit,
										   @JsonProperty CommitDescriptor latestCommitWithFilePresent,
										   @JsonProperty CommitDescriptor introductionCommit,
										   @JsonProperty String uniformPath,
										   @JsonProperty EElementHistoryChangeType changeType,
										   @JsonProperty EChangeEntryOrigin changeEntryOrigin,
										   @JsonProperty @Nullable String originPath,
										   @JsonProperty @Nullable CommitDescriptor originCommit) {
		// The parent stores path and change type; equals and hashCode below build on the parent's
		// versions for those two fields.
		super(uniformPath, changeType);
		this.commit = commit;
		this.introductionCommit = introductionCommit;
		this.latestCommitWithFilePresent = latestCommitWithFilePresent;
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeEntryOrigin = changeEntryOrigin;
	}

	/**
	 * Returns {@link #commit}.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	public long getTimestamp() {
		return commit.getTimestamp();
	}

	public CommitDescriptor getLatestCommitWithFilePresent() {
		return latestCommitWithFilePresent;
	}

	public CommitDescriptor getIntroductionCommit() {
		return introductionCommit;
	}

	public @Nullable String getOriginPath() {
		return originPath;
	}

	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	public EChangeEntryOrigin getChangeEntryOrigin() {
		return changeEntryOrigin;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		TokenElementChurnWithOriginInfo that = (TokenElementChurnWithOriginInfo) o;
		// changeEntryOrigin is not compared, so two entries that differ only in their origin are
		// equal; hashCode below leaves it out as well, which keeps the two consistent.
		return Objects.equals(originPath, that.originPath) && Objects.equals(originCommit,
				that.originCommit) && Objects.equals(commit, that.commit) && Objects.equals(
				introductionCommit, that.introductionCommit) && Objects.equals(
				latestCommitWithFilePresent, that.latestCommitWithFilePresent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), originPath, originCommit, commit,
				latestCommitWithFilePresent, introductionCommit);
	}

	@Override
	public String toString() {
		// changeEntryOrigin is also omitted from the string form.
		return MoreObjects.toStringHelper(this)
				.add(UNIFORM_PATH_PROPERTY, getUniformPath())
				.add(CHANGE_TYPE_PROPERTY, getChangeType())
				.add(COMMIT_PROPERTY, commit)
				.add(LATEST_COMMIT_WITH_FILE_PRESENT, latestCommitWithFilePresent)
				.add(INTRODUCTION_COMMIT_PROPERTY, introductionCommit)
				.add(ORIGIN_PATH_PROPERTY, originPath)
				.add(ORIGIN_COMMIT_PROPERTY, originCommit)
				.toString();
	}
}
