package com.melnevo.index.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * User option for displaying merge request data on the start perspective.
 */
@ExportToTypeScript
@Option(id = RecentMergeRequestsOption.OPTION_ID, name = RecentMergeRequestsOption.OPTION_NAME, type = EOptionType.USER, category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class RecentMergeRequestsOption implements IOption {

	/**
	 * Class is stored in backups, so changing fields affects reading older serialized values.
	 */
	private static final long serialVersionUID = 1L;

	/** The ID of the option. */
	public static final String OPTION_ID = "start.perspective.merge.requests";

	/** The name of the option */
	public static final String OPTION_NAME = "Start perspective merge request settings";

	/** Whether the merge request data should show the merge request where the user is the author. */
	@JsonProperty
	@OptionFieldDescription(name = "Show merge requests where I am author/creator")
	public boolean showMergeRequestsWhereAuthor = true;

	/** Whether the merge request data should show the merge request where the user is assignee. */
	@JsonProperty
	@OptionFieldDescription(name = "Show merge requests where I am assignee")
	public boolean showMergeRequestsWhereAssignee = true;

	/** Whether the merge request data should show the merge request where the user is reviewer. */
	@JsonProperty
	@OptionFieldDescription(name = "Show merge requests where I am a reviewer")
	public boolean showMergeRequestsWhereReviewer = true;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Always valid: the fields are plain booleans with no value that could be rejected.
		return null;
	}

	/**
	 * Returns the recent merge request option set for the given user name. If no option object was stored, a default
	 * object is created.
	 */
	public static RecentMergeRequestsOption getRecentMergeRequestsOption(UserOptionIndex userOptionIndex,
			String userName) throws StorageException {
		// The null argument is passed as the default, so a user who never saved this option gets
		// null here and falls through to a fresh object with all three flags true.
		RecentMergeRequestsOption recentMergeRequestsOption = UserOptionRegistry.getInstance()
				.getOption(userName, RecentMergeRequestsOption.OPTION_ID, null,
						RecentMergeRequestsOption.class, userOptionIndex);
		if (recentMergeRequestsOption == null) {
			return new RecentMergeRequestsOption();
		}
		return recentMergeRequestsOption;
	}
}
