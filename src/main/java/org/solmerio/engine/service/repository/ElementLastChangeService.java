/*
 * Serves the last repository change that touched one element: it reads the target path, an
 * optional end commit from parameter t and the excludeExternalUploads flag, then asks
 * RepositoryLastChangeUtils for the matching log entry in the project storage. The entry is
 * converted to an aggregate entry with its primary connector and serialized into the HTTP result;
 * when nothing is found the serialized value is null.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Returns the entry for the last change containing the given file (or null).
 * 
 * The value after the slash is interpreted as uniform path.
 */
@ASolmeRioService(id = "repository-log-last-change", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns the entry for the last change containing the given file (or null).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "RepositoryLogEntry", description = "The value after the slash is interpreted as a uniform path.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "If this is provided, the latest log entry at the given time or earlier is returned. Otherwise, the latest available log entry is returned.") ,
		@ASolmeRioServiceParameterDoc(name = "excludeExternalUploads", description = "Whether external uploads (e.g. test coverage uploads) should be ignored for the last change date. Default is false", required = false) })
public class ElementLastChangeService extends SolmeRioServiceBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Rejects any method other than GET before parameters are read or storage is touched.
		query.checkMethod(EHttpMethod.GET);
		// According to the service documentation, t bounds the search to that commit or earlier;
		// parsing is left to the inherited parseCommit.
		CommitDescriptor endCommit = parseCommit(query.getStringParameter("t"));
		boolean excludeExternalUploads = query.getBooleanParameter("excludeExternalUploads");

		// The target after the slash is used as the element's uniform path. An absent result
		// becomes null, so the response body is null rather than an error.
		return serializeObjectToHttp(RepositoryLastChangeUtils.findLastChangeForElement(query.getTarget(),
				endCommit, excludeExternalUploads, getProjectStorageSystem(), LOGGER)
				.map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryConnector).orElse(null), query);
	}
}
