/*
 * Serves a GET returning the context shared by every perspective for the current user: user
 * details and permissions, visible and recent projects with their states, and instance-wide
 * information. The user object is sanitized before it is placed in the response, and several
 * global indexes are opened per request to look up options, feedback prompting and event
 * announcements. Project states are loaded through the parallel task executor, which is why the
 * method can throw ExecutionException and InterruptedException. The injected AI model provider
 * only decides the instance's aiEnabled flag.
 */
package com.melnevo.ui.base;

import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.authenticate.AuthenticationManager;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.user.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.core.options.AdminContactUrlOption;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserSatisfactionStatusIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.index.event_announcement.EventAnnouncement;
import com.melnevo.index.event_announcement.EventAnnouncementIndex;
import com.melnevo.index.user.UserEventAnnouncementPreferencesIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.dashboard.ParallelProjectInfoLoadingUtils;
import com.melnevo.service.dashboard.PerspectiveContextUtils;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.ui.resources.CustomCssService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Service for providing the context shared across all perspectives. */
@Path("api/context/perspective")
public class PerspectiveContextService extends ApiBase {

	@Inject
	private IAiModelProvider aiModelProvider;

	/**
	 * Retrieves the perspective context for the currently logged-in user.
	 *
	 * @return The perspective context of the user.
	 */
	@GET
	@RequiresNoPermission
	@Operation(
			summary = "Perspective context",
			description = "Provides basic information about the logged in user, permissions, available projects and " +
					"the Melnevo instance."
	)
	public PerspectiveContext getPerspectiveContext() throws StorageException, IOException, ExecutionException,
			InterruptedException {
		User currentUser = serviceInfo.getUser();
		// Sanitizing happens before the user is packed into PerspectiveContextUserInfo, which
		// serializes the whole User object to the client.
		UserUtils.sanitizeUser(currentUser);

		// The feedback-prompt decision is looked up per username in a global index rather than
		// stored on the user.
		boolean shouldPromptUserForFeedback = serviceInfo.getIndexLayer()
				.openGlobalIndex(UserSatisfactionStatusIndex.class)
				.shouldPromptUserForFeedback(currentUser.getUsername());

		PerspectiveContextUserInfo userInfo = new PerspectiveContextUserInfo(
				currentUser,
				getUserOptions(currentUser),
				getPermissions().createPermissionSummary(),
				getEventAnnouncement(currentUser),
				canChangePassword(currentUser),
				shouldPromptUserForFeedback
		);

		// Visible projects are computed once and reused for both the recent-project list and the
		// parallel state loading, so all three project collections come from the same set.
		List<ProjectInfo> visibleProjects = getPermissions().getVisibleProjects();
		List<ProjectInfo> recentProjects = PerspectiveContextUtils.getRecentProjectsForUser(serviceInfo, visibleProjects);
		PerspectiveContextProjectInfos perspectiveContextProjectInfos = new PerspectiveContextProjectInfos(visibleProjects,
				ParallelProjectInfoLoadingUtils.getProjectsState(visibleProjects, getParallelTaskExecutor(),
						serviceInfo.getIndexLayer()), recentProjects);
		PerspectiveContextMelnevoInfo melnevoInfo = new PerspectiveContextMelnevoInfo(getAdminContactUrl(), serviceInfo,
				CustomCssService.getCustomCssUrl(), aiModelProvider.hasAnyRoutedModel());

		return new PerspectiveContext(userInfo, perspectiveContextProjectInfos, melnevoInfo);
	}

	/**
	 * Resolves the authenticator that created the user by name and asks it whether passwords may
	 * be changed, so users of different authenticators get different answers.
	 */
	private static boolean canChangePassword(User user) {
		String authName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		return authManager.getAuthenticator(authName).allowsPasswordChanges();
	}

	/**
	 * Returns the first current event the user has not hidden, in the order getCurrentEvents
	 * yields them; for example, with current events A and B where A is hidden, B is returned, and
	 * if every event is hidden or none is current the result is null.
	 */
	private @Nullable EventAnnouncement getEventAnnouncement(User currentUser) throws StorageException {
		IndexLayer indexLayer = serviceInfo.getIndexLayer();

		EventAnnouncementIndex eventPromotionIndex = indexLayer.openGlobalIndex(EventAnnouncementIndex.class);
		Set<String> hiddenByUser = indexLayer.openGlobalIndex(UserEventAnnouncementPreferencesIndex.class)
				.getHiddenEventsForUser(currentUser.getUsername());
		return eventPromotionIndex.getCurrentEvents().stream()
				.filter(event -> !hiddenByUser.contains(event.eventId()))
				.findFirst()
				.orElse(null);
	}

	private String getAdminContactUrl() throws StorageException {
		return AdminContactUrlOption.getAdministratorContactInformation(serviceInfo.getGlobalStorageSystem());
	}

	/**
	 * Options are resolved per username through the user option registry, so each user's options
	 * come from that user's entries in the index.
	 */
	private Map<String, IOption> getUserOptions(User currentUser) throws StorageException {
		UserOptionIndex userOptionIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserOptionIndex.class);
		return UserOptionRegistry.getInstance().getOptions(currentUser.getUsername(), userOptionIndex);
	}
}
