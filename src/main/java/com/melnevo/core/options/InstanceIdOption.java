package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.UUID;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/** The id that identifies this instance, generated once. */
public class InstanceIdOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "instance-id";

	/** The instance id. */
	@JsonProperty("id")
	@OptionFieldDescription(name = "Instance id")
	public String id = "";

	/** Stores a new random instance id unless one is stored already. */
	public static synchronized void ensureIdPresent(IndexLayer indexLayer) throws StorageException {
		ServerOptionIndex index = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		if (OptionRegistryBase.containsOptionValue(ServerOptionRegistry.SERVER_CATEGORY, OPTION_ID, null, index)) {
			return;
		}
		InstanceIdOption option = new InstanceIdOption();
		option.id = UUID.randomUUID().toString();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY, OPTION_ID, null, option,
				index);
	}

	/** Returns the instance id (empty if none has been stored yet). */
	public static String getId(ServerOptionIndex index) throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, InstanceIdOption.class, index).id;
	}
}
