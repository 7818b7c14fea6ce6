package com.melnevo.core.debug;

import java.io.Serial;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

/**
 * Server option controlling the debug dumps: whether and where they are written and for which projects and events.
 */
@Option(id = DebugDumpOption.OPTION_ID, name = "Debug Dumps", type = EOptionType.SERVER, hidden = true)
public class DebugDumpOption implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "debug.dump";

	/** Whether debug dumps are written. */
	@JsonProperty
	@OptionFieldDescription(name = "Enabled", description = "Whether debug dumps are written.")
	public boolean enabled = false;

	/** The directory the dumps are written to. */
	@JsonProperty
	@OptionFieldDescription(name = "Path", description = "The directory the dumps are written to.")
	public String path = "";

	/** Regular expression of the ids of the projects whose dumps are written. */
	@JsonProperty
	@OptionFieldDescription(name = "Projects", description = "Regular expression of the projects to dump.")
	public String projectsPattern = ".*";

	/** Regular expression of the names of the events after which dumps are written. */
	@JsonProperty
	@OptionFieldDescription(name = "Events", description = "Regular expression of the events to dump after.")
	public String eventsPattern = ".*";

	/** Whether anonymized dumps are written in addition. */
	@JsonProperty
	@OptionFieldDescription(name = "Anonymize", description = "Whether anonymized dumps are written in addition.")
	public boolean anonymize = false;

	@Override
	public @Nullable String validate() {
		if (enabled && path.isBlank()) {
			return "A path is needed for debug dumps.";
		}
		return null;
	}
}
