package com.melnevo.index.admin.instance_comparison.option;

import com.melnevo.core.option.IOption;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

/** A server option that holds the deviations accepted when comparing some kind of values between two instances. */
public interface IInstanceComparisonAcceptableDeviationsOption extends IOption {

	/** The accepted deviations. */
	InstanceComparisonContributionBase.AcceptedComparisonDeviations getAcceptedComparisonDeviations();
}
