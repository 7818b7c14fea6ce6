/*
 * Answers a POST request whose body describes an architecture in JSON with an assessment of that
 * architecture against the project's dependency indices. process first checks the method and falls
 * back to a fixed empty assessment when either dependency index is absent. Otherwise
 * initializeIndices fills the two index fields before anything reads them. The parsed definition
 * is then annotated in place by getArchitectureDefinition, using a scope chosen in getScope, and
 * converted to assessment info that is enriched with structure and findings before serialization.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.ITypeToFileLookup;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Computes the assessment of the architecture definition given in the request
 * content.
 */
@ASolmeRioService(id = ArchitectureEditorAssessmentService.ID, scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the architecture assessment of the given architecture definition.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The assessment of the architecture", description = "Returns the architecture assessment of the given architecture definition."
		+ "The content must contain the architecture data. It should follow the type defintion of ArchtecureInfo.java")
public class ArchitectureEditorAssessmentService extends SolmeRioServiceBase {

	/** The service ID. */
	public static final String ID = "assess-editor-arch";

	// Per-request state written by initializeIndices; getScope reads this field and process reads
	// typeIndex, so both stay null until initializeIndices has run.
	private TypeDependencyIndex typeDependencyIndex;
	private TypeIndex typeIndex;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method check comes before any index is opened, so other HTTP methods are turned away
		// before any index work.
		query.checkMethod(EHttpMethod.POST);

		// Only useful if there were analyzed dependencies
		if (!projectIndexExists("dependencies") || !projectIndexExists("type-dependencies")) {
			// Both indices are required; if either is missing the shared empty assessment is
			// serialized instead of raising an error.
			return serializeObjectToHttp(ArchitectureAssessmentServiceBase.EMPTY_ASSESSMENT, query);
		}

		// Must precede the try block, because the type index is read a few lines below and the
		// dependency index is read inside getScope.
		initializeIndices(query);

		try {

			ArchitectureInfo data = JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), ArchitectureInfo.class);

			// The request content is turned into an architecture definition; this same object is
			// annotated later and passed to the findings step as well.
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(data);
			// One type-to-file mapping serves two purposes: building a file-based scope and
			// creating the lookup used in the conversion below.
			ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();

			// getArchitectureDefinition returns the object it was given, so annotatedArchitecture
			// and architecture refer to one and the same definition from here on.
			ArchitectureDefinition annotatedArchitecture = getArchitectureDefinition(architecture, typeToFilesLookup);

			ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architecture, typeToFilesLookup);
			ArchitectureAssessmentInfo info = ArchitectureAssessmentInfoUtils.convertToAssessmentInfo(annotatedArchitecture,
					typeToFileLookup);

			ArchitectureAssessmentServiceBase.addInformationToAssessment(info, annotatedArchitecture);
			// The history option is computed from the query again, giving the findings query the
			// same history setting that initializeIndices used for the indices.
			HistoryAccessOption historyOption = determineHistoryOption(query);
			PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils.getFindingsArchitectureAware(
					getProjectStorageSystem(), historyOption, "");
			ArchitectureAssessmentServiceBase.addFindingInformationToAssessment(info, architecture, getLogger(),
					findingsByPath);

			return serializeObjectToHttp(info, query);
		} catch (SolmeRioException e) {
			// Any SolmeRioException raised inside the try is wrapped as an internal error, while
			// StorageException and ServiceException propagate as the method declares them.
			throw new InternalServiceException(e);
		}
	}

	// Builds the scope, runs the annotater over it and hands back the very definition it received;
	// the return value of annotateArchitectureWithResult is discarded, so the result has to end up
	// in that object.
	private ArchitectureDefinition getArchitectureDefinition(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup) throws SolmeRioException {
		Map<String, ListMap<String, ElementLocation>> scope = getScope(architecture, typeToFilesLookup);
		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architecture, scope);
		annotater.annotateArchitectureWithResult();
		return architecture;
	}

	private Map<String, ListMap<String, ElementLocation>> getScope(ArchitectureDefinition architecture,
			ListMap<String, String> typeToFilesLookup) throws SolmeRioException {
		// File-based architectures need the type-to-file mapping to build their scope, while
		// type-based ones use only the dependency index.
		if (architecture.isFileBased()) {
			return IndexBasedArchitectureAnalysis.buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		} else {
			return IndexBasedArchitectureAnalysis.buildTypeBasedScope(typeDependencyIndex);
		}
	}

	/**
	 * Initializes all project-level indices needed in this service.
	 */
	private void initializeIndices(HttpQuery query) throws BadRequestException, StorageException {
		// Both indices are opened with one history option taken from the query, so they are read
		// under the same history setting.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
	}
}
