package com.melnevo.core.authenticate.base;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;

/** Suggests names of users or groups of a server that start like the input of the request. */
public abstract class AutoCompletionStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolServiceStrategyBase<ServerDescription> {

	/** The parameter with the input to complete. */
	private static final String INPUT_PARAMETER = "input";

	/** The maximum number of suggestions. */
	private static final int MAX_SUGGESTIONS = 20;

	/** Constructor. */
	protected AutoCompletionStrategyBase(NamedServer<ServerDescription> server) {
		super(server);
	}

	@Override
	public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex,
			UserIndex userIndex, AnalysisProgressIndexBase progressIndex, ServicePermissions permissions,
			IMessageBroker messageBroker) throws AuthenticationToolServiceException, BadRequestException {
		query.requireParameter(INPUT_PARAMETER);
		return getAutoCompletions(query.getStringParameter(INPUT_PARAMETER), MAX_SUGGESTIONS);
	}

	/** Returns at most the given number of names that complete the input. */
	protected abstract List<String> getAutoCompletions(String toComplete, int limit)
			throws AuthenticationToolServiceException;
}
