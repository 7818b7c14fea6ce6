package com.melnevo.ide.commons.notification.services;

import com.melnevo.ide.commons.mappings.ResourceMappingResult.MappingFailure;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.precommit.FindingUpdate;
import com.melnevo.ide.commons.precommit.TargetSlot;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Collection;

import org.solmerio.engine.index.shared.PreCommit3Result;

/** Shows the plug-in's messages to the user. */
public interface INotificationService extends IPluginService {

	/** What caused the work that led to a message. */
	enum ECause {

		/** The user asked for it, so every problem is shown. */
		DIRECT,

		/** The plug-in did it on its own, so a problem is shown only the first time. */
		INDIRECT
	}

	/** Tells that the resource could not be mapped to a server. */
	void showFailedMappingMessage(ECause cause, ResourceReference resource, MappingFailure failure);

	/** Tells that the server could not be used, and in which state it is. */
	void showConnectionError(ECause cause, URI serverUrl, EMelnevoServerState state);

	/** Tells about a connection problem. */
	void showConnectionError(String message);

	/** Tells that no server is configured for the URL. */
	void showServerUrlNotFoundError(URI serverUrl);

	/** Tells the error of a pre-commit analysis. */
	void showPreCommitError(PreCommit3Result result);

	/** Tells that the results of a pre-commit analysis are available. */
	void showPreCommitResultsAvailableInfo(TargetSlot targetSlot, Collection<FindingUpdate> findingUpdates);

	/** Tells that a pre-commit analysis had nothing to upload. */
	void showEmptyPreCommitMessage();

	/** Reports an error in words for users. */
	void reportUserFriendlyError(String message);

	/** Reports a warning in words for users. */
	void reportUserFriendlyWarning(String message);

	/** Reports an information in words for users. */
	void reportUserFriendlyInfo(String message);
}
