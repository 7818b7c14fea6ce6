package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** How users can contact the administrators of this instance. */
@Option(id = AdminContactUrlOption.OPTION_ID, name = "Administrator contact", type = EOptionType.SERVER, category = EOptionCategory.SERVER)
public class AdminContactUrlOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "admin.contact.url";

	/** A URL or e-mail address to contact the administrators. */
	@JsonProperty("url")
	@OptionFieldDescription(name = "Administrator contact", description = "A URL or e-mail address under which users can contact the administrators")
	public String url = "";

	/** Returns the configured contact information, or {@code null} if none is configured. */
	public static @Nullable String getAdministratorContactInformation(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		String url = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, AdminContactUrlOption.class,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class)).url;
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		return url;
	}
}
