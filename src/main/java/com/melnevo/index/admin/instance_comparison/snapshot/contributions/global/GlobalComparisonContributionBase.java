/*
 * Shared base for contributions that compare instance-wide data rather than a single project.
 * Jackson writes a "type" property holding the subclass name, so a stored contribution reads back
 * as MaintenanceLogErrorsComparisonContribution or UserGroupComparisonContribution; a new subclass
 * needs its own entry in the subtype list to round-trip. Every subclass reports the same fixed
 * project key. Comparing with another contribution yields a GlobalComparisonResult.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.GlobalComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for all global comparison contributions.
 *
 * @see InstanceComparisonContributionBase
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// The name strings are what gets written to JSON, so renaming one leaves stored snapshots
		// carrying the old name without a matching class.
		@JsonSubTypes.Type(value = MaintenanceLogErrorsComparisonContribution.class, name = "MaintenanceLogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = UserGroupComparisonContribution.class, name = "UserGroupComparisonContribution")
})
@IndexValueClass
public abstract class GlobalComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	protected GlobalComparisonContributionBase(@JsonProperty String contributor) {
		super(contributor);
	}

	// Final, so every global contribution reports under one project key whatever its subclass.
	@Override
	public final String getProject() {
		return "##maintenance##";
	}

	@Override
	public GlobalComparisonResult computeComparisonResult(InstanceComparisonContributionBase other,
														  ComparisonContext context) {
		// The same inherited helper computes both "only in one instance" parts with the two
		// contributions swapped; the boolean differs between the calls so the helper can tell the
		// sides apart.
		return new GlobalComparisonResult(contributor,
				computeOnlyInOneInstance(this, other, true, context),
				computeOnlyInOneInstance(other, this, false, context),
				computeDiffs(this, other, context));
	}

	@Override
	public String toString() {
		return "Global comparison: " + contributor;
	}

}
