/*
 * Looks up the commits mapped to one task: it opens the project's commit-to-task mapping index and
 * serializes whatever that index returns for the task identifier taken from the query target.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Returns the timestamps of commits associated with a given task.
 */
@ASolmeRioService(id = "repository-commit-by-task", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the timestamps of commits associated with a given task.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of timestamps associated with the task given as number after the slash.")
public class RepositoryCommitByTaskService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The index is opened for each request from the project, with null passed as the second
		// argument.
		RepositoryCommitTaskMappingIndex item = openProjectIndex(RepositoryCommitTaskMappingIndex.class, null);
		// The raw target string after the slash goes to the index as is; this method does not
		// check that it is a task number.
		return serializeObjectToHttp(item.getCommitsForTask(query.getTarget()), query);
	}
}
