package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A {@link FindingBlacklistEvent} represents a modification to a finding's exclusion status.
 */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The finding's UID. */
	@JsonProperty
	private final String findingId;

	/**
	 * The finding's full message, if known.
	 * <p>
	 * If available, it is used in the commit message instead of the finding's UID.
	 */
	@JsonProperty
	private final @Nullable String findingMessage;

	/** The {@link EFindingBlacklistUpdateType}. */
	@JsonProperty
	private final EFindingBlacklistUpdateType type;

	/** The user who modified this {@link FindingBlacklistEvent}. */
	@JsonProperty
	private final String user;

	/** The excluded file (not necessarily relative to uniform path root). */
	@JsonProperty
	private final String uniformPath;

	/**
	 * The exclusion information. May be {@code null} if no such information is available.
	 */
	@JsonProperty
	private final @Nullable FindingBlacklistInfo blacklistInfo;

	/**
	 * Private constructor. Use {@link #createRemovedEvent(String, String, String, String, FindingBlacklistInfo)} or
	 * {@link #createAddedEvent(String, String, String, String, FindingBlacklistInfo)} instead.
	 */
	@JsonCreator
	private FindingBlacklistEvent(@JsonProperty String findingId, @JsonProperty @Nullable String findingMessage,
			@JsonProperty EFindingBlacklistUpdateType type, @JsonProperty String user,
			@JsonProperty String uniformPath, @JsonProperty @Nullable FindingBlacklistInfo blacklistInfo) {
		this.findingId = findingId;
		this.findingMessage = findingMessage;
		this.type = type;
		this.user = user;
		this.uniformPath = uniformPath;
		this.blacklistInfo = blacklistInfo;
	}

	/**
	 * Creates an event stating that the finding is no longer to be excluded.
	 */
	public static FindingBlacklistEvent createRemovedEvent(String blacklistedFindingId,
			String blacklistedFindingMessage, String userName, String uniformPath, FindingBlacklistInfo blacklistInfo) {
		return new FindingBlacklistEvent(blacklistedFindingId, blacklistedFindingMessage,
				EFindingBlacklistUpdateType.REMOVE, userName, uniformPath, blacklistInfo);
	}

	/**
	 * Creates an event stating that the finding is to be excluded.
	 */
	public static FindingBlacklistEvent createAddedEvent(String blacklistedFindingId,
			String blacklistedFindingMessage, String userName, String uniformPath, FindingBlacklistInfo blacklistInfo) {
		// Although the field is nullable, every inserted event should have this additional information.
		CCSMAssert.isNotNull(blacklistInfo);
		return new FindingBlacklistEvent(blacklistedFindingId, blacklistedFindingMessage,
				EFindingBlacklistUpdateType.ADD, userName, uniformPath, blacklistInfo);
	}

	/** Deserialize blacklist events stored via {@link #serialize()}. */
	public static FindingBlacklistEvent fromString(String blacklistEventAsString) throws StorageException {
		try {
			// The null check rejects input that deserializes to nothing, so callers never receive
			// a null event; the library's checked exception is rewrapped as a storage failure.
			return JsonUtils.deserializeFromJsonWithNullCheck(blacklistEventAsString, FindingBlacklistEvent.class);
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/** Serialize this {@link FindingBlacklistEvent} to a String which can be read with {@link #fromString(String)}. */
	public String serialize() {
		return JsonUtils.serializeToJSON(this);
	}

	/** Returns the finding ID of this event. */
	public String getFindingId() {
		return findingId;
	}

	/** Returns the finding message of this event, this can be {@code null}. */
	public @Nullable String getFindingMessage() {
		return findingMessage;
	}

	/** Returns the blacklisting event type. */
	public EFindingBlacklistUpdateType getType() {
		return type;
	}

	/** Returns the user who modified this event. */
	public String getUser() {
		return user;
	}

	/**
	 * Returns the {@link FindingBlacklistInfo} of this event. Returns an empty {@link Optional} if no such information
	 * is available.
	 */
	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		return Optional.ofNullable(blacklistInfo);
	}

	/**
	 * The (potentially relative) UniformPath of the file the {@link #findingId} refers to at the time this change
	 * occurred.
	 */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * The commit message doubles as the string form, so logs show the same text that is used for
	 * commits.
	 */
	@Override
	public String toString() {
		return getCommitMessage();
	}

	/**
	 * Returns a human-readable form of the finding. The full {@link #findingMessage} if available and the UID
	 * otherwise.
	 */
	private String getFindingInfoForCommitMessages() {
		return Optional.ofNullable(getFindingMessage()).orElseGet(this::getFindingId);
	}

	/**
	 * Builds the commit message for this event. Without blacklist info the type falls back to
	 * toleration, giving for example "Finding removed from Tolerations: <message or UID>".
	 */
	public String getCommitMessage() {
		EFindingBlacklistType blacklistType = getBlacklistInfo()
				.map(FindingBlacklistInfo::getType)
				.orElse(EFindingBlacklistType.TOLERATION);
		String blacklistInfoTypeName = blacklistType.getReadableName();
		String suffix = ": " + getFindingInfoForCommitMessages();
		// The switch is on the derived extended type, not on the raw ADD or REMOVE type, so
		// approvals and rejections get their own wording.
		return switch (getExtendedType()) {
			// The rationale is appended only when it is non-empty, so an empty rationale leaves no
			// trailing ": ".
			case EXCLUSION -> "Finding added to " + blacklistInfoTypeName + "s" + suffix + getBlacklistInfo()
					.map(FindingBlacklistInfo::getRationale).filter(Predicate.not(StringUtils::isEmpty))
					.map(rationale -> ": " + rationale)
					.orElse("");
			case PENDING_EXCLUSION -> "Finding added to pending " + blacklistInfoTypeName + "s" + suffix + getBlacklistInfo()
					.map(FindingBlacklistInfo::getRationale).filter(Predicate.not(StringUtils::isEmpty))
					.map(rationale -> ": " + rationale)
					.orElse("");
			case APPROVAL -> getPendingExclusionResolvedCommitMessage(blacklistType, suffix, true);
			case REJECTION -> getPendingExclusionResolvedCommitMessage(blacklistType, suffix, false);
			case REMOVAL -> "Finding removed from " + blacklistInfoTypeName + "s" + suffix;
		};
	}

	/**
	 * Called only for APPROVAL and REJECTION, whose extended type guarantees a resolved approval
	 * state, so the cast to the resolved state cannot fail here.
	 */
	private String getPendingExclusionResolvedCommitMessage(EFindingBlacklistType blacklistType, String suffix, boolean approved) {
		// The switch has no default, so adding a blacklist type requires adding a prefix here.
		String prefix = switch (blacklistType) {
			case TOLERATION -> "Pending finding Toleration ";
			case FALSE_POSITIVE -> "Pending finding exclusion as False Positive ";
		};
		String operation = approved ? "approved" : "rejected";
		String rationaleSuffix = getBlacklistInfo()
				.map(FindingBlacklistInfo::getApprovalState)
				.map(FindingBlacklistInfo.IApprovalState.IResolvedState.class::cast)
				.map(FindingBlacklistInfo.IApprovalState.IResolvedState::rationale)
				.filter(Predicate.not(StringUtils::isEmpty))
				.map(rationale -> ": " + rationale)
				.orElse("");
		return prefix + operation + suffix + rationaleSuffix;
	}

	/**
	 * Exposed as "extendedType" in the JSON so consumers receive the derived kind without
	 * recomputing it.
	 */
	@JsonGetter("extendedType")
	public EExtendedBlacklistChangeType getExtendedType() {
		// A removal whose info carries a rejected state is a rejected pending exclusion, not a
		// plain removal.
		if (type == EFindingBlacklistUpdateType.REMOVE) {
			if (blacklistInfo != null && blacklistInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.Rejected) {
				return EExtendedBlacklistChangeType.REJECTION;
			}
			return EExtendedBlacklistChangeType.REMOVAL;
		}

		// An added event without info is treated as a direct exclusion.
		if (blacklistInfo == null) {
			return EExtendedBlacklistChangeType.EXCLUSION;
		}

		return switch (blacklistInfo.getApprovalState()) {
			case FindingBlacklistInfo.IApprovalState.Pending ignored -> EExtendedBlacklistChangeType.PENDING_EXCLUSION;
			case FindingBlacklistInfo.IApprovalState.Rejected ignored -> EExtendedBlacklistChangeType.REJECTION;
			// An approval stamped with the info's own timestamp means the exclusion was approved
			// when it was created, so it counts as a plain exclusion. Any later approval time
			// marks a separate approval step.
			case FindingBlacklistInfo.IApprovalState.Approved approved when approved.at() == blacklistInfo.getTimestamp() ->
					EExtendedBlacklistChangeType.EXCLUSION;
			case FindingBlacklistInfo.IApprovalState.Approved ignored -> EExtendedBlacklistChangeType.APPROVAL;
		};
	}

	/**
	 * Each constant picks which rationale belongs to that change kind.
	 */
	@ExportToTypeScript
	@IndexValueClass(containedInBackup = true)
	public enum EExtendedBlacklistChangeType {
		EXCLUSION("Exclusion") {
			@Override
			public String getRationale(FindingBlacklistInfo info) {
				return info.getRationale();
			}
		},
		PENDING_EXCLUSION("Pending Exclusion") {
			@Override
			public String getRationale(FindingBlacklistInfo info) {
				return info.getRationale();
			}
		},
		APPROVAL("Approval") {
			@Override
			public String getRationale(FindingBlacklistInfo info) {
				// The cast holds only if the approval state is approved; pass only info whose
				// state matches this constant.
				return ((FindingBlacklistInfo.IApprovalState.Approved) info.getApprovalState()).rationale();
			}
		},
		REJECTION("Rejection") {
			@Override
			public String getRationale(FindingBlacklistInfo info) {
				// The cast holds only if the approval state is rejected.
				return ((FindingBlacklistInfo.IApprovalState.Rejected) info.getApprovalState()).rationale();
			}
		},
		REMOVAL("Removal") {
			@Override
			public String getRationale(FindingBlacklistInfo info) {
				return "";
			}
		}
		;

		private final String humanReadable;

		EExtendedBlacklistChangeType(String humanReadable) {
			this.humanReadable = humanReadable;
		}

		public String getHumanReadable() {
			return humanReadable;
		}

		public abstract String getRationale(FindingBlacklistInfo info);
	}
}
