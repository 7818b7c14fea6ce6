package com.melnevo.core.user;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Counts the page visits of each user, so that the customer satisfaction dialog (if enabled) is shown once, after a
 * certain number of visits.
 */
@Index(name = UserSatisfactionStatusIndex.INDEX_NAME)
public class UserSatisfactionStatusIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-satisfaction-status";

	/** The number of page visits after which the user is asked for feedback. */
	private static final int VISITS_BEFORE_PROMPT = 50;

	/** The number of page visits by user name. */
	private final ValueIndex<Integer> visitCounts;

	/** Constructor. */
	public UserSatisfactionStatusIndex(IStore store) {
		visitCounts = ValueIndex.forSerializable(store);
	}

	/** Counts a page visit of the user and returns whether the user should now be asked for feedback. */
	public boolean shouldPromptUserForFeedback(String username) throws StorageException {
		if (!EFeatureToggle.ENABLE_CUSTOMER_SATISFACTION_DIALOG.isEnabled()) {
			return false;
		}
		return visitCounts.computeLocked(username, () -> {
			Integer visits = visitCounts.getValue(username);
			int newVisits = 1;
			if (visits != null) {
				newVisits = visits + 1;
			}
			visitCounts.setValue(username, newVisits);
			return newVisits == VISITS_BEFORE_PROMPT;
		});
	}
}
