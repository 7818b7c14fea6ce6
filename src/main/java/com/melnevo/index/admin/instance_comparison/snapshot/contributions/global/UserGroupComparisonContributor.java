/*
 * Builds the global users-and-groups contribution under the fixed contributor name. It opens the
 * user index and the user group index through the context's index layer, then hands every user
 * name and the first list of the user group pair to the contribution.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;

import org.solmerio.engine.persistence.store.StorageException;

/** Collects the names of the users and groups of the instance. */
public class UserGroupComparisonContributor extends GlobalComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "Users and Groups";

	/** Constructor. */
	public UserGroupComparisonContributor(IComparisonContributorContext.GlobalContext context) {
		super(context);
	}

	@Override
	public UserGroupComparisonContribution createComparisonInput() throws StorageException {
		return new UserGroupComparisonContribution(CONTRIBUTOR_NAME,
				context.indexLayer().openGlobalIndex(UserIndex.class).getAllUserNames(),
				context.indexLayer().openGlobalIndex(UserGroupIndex.class).getAllUserGroups().getFirstList());
	}
}
