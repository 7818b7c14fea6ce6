/*
 * Immutable value describing one finding's exclusion: who made it and when, the rationale, its
 * type and an approval state. The approval state is a sealed hierarchy, either Pending or resolved
 * as Approved or Rejected, and its JSON form is read back by checking the "resolved" and
 * "approved" flags in turn. A pending info becomes resolved only by building a new instance with
 * cloneWithApproval or cloneWithRejection. readResolve and ensureBlacklistTypeSet fill in a type
 * or approval state missing from older stored data. supersedes decides which of two infos wins.
 */
package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

import tools.jackson.databind.JsonNode;

/**
 * Information about the blacklisting of a single finding.
 */
@IndexValueClass(containedInBackup = true)
public class FindingBlacklistInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The ID of the blacklisted finding.
	 */
	@JsonProperty
	private final String findingId;

	/**
	 * The time of the last modification in milliseconds since epoch.
	 */
	@JsonProperty
	private final long timestamp;

	/**
	 * The user that modifies the blacklisted state.
	 */
	@JsonProperty
	private final String user;

	/**
	 * The human-readable reason why this finding exclusion was created.
	 */
	@JsonProperty
	private final String rationale;

	/**
	 * The type of the blacklist, fx. toleration or false positive.
	 *
	 * @implNote May be null in old serialized data, in which case it is patched in {@link #readResolve()}.
	 */
	@JsonProperty
	private final EFindingBlacklistType type;

	/**
	 * The state of the approval of this finding blacklist info.
	 */
	@JsonProperty
	private final IApprovalState approvalState;

	/**
	 * Carried unchanged through the copy and clone methods and part of equality and hashing.
	 */
	@JsonProperty
	private final boolean toleratedExternally;

	/**
	 * Copies fields without the null checks of the other constructor, so a null type or approval
	 * state in the source stays null in the copy.
	 */
	public FindingBlacklistInfo(FindingBlacklistInfo cpy) {
		this.findingId = cpy.findingId;
		this.timestamp = cpy.timestamp;
		this.user = cpy.user;
		this.rationale = cpy.rationale;
		this.type = cpy.type;
		this.approvalState = cpy.approvalState;
		this.toleratedExternally = cpy.toleratedExternally;
	}

	/**
	 * Throws NullPointerException, naming the field, for a null findingId, user, type or
	 * approvalState; a null rationale becomes the empty string. The timestamp is not checked here.
	 */
	@JsonCreator
	public FindingBlacklistInfo(
			@JsonProperty String findingId,
			@JsonProperty long timestamp,
			@JsonProperty String user,
			@JsonProperty String rationale,
			@JsonProperty EFindingBlacklistType type,
			@JsonProperty IApprovalState approvalState,
			@JsonProperty boolean toleratedExternally
	) {
		this.findingId = Objects.requireNonNull(findingId, "findingId");
		this.timestamp = timestamp;
		this.user = Objects.requireNonNull(user, "user");
		this.rationale = Objects.requireNonNullElse(rationale, "");
		this.type = Objects.requireNonNull(type, "type");
		this.approvalState = Objects.requireNonNull(approvalState, "approvalState");
		this.toleratedExternally = toleratedExternally;
	}

	/**
	 * The approval gets the creating user and the same timestamp as the info;
	 * FindingBlacklistEvent.getExtendedType reads at == timestamp as a plain EXCLUSION rather than
	 * an APPROVAL. The timestamp must be above 0, because Approved rejects anything else.
	 */
	@TestOnly
	public static FindingBlacklistInfo approved(String findingId, long timestamp, String user, String rationale, EFindingBlacklistType type) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, type, new IApprovalState.Approved(user, timestamp, null), false);
	}

	@TestOnly
	public static FindingBlacklistInfo pending(String findingId, long timestamp, String user, String rationale, EFindingBlacklistType type) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, type, new IApprovalState.Pending(), false);
	}

	/**
	 * As with approved, the timestamp must be above 0, because Rejected rejects anything else.
	 */
	@TestOnly
	public static FindingBlacklistInfo rejected(String findingId, long timestamp, String user, String rationale, EFindingBlacklistType type) {
		return new FindingBlacklistInfo(findingId, timestamp, user, rationale, type, new IApprovalState.Rejected(user, timestamp, null), false);
	}

	/**
	 * Only a Pending info can be approved. The original user, timestamp and rationale are kept,
	 * and the approver's rationale goes into the new state. If approvedAt differs from timestamp,
	 * events built from the result are classified as APPROVAL.
	 */
	public FindingBlacklistInfo cloneWithApproval(String approvedBy, long approvedAt, String rationale) {
		if (!(this.approvalState instanceof IApprovalState.Pending)) {
			throw new IllegalStateException("Not in %s state".formatted(IApprovalState.Pending.class.getSimpleName()));
		}
		return new FindingBlacklistInfo(this.findingId, this.timestamp, this.user, this.rationale, this.type,
				new IApprovalState.Approved(approvedBy, approvedAt, rationale), this.toleratedExternally);
	}

	/**
	 * Only a Pending info can be rejected. approvedAt-style rules apply: rejectedAt must be above
	 * 0, and a null rationale is stored as the empty string.
	 */
	public FindingBlacklistInfo cloneWithRejection(String rejectedBy, long rejectedAt, String rationale) {
		if (!(this.approvalState instanceof IApprovalState.Pending)) {
			throw new IllegalStateException("Not in %s state".formatted(IApprovalState.Pending.class.getSimpleName()));
		}
		return new FindingBlacklistInfo(this.findingId, this.timestamp, this.user, this.rationale, this.type,
				new IApprovalState.Rejected(rejectedBy, rejectedAt, rationale), this.toleratedExternally);
	}

	public String getFindingId() {
		return findingId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUser() {
		return user;
	}

	public String getRationale() {
		return rationale;
	}

	public EFindingBlacklistType getType() {
		return type;
	}

	public IApprovalState getApprovalState() {
		return approvalState;
	}

	public boolean isToleratedExternally(){
		return this.toleratedExternally;
	}

	/**
	 * Example: timestamps 100 and 90 give true. Approving or rejecting keeps the timestamp, so a
	 * pending info and its resolved clone tie, and then the resolved one wins. Two pending infos,
	 * or two resolved ones, with equal timestamps supersede neither way.
	 */
	public boolean supersedes(FindingBlacklistInfo other) {
		if (this.timestamp != other.timestamp) {
			return this.timestamp > other.timestamp;
		}

		return this.approvalState.resolved() && !other.approvalState.resolved();
	}

	/**
	 * Compares all seven fields; the approval states compare by their record components.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof FindingBlacklistInfo other) {
			return Objects.equals(findingId, other.findingId)
			&& Objects.equals(rationale, other.rationale)
			&& timestamp == other.timestamp
			&& Objects.equals(user, other.user)
			&& type == other.type
			&& Objects.equals(approvalState, other.approvalState)
			&& (toleratedExternally == other.toleratedExternally);
		}

		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(findingId, rationale, timestamp, user, type, approvalState, toleratedExternally);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Java deserialization hook for streams whose type or approval state may be missing. It
	 * rebuilds the object through the checking constructor, so the result always has both set and
	 * a non-null rationale.
	 */
	@SuppressWarnings("unused")
	private Object readResolve() throws ObjectStreamException {
		EFindingBlacklistType patchedType = patchType(this);
		IApprovalState patchApprovalState = patchApprovalState(this);
		return new FindingBlacklistInfo(
				this.findingId,
				this.timestamp,
				this.user,
				this.rationale,
				patchedType,
				patchApprovalState,
				this.toleratedExternally);
	}

	/**
	 * Returns the given info if its type is set, else a copy whose type is derived from the rationale (as for infos
	 * stored before types existed).
	 */
	public static FindingBlacklistInfo ensureBlacklistTypeSet(FindingBlacklistInfo info) {
		// Only the type is checked; when it is null, both the type and the approval state are
		// patched in the copy.
		if (info.type != null) {
			return info;
		}
		return new FindingBlacklistInfo(info.findingId, info.timestamp, info.user, info.rationale, patchType(info),
				patchApprovalState(info), info.toleratedExternally);
	}

	private static EFindingBlacklistType patchType(FindingBlacklistInfo info) {
		if (info.type != null) {
			return info.type;
		}
		return resolveType(info.rationale);
	}

	/**
	 * Both words may appear anywhere and in any case. "Is a False Positive" and "positive, but
	 * false" give FALSE_POSITIVE, while "falsely reported" or an empty rationale give TOLERATION.
	 */
	private static EFindingBlacklistType resolveType(String rationale) {
		if (!StringUtils.isEmpty(rationale) && rationale.toLowerCase().contains("false") && rationale.toLowerCase().contains("positive")) {
			return EFindingBlacklistType.FALSE_POSITIVE;
		}
		return EFindingBlacklistType.TOLERATION;
	}

	/**
	 * A missing state is treated as approved by the original user at the original timestamp, which
	 * events then classify as a plain exclusion. A timestamp of 0 or less makes Approved throw.
	 */
	private static IApprovalState patchApprovalState(FindingBlacklistInfo info) {
		if (info.approvalState != null) {
			return info.approvalState;
		}
		return new IApprovalState.Approved(info.user, info.timestamp, null);
	}

	@IndexValueClass(containedInBackup = true)
	@Schema(oneOf = {IApprovalState.Pending.class, IApprovalState.IResolvedState.class})
	public sealed interface IApprovalState extends Serializable permits IApprovalState.Pending, IApprovalState.IResolvedState {
		@IndexValueClass(containedInBackup = true)
		@Schema(oneOf = {IApprovalState.Approved.class, IApprovalState.Rejected.class})
		sealed interface IResolvedState extends IApprovalState permits IApprovalState.Approved, IApprovalState.Rejected {
			@JsonGetter
			boolean approved();

			@Override
			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "true")))
			default boolean resolved() {
				return true;
			}

			@JsonGetter
			String by();

			@JsonGetter
			long at();

			@JsonGetter
			String rationale();

			// The node must contain an "approved" field: true builds Approved, anything else
			// builds Rejected.
			@JsonCreator
			static IResolvedState fromJson(JsonNode jsonNode) {
				if (jsonNode.get("approved").booleanValue()) {
					return Approved.fromJson(jsonNode);
				}
				return Rejected.fromJson(jsonNode);
			}
		}

		@JsonGetter
		boolean resolved();

		// The "resolved" flag comes from the JSON getter resolved(), which is false for Pending
		// and true for both resolved records.
		@JsonCreator
		static IApprovalState fromJson(JsonNode jsonNode) {
			if (jsonNode.get("resolved").booleanValue()) {
				return IResolvedState.fromJson(jsonNode);
			}
			return Pending.fromJson(jsonNode);
		}

		@IndexValueClass(containedInBackup = true)
		record Pending() implements IApprovalState {
			/**
			 * Pending has no components, so the node's contents are ignored.
			 */
			@JsonCreator
			static Pending fromJson(JsonNode jsonNode) {
				return new Pending();
			}

			@Override
			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "false")))
			public boolean resolved() {
				return false;
			}
		}

		@IndexValueClass(containedInBackup = true)
		record Approved(String by, long at, String rationale) implements IResolvedState {
			/**
			 * by is required, at must be above 0, and a null rationale is stored as the empty
			 * string, so rationale() never returns null.
			 */
			public Approved {
				Objects.requireNonNull(by, "by");
				if (at <= 0) {
					throw new IllegalArgumentException("at must be greater than 0");
				}
				rationale = Objects.requireNonNullElse(rationale, "");
			}

			/**
			 * The node must contain "by", "at" and "rationale"; the values then go through the
			 * same checks as the constructor.
			 */
			@JsonCreator
			static Approved fromJson(JsonNode jsonNode) {
				return new Approved(jsonNode.get("by").stringValue(), jsonNode.get("at").longValue(), jsonNode.get("rationale").stringValue());
			}

			@Override
			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "true")))
			public boolean approved() {
				return true;
			}
		}

		@IndexValueClass(containedInBackup = true)
		record Rejected(String by, long at, String rationale) implements IResolvedState {
			/**
			 * Same rules as Approved: by is required, at must be above 0, and a null rationale
			 * becomes the empty string.
			 */
			public Rejected {
				Objects.requireNonNull(by, "by");
				if (at <= 0) {
					throw new IllegalArgumentException("at must be greater than 0");
				}
				rationale = Objects.requireNonNullElse(rationale, "");
			}

			@JsonCreator
			static Rejected fromJson(JsonNode jsonNode) {
				return new Rejected(jsonNode.get("by").stringValue(), jsonNode.get("at").longValue(), jsonNode.get("rationale").stringValue());
			}

			@Override
			@Schema(extensions = @Extension(name = "x-Melnevo", properties = @ExtensionProperty(name = "type", value = "false")))
			public boolean approved() {
				return false;
			}
		}
	}
}
