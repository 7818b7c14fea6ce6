package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.Optional;

/** Reads local resources as the IDE sees them. */
public interface IResourceResolutionService extends IPluginService {

	/** Returns the text content of the file, or empty if it cannot be read. */
	Optional<String> readContents(ResourceReference resource);

	/** Returns the size of the file in bytes, or 0 if it cannot be determined. */
	long determineSize(ResourceReference resource);
}
