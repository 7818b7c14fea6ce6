package com.melnevo.ide.commons.notification.services.impl;

import com.melnevo.ide.commons.mappings.ResourceMappingResult.MappingFailure;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for notification services: dispatches mapping failures to one message per kind and builds connection error
 * messages. Problems of {@link INotificationService.ECause#INDIRECT indirect} work are shown only the first time.
 */
public abstract class NotificationServiceBase implements INotificationService {

	/** The problems of indirect work shown so far. */
	private final Set<Object> shownIndirectProblems = ConcurrentHashMap.newKeySet();

	@Override
	public void showFailedMappingMessage(ECause cause, ResourceReference resource, MappingFailure failure) {
		if (!isToBeShown(cause, failure)) {
			return;
		}
		ResourceReference mappingRoot = failure.mappingRoot();
		switch (failure.type()) {
		case RESOURCE_OUTSIDE_MAPPING_ROOT -> showResourceOutsideMappingRootWarning(resource);
		case NO_SERVERS_CONFIGURED -> showNoServersConfiguredWarning();
		case NO_SERVER -> showNoMelnevoServerWarning(mappingRoot);
		case SERVER_UNKNOWN -> showMelnevoServerUnknownWarning(mappingRoot, String.valueOf(failure.detail()));
		case NO_PROJECT -> showNoMelnevoProjectWarning(mappingRoot);
		case PROJECT_UNKNOWN -> showMelnevoProjectUnknownWarning(mappingRoot);
		case MAPPING_ROOT_NOT_CONFIGURED -> showMappingRootNotConfiguredWarning(mappingRoot);
		case NO_MAPPING_FOUND -> showNoMappingFoundWarning(mappingRoot);
		case TOML_CONFIG_INVALID -> showTomlConfigInvalidWarning(mappingRoot, String.valueOf(failure.detail()));
		}
	}

	@Override
	public void showConnectionError(ECause cause, URI serverUrl, EMelnevoServerState state) {
		String message = serverUrl + ": " + state.getDescription();
		if (isToBeShown(cause, message)) {
			showConnectionError(message);
		}
	}

	private boolean isToBeShown(ECause cause, Object problem) {
		return cause == ECause.DIRECT || shownIndirectProblems.add(problem);
	}

	/** Warns that the resource lies outside of all mapping roots. */
	protected abstract void showResourceOutsideMappingRootWarning(ResourceReference resource);

	/** Warns that no server is configured. */
	protected abstract void showNoServersConfiguredWarning();

	/** Warns that the server configured for the mapping root is not known. */
	protected abstract void showMelnevoServerUnknownWarning(ResourceReference mappingRoot, String serverName);

	/** Warns that no server is configured for the mapping root. */
	protected abstract void showNoMelnevoServerWarning(ResourceReference mappingRoot);

	/** Warns that no project is configured for the mapping root. */
	protected abstract void showNoMelnevoProjectWarning(ResourceReference mappingRoot);

	/** Warns that the project configured for the mapping root is not known to the server. */
	protected abstract void showMelnevoProjectUnknownWarning(ResourceReference mappingRoot);

	/** Warns that the mapping root has no configuration. */
	protected abstract void showMappingRootNotConfiguredWarning(ResourceReference mappingRoot);

	/** Warns that no mapping was found for the resource. */
	protected abstract void showNoMappingFoundWarning(ResourceReference mappingRoot);

	/** Warns that the mapping configuration file cannot be read, with the reason. */
	protected abstract void showTomlConfigInvalidWarning(ResourceReference tomlFileReference, String message);
}
