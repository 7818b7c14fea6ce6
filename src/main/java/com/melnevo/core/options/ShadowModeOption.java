package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * In shadow mode an instance analyses as usual but writes nothing to outside systems (no votes, comments, mails,
 * webhooks), e.g. when it runs beside the productive instance on a copy of its data.
 */
@Option(id = ShadowModeOption.OPTION_ID, name = "Shadow mode", type = EOptionType.SERVER, category = EOptionCategory.SERVER)
public class ShadowModeOption implements IOption {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LogManager.getLogger();

	/** The id of the option. */
	public static final String OPTION_ID = "shadow-mode";

	/** Whether shadow mode is enabled. */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable shadow mode", description = "Suppresses all writes to outside systems, such as votes, comments, mails and webhooks")
	public boolean enabled = false;

	/** Returns whether shadow mode is enabled. */
	public static boolean isShadowModeEnabled(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return isShadowModeEnabled(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Returns whether shadow mode is enabled. */
	public static boolean isShadowModeEnabled(ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, ShadowModeOption.class,
				serverOptionIndex).enabled;
	}

	/** Returns whether shadow mode is enabled, assuming it is if the option cannot be read. */
	public static boolean isShadowModeEnabledOrAssumeEnabled(GlobalStorageSystem globalStorageSystem) {
		try {
			return isShadowModeEnabled(globalStorageSystem);
		} catch (StorageException e) {
			LOGGER.error("Could not read the shadow mode option; assuming shadow mode is enabled.", e);
			return true;
		}
	}
}
