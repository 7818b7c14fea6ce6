package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

/** Selects the methods a test gap request considers. */
public enum MethodInfoFilter {

	/** Methods that are not trivial and no test code, in code scopes with enabled test gap analysis. */
	DEFAULT {
		@Override
		public boolean accepts(UnassessedMethodData method, boolean isTgaEnabled) {
			return isTgaEnabled && !method.trivial() && !method.testCode();
		}
	},

	/** Methods that are not trivial (including test code), in code scopes with enabled test gap analysis. */
	INCLUDE_NON_TRIVIAL_AND_TESTS {
		@Override
		public boolean accepts(UnassessedMethodData method, boolean isTgaEnabled) {
			return isTgaEnabled && !method.trivial();
		}
	};

	/** Returns whether the method is considered. */
	public abstract boolean accepts(UnassessedMethodData method, boolean isTgaEnabled);
}
