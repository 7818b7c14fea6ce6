package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.Nullable;

/**
 * The body for requests to approve or reject the findings' blacklisting.
 */
public class FindingBlacklistRequestBody {

	@JsonProperty
	private final List<String> findingIds;

	@Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	@JsonProperty("blacklistInfo")
	private final WrappedFindingBlacklistInfo wrappedInfo;

	@Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	@JsonProperty
	private final boolean autoApprove;

	/**
	 * Constructor.
	 *
	 * @param findingIds  List of Finding ids on which the action should be applied
	 * @param rationale   Rationale of the User on why he decided to tolerate/false positive the finding
	 * @param autoApprove If true, approve a tolerated finding automatically
	 */
	public FindingBlacklistRequestBody(List<String> findingIds, @Nullable String rationale, boolean autoApprove) {
		// Copies the given list, so later changes by the caller do not reach this body.
		this.findingIds = new ArrayList<>(findingIds);
		// A missing rationale becomes an empty string, so getRationale never returns null for
		// bodies built here.
		wrappedInfo = new WrappedFindingBlacklistInfo(Objects.requireNonNullElse(rationale, ""));
		this.autoApprove = autoApprove;
	}

	/** Constructor for applying the rationale of the given blacklist info to the given findings. */
	public FindingBlacklistRequestBody(FindingBlacklistInfo blacklistInfo, List<String> findingIds) {
		this(findingIds, blacklistInfo.getRationale(), false);
	}

	/**
	 * A request without a blacklist info object, or with a null rationale in it, ends up with an
	 * empty rationale through the constructor.
	 */
	@JsonCreator
	static FindingBlacklistRequestBody fromJson(@JsonProperty("blacklistInfo") @Nullable WrappedFindingBlacklistInfo wrappedInfo,
												@JsonProperty List<String> findingIds,
												@JsonProperty boolean autoApprove) {
		return new FindingBlacklistRequestBody(findingIds, Optional.ofNullable(wrappedInfo)
				.map(WrappedFindingBlacklistInfo::rationale)
				.orElse(null), autoApprove);
	}


	public UnmodifiableList<String> getFindingIds() {
		return CollectionUtils.asUnmodifiable(findingIds);
	}

	public String getRationale() {
		return wrappedInfo.rationale();
	}

	public boolean shouldAutoApprove() {
		return autoApprove;
	}

	/**
	 * Wrapper matching the nested blacklist info object of the JSON body.
	 */
	private record WrappedFindingBlacklistInfo(@JsonProperty @Nullable String rationale) {}
}
