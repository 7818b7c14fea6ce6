package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

/**
 * Schedules the {@link GitHubCheckRunMaintenanceTrigger}, which skips check runs that are pending for more than a
 * day. The schedule is empty (off) until Melnevo posts its first "in progress" check run, which enables it.
 */
@Option(id = GitHubCheckRunCleanupOption.OPTION_ID, name = GitHubCheckRunCleanupOption.OPTION_NAME,
		type = EOptionType.SERVER, category = EOptionCategory.GITHUB)
@IndexValueClass(containedInBackup = true)
public class GitHubCheckRunCleanupOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The option's id. */
	public static final String OPTION_ID = "github.check-run.cleanup";

	/** The option's name. */
	public static final String OPTION_NAME = "GitHub Check Run Cleanup";

	/** The schedule set when the cleanup is enabled: daily at 4 am. */
	public static final String DEFAULT_SCHEDULE = "0 4 * * *";

	@JsonProperty
	@OptionFieldDescription(name = "Schedule (cron expression) for skipping GitHub check runs that are in progress for more than a day. Leave empty to disable.")
	@ScheduleOption(triggerClass = GitHubCheckRunMaintenanceTrigger.class)
	public String cleanupSchedule = "";

	/** Enables the cleanup with the {@link #DEFAULT_SCHEDULE}, unless the option was already stored. */
	public static void enable(IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		if (OptionRegistryBase.containsOptionValue(ServerOptionRegistry.SERVER_CATEGORY, OPTION_ID, null,
				optionIndex)) {
			return;
		}
		GitHubCheckRunCleanupOption option = new GitHubCheckRunCleanupOption();
		option.cleanupSchedule = DEFAULT_SCHEDULE;
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY, OPTION_ID, null, option,
				optionIndex);
	}
}
