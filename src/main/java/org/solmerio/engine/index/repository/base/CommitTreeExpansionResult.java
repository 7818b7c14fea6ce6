/*
 * Immutable pair of flags telling whether commit tree expansion reached its end and whether it did
 * any work, built through the nested builder. The builder holds boxed Booleans that start as null
 * so build() can detect a flag that was never set: checkNotNull then throws a
 * NullPointerException, so both with-methods must be called before build().
 */
package org.solmerio.engine.index.repository.base;

import com.google.common.base.Preconditions;

public class CommitTreeExpansionResult {

	public final boolean fullyExpanded;

	public final boolean performedActualWork;

	private CommitTreeExpansionResult(boolean fullyExpanded, boolean performedActualWork) {
		this.fullyExpanded = fullyExpanded;
		this.performedActualWork = performedActualWork;
	}

	static public CommitTreeExpansionResultBuilder builder() {
		return new CommitTreeExpansionResultBuilder();
	}

	static public class CommitTreeExpansionResultBuilder {
		private Boolean performedActualWork = null;
		private Boolean fullyExpanded = null;

		public CommitTreeExpansionResultBuilder withFullyExpanded(boolean fullyExpanded) {
			this.fullyExpanded = fullyExpanded;
			return this;
		}

		public CommitTreeExpansionResultBuilder withPerformedActualWork(boolean performedActualWork) {
			this.performedActualWork = performedActualWork;
			return this;
		}

		public CommitTreeExpansionResult build() {
			Preconditions.checkNotNull(fullyExpanded);
			Preconditions.checkNotNull(performedActualWork);

			return new CommitTreeExpansionResult(fullyExpanded, performedActualWork);
		}

	}

}
