package com.melnevo.service.ai;

import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.service.base.ApiBase;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Base of the project services that use AI models: creates the model parameters for a request, which carry the
 * requesting user (for routing rules and usage accounting), the project and the user's IP address.
 */
public abstract class AiServiceBase extends ApiBase {

	/**
	 * Creates the parameters builder of a chat model for the given task, filled with the requesting user, the project
	 * of this service and the IP address of the request. Callers may add task details before building.
	 */
	protected ChatModelParameters.Builder createChatModelParametersBuilder(EAiTask task,
			HttpServletRequest servletRequest) {
		return ChatModelParameters.builder(task)
				.setUser(getUser())
				.setProject(getServiceInfo().getPrimaryPublicId())
				.setUserIpAddress(extractUserIp(servletRequest));
	}
}
