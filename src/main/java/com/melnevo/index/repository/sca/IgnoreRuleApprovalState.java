package com.melnevo.index.repository.sca;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistEvent.EExtendedBlacklistChangeType;

/**
 * The approval state of a rule excluding composition violations.
 *
 * @param state     the last change of the rule (e.g. pending, approved, rejected)
 * @param user      the user who made the change, null if the tool made it
 * @param timestamp when the change was made (milliseconds), null if unknown
 * @param comment   the comment given with the change
 */
@IndexValueClass(containedInBackup = true)
public record IgnoreRuleApprovalState(@JsonProperty("state") EExtendedBlacklistChangeType state,
		@JsonProperty("user") @Nullable String user, @JsonProperty("timestamp") @Nullable Long timestamp,
		@JsonProperty("comment") @Nullable String comment) implements Serializable {
}
