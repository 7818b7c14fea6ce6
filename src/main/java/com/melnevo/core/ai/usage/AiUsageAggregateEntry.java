package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.pricing.TokenUsage;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The summed-up AI usage (tokens and cost) of the requests with the same criteria. */
@IndexValueClass(containedInBackup = true)
public record AiUsageAggregateEntry(AiUsageCriteria criteria, TokenUsage tokenUsage, double cost)
		implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Returns the sum of this and the other entry (with the criteria of this entry). */
	public AiUsageAggregateEntry add(TokenUsage otherUsage, double otherCost) {
		return new AiUsageAggregateEntry(criteria, tokenUsage.add(otherUsage), cost + otherCost);
	}
}
