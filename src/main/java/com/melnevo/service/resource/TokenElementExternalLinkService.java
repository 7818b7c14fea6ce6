/*
 * Answers a project-scoped GET request for a file path with an external link to that element, or
 * with a serialized null. process checks read permission, normalizes the path and continues only
 * for ABAP paths. getLinkForAbap then reads the project's SAP system option, loads the token
 * element at the requested history point, and hands both to AdtUrlAnnotator to build the URL. A
 * non-ABAP path, a missing system id or empty element text each produce null, while a missing
 * element is raised as an internal service error.
 */
package com.melnevo.service.resource;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Used to obtain an external link for the given token element. */
@ASolmeRioService(id = "external-link", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Allows obtaining an external link for a file, e.g. for opening it in an IDE")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "java.lang.String", description = "Returns the external link as a String")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This "
		+ "can optionally be prefixed by the name of the branch, followed by a colon.")
public class TokenElementExternalLinkService extends AnalysisAwareQueryBasedCachingService {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes before any index access, so a caller without read rights
		// never reaches the storage lookups below.
		getPermissions().checkReadCurrentProject();

		// The trailing slash is stripped after cleaning, so a target such as "src/a.abap/" is used
		// as "src/a.abap" for both the language check and the index lookup.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// Other languages get a serialized null result rather than an error.
		if (ELanguage.ABAP != ELanguage.fromPath(uniformPath)) {
			// we currently only support this for ABAP elements.
			return serializeObjectToHttp(null, query);
		}

		return serializeObjectToHttp(getLinkForAbap(uniformPath, determineHistoryOption(query)), query);
	}

	private String getLinkForAbap(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, InternalServiceException {
		// The system id is read first because without it no URL can be built, so the content index
		// is not opened in that case.
		SAPSystemOption option = getSAPSystemOption();
		String systemId = option.sapSystemId;
		if (StringUtils.isEmpty(systemId)) {
			return null;
		}

		// A missing element is treated as an internal error, unlike an absent system id or empty
		// text, which both just yield null.
		TokenElementInfo tokenElementInfo = getTokenElementInfo(uniformPath, historyAccessOption);
		if (tokenElementInfo == null) {
			throw new InternalServiceException("No content found for " + uniformPath);
		}

		String content = tokenElementInfo.getText();
		// Null or empty text also yields null instead of a link.
		if (StringUtils.isEmpty(content)) {
			return null;
		}

		return getAdtResourceUrl(tokenElementInfo, systemId);
	}

	/**
	 * SolmeRioException from building the URL is wrapped so that callers deal only with service
	 * exceptions.
	 */
	private static String getAdtResourceUrl(TokenElementInfo tokenElementInfo, String systemId)
			throws InternalServiceException {
		try {
			// The element info and system id are passed on together, with null as the third
			// argument.
			return AdtUrlAnnotator.getAdtResourceUrl(tokenElementInfo, systemId, null).toString();
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Open the content index for the path. */
	private TokenElementInfo getTokenElementInfo(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The content index is opened at the given history option, so the element returned
		// reflects the requested timestamp or branch.
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyAccessOption,
				getProjectStorageSystem());
		return contentIndex.getTokenElement(uniformPath);
	}

	/** Get the SAP system option */
	private SAPSystemOption getSAPSystemOption() throws StorageException, AssertionError {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The option is looked up under the key "sap.system" in the opened project option index.
		SAPSystemOption option = ProjectOptionRegistry.getInstance().getOption("<p>", "sap.system",
				null, SAPSystemOption.class, projectOptionIndex);
		// Asserting non-null here lets getLinkForAbap read sapSystemId without its own null check.
		CCSMAssert.isNotNull(option);
		return option;
	}
}
