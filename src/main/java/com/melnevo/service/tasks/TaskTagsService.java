/*
 * Answers a project-scoped GET request with the tags of the project's tasks. It reads all entries
 * of the project's task index, keeps the Task objects, passes them to TaskUtils.getAllTags and
 * serializes the result into the HTTP response.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.task.Task;

/** Service that provides all tags used in tasks */
@ASolmeRioService(id = "task-tags", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows to retrieve all used tags.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Set<String>", description = "Iterates over all tasks and returns the set of all tags.")
public class TaskTagsService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The method is checked before the index is opened, so a request with another method does
		// no storage work.
		query.checkMethod(EHttpMethod.GET);
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		// The entry list's second component holds the Task objects, which is the only part tag
		// collection needs.
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();

		return serializeObjectToHttp(TaskUtils.getAllTags(tasks), query);
	}

}
