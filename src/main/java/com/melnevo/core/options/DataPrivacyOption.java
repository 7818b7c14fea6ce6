package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Settings that limit what users see of other users' work. */
@Option(id = DataPrivacyOption.OPTION_ID, name = "Data privacy", type = EOptionType.SERVER, category = EOptionCategory.SERVER)
public class DataPrivacyOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "data-privacy";

	/** Whether developers see only their own commits in the logs. */
	@JsonProperty("limitDevelopersLogToOwnCommits")
	@OptionFieldDescription(name = "Limit logs of developers to their own commits")
	public boolean limitDevelopersLogToOwnCommits = false;

	/** Returns the stored option, or one with default values. */
	public static DataPrivacyOption getDataPrivacyOption(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, DataPrivacyOption.class,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}
}
