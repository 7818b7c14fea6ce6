package com.melnevo.ide.commons.mappings.services;

import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

/** Maps local resources to the files on Melnevo servers they stand for. */
public interface IResourceMappingService extends IPluginService {

	/** Maps the resource; the result tells why if it cannot be mapped. */
	ResourceMappingResult map(ResourceReference resource);
}
