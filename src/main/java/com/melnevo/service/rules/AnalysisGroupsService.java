/*
 * Answers a GET request with the names of all analysis groups for one language. The language comes
 * from the query parameter, and the built-in group names come from a configuration template built
 * for that language. The names of externally defined finding groups are then read from a global
 * index and appended before the list is serialized into the response. The index handle is kept in
 * an instance field that each request overwrites.
 */
package com.melnevo.service.rules;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;

/**
 * Responsible for returning the analysis groups available for the supplied
 * language in the current Melnevo version.
 */
@ASolmeRioService(id = "language-analysis-groups", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Service for returning analysis groups for a language available in the current Melnevo version")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of String", description = "All analysis groups for the language available in the current Melnevo version")
public class AnalysisGroupsService extends RulesServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		ELanguage language = extractLanguageFromQuery(query);
		// Built-in groups come first in the result, in the order the template reports them,
		// reduced to their names.
		List<String> analysisGroups = createTemplate(language).getAnalysisGroups().stream()
				.map(AnalysisGroupDescriptor::getName).collect(Collectors.toList());
		externalFindingsIndex = openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
		List<String> externalAnalysisGroups = externalFindingsIndex.getAllGroups().stream()
				.map(ExternalAnalysisGroup::getGroupName)
				.collect(Collectors.toList());
		// External group names are appended without filtering by language and without removing
		// duplicates, so a name present in both sources appears twice.
		analysisGroups.addAll(externalAnalysisGroups);

		return serializeObjectToHttp(analysisGroups, query);
	}

	private ExternalFindingsGroupDescriptionIndex externalFindingsIndex;
}
