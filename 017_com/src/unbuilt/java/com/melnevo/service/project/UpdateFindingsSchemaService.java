/*
 * Brings the findings schema of each listed project up to date with the newest version of its
 * analysis profile. For each project id, updateProject reads the profile name from the project's
 * stored configuration and requires EDIT permission on that profile. It then updates the profile
 * through the analysis profile utilities and builds a throwaway dummy project from the result.
 * Finally it copies the dummy's finding descriptions and findings schema into the real project's
 * schema index. Projects are handled one after another, so an exception for one project ends the
 * request and leaves the later ones untouched.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the findings schema of the given projects to the newest version of
 * their analysis profiles. After updating a profile, this service can be used to
 * update the project.
 */
@ASolmeRioService(id = "update-findings-schema", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Updates the findings schema in projects to match the version "
		+ "in the newest version of the used analysis profile.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Updates the given projects with the findings schema "
		+ "of the newest version of their analysis profiles.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = UpdateFindingsSchemaService.PROJECTS_PARAMETER_NAME, description = "Comma separated list of"
		+ " project ids that should be updated.", required = true)
public class UpdateFindingsSchemaService extends SolmeRioServiceBase {

	/** Name of the parameter holding the ids of the projects to update. */
	protected static final String PROJECTS_PARAMETER_NAME = "projects";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Fails the request before any index is opened when the projects parameter is absent.
		query.requireParameter(PROJECTS_PARAMETER_NAME);

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// The parameter holds a comma separated list; each entry is treated as one project id.
		List<String> projects = query.getStringListParameter(PROJECTS_PARAMETER_NAME);
		for (String project : projects) {
			updateProject(project, analysisProfileIndex, getServiceInfo());
		}

		return createSuccessResult();
	}

	/** Updates the given project. */
	public static void updateProject(String project, AnalysisProfileIndex analysisProfileIndex,
			ISolmeRioServiceInfo serviceInfo) throws StorageException, ServiceException {
		SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getStorageLayer()
				.openProjectStorageSystem(project);

		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The project's stored configuration supplies the profile name whose permission is checked
		// below.
		ProjectConfiguration projectConfigurationInstance = metaIndex.getValue(ProjectConfiguration.class);
		String analysisProfileName = projectConfigurationInstance.getAnalysisProfileName();

		// The permission check comes before the profile update, so a caller without EDIT on the
		// profile changes nothing in this project.
		serviceInfo.getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES,
				analysisProfileName, EBasicPermission.EDIT);

		// The profile returned here is the one the dummy project is built from.
		AnalysisProfile profile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				projectStorageSystem);
		try {
			// A dummy project is created from the updated profile so that the schema to copy is
			// read from a project built with that profile rather than from the real project.
			StorageLayer dummyStorageLayer = ProjectValidationUtils.createDummyProject(
					serviceInfo.getSpecificationLoader(), profile, Optional.empty(),
					serviceInfo.getGlobalStorageSystem());
			SchemaAwareStorageSystem dummyProjectPartition = ProjectValidationUtils
					.getDummyProjectPartition(dummyStorageLayer);

			copyFindingDescriptionsAndSchema(projectStorageSystem, dummyProjectPartition);

		} catch (TriggerCompilationException | ProjectConfigurationException | IOException e) {
			// Compilation, configuration and I/O failures while building the dummy project are
			// reported as an internal service error with the cause attached; storage errors
			// propagate unchanged.
			throw new InternalServiceException("Could not create a dummy project to update findings schema.", e);
		}
	}

	/**
	 * Reads all finding type descriptions and the findings schema from the dummy project's index
	 * and writes both into the real project's index.
	 */
	private static void copyFindingDescriptionsAndSchema(SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem dummyProjectPartition) throws StorageException {
		FindingsSchemaIndex dummyfindingSchemaIndex = dummyProjectPartition
				.openProjectIndex(FindingsSchemaIndex.class, null);
		PairList<String, FindingTypeDescription> newFindingDescriptions = dummyfindingSchemaIndex.getAllEntries();

		FindingsSchemaIndex findingSchemaIndex = projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class,
				null);
		// Descriptions are written before the schema itself; both come from the same dummy index.
		findingSchemaIndex.setValues(newFindingDescriptions);
		findingSchemaIndex.setFindingsSchema(dummyfindingSchemaIndex.getFindingsSchema());
	}
}
