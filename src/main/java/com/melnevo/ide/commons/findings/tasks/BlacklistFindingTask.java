/*
 * Runs as a task that finds the configured server by the URL of the finding's remote file, builds
 * a pending blacklist entry and sends it through the connector service for the finding's project
 * and base branch. Success is reported as an info message. A missing server shows an error before
 * any call, and a failed call shows a connection error.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Asks the server to blacklist a finding (as tolerated or false positive) on the finding's branch, in the name of the
 * configured user. The server decides whether the request needs approval.
 */
public class BlacklistFindingTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(BlacklistFindingTask.class);

	private final IServiceRegistry serviceRegistry;
	private final Finding finding;
	private final String rationale;
	private final EFindingBlacklistType type;

	/** Constructor; the finding must have a base branch. */
	public BlacklistFindingTask(IServiceRegistry serviceRegistry, Finding finding, String rationale,
			EFindingBlacklistType type) {
		// The task's title names the finding by its ID on the server.
		super("Blacklisting finding " + finding.getId());
		this.serviceRegistry = serviceRegistry;
		this.finding = finding;
		this.rationale = rationale;
		this.type = type;
	}

	@Override
	protected void run() {
		// Services are taken from the registry when the task runs, not when it is built.
		INotificationService notificationService = serviceRegistry.getService(INotificationService.class);
		RemoteResourceReference remoteResource = finding.getRemoteResource();
		Optional<NamedServerDetails> server = serviceRegistry.getService(IMelnevoServerManager.class)
				.getServer(remoteResource.getServerUrl());
		// Without a configured server there is no username or connection, so the task stops after
		// showing the error.
		if (server.isEmpty()) {
			notificationService.showServerUrlNotFoundError(remoteResource.getServerUrl());
			return;
		}
		// The entry holds the time of the run in milliseconds, the username configured for the
		// server, the rationale, the type and a pending approval state.
		FindingBlacklistInfo blacklistInfo = new FindingBlacklistInfo(finding.getId(), System.currentTimeMillis(),
				server.get().getUsername(), rationale, type, new FindingBlacklistInfo.IApprovalState.Pending(),
				false);
		try {
			// For a finding without a base branch, such as a pre-commit finding, orElseThrow
			// throws NoSuchElementException. This is not a ServiceCallException, so it escapes
			// run; the constructor's precondition must hold.
			serviceRegistry.getService(IMelnevoConnectorService.class).addFindingBlacklistInfo(server.get(),
					PublicProjectId.of(remoteResource.getMelnevoProject()), finding.getBaseBranch().orElseThrow(),
					blacklistInfo);
			// Reached only when the call returned without an exception.
			notificationService.reportUserFriendlyInfo("Finding blacklisted: " + finding.getMessage());
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// The state comes from the failure's status code. For example, 401 or 403 gives
			// NOT_AUTHENTICATED, 597 gives LICENSE_INVALID, and any other code gives UNREACHABLE.
			notificationService.showConnectionError(INotificationService.ECause.DIRECT,
					remoteResource.getServerUrl(), MelnevoConnectorUtils.deduceServerStateFromException(e));
		}
	}
}
