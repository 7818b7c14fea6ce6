package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoBase;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** The number of executions (usages) of a method in a time frame. */
public class UsageInfo extends MethodInfoBase {

	/** How often the method was executed. */
	private final long executionCount;

	/** Constructor. */
	public UsageInfo(String uniformPath, OffsetBasedRegion associatedRegion, long executionCount,
			AssociatedMethodInfo methodInfo) {
		super(uniformPath, associatedRegion, methodInfo);
		this.executionCount = executionCount;
	}

	/** Returns how often the method was executed. */
	public long getExecutionCount() {
		return executionCount;
	}

	@Override
	public String toString() {
		return getUniformPath() + getAssociatedRegion() + ": " + executionCount + " executions";
	}
}
