package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The URL under which users reach this instance, used to build absolute links. */
public class BaseUrlOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "baseurl";

	/** The base URL. */
	@JsonProperty("baseUrl")
	@OptionFieldDescription(name = "Base URL", description = "The URL of this instance as users reach it, e.g. https://melnevo.example.com/")
	public String baseUrl = "";

	/** Returns the configured base URL ending with a slash, or {@code null} if none is configured. */
	public static @Nullable String getBaseUrl(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return getBaseUrl(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Returns the configured base URL ending with a slash, or {@code null} if none is configured. */
	public static @Nullable String getBaseUrl(ServerOptionIndex serverOptionIndex) throws StorageException {
		String baseUrl = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, BaseUrlOption.class,
				serverOptionIndex).baseUrl;
		if (StringUtils.isEmpty(baseUrl)) {
			return null;
		}
		return StringUtils.ensureEndsWith(baseUrl.trim(), "/");
	}
}
