/*
 * Collects the rules of uploaded Roslyn reports and adds them to one named analysis profile. The
 * profile is looked up first and the parts are then parsed as JSON reports. The rules of every run
 * are merged by ID into an ordered map, and the distinct rules are passed to
 * AnalysisProfileUpdater for the Roslyn tool together with that single profile.
 */
package com.melnevo.service.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.external.input.AnalysisProfileUpdater;
import com.melnevo.index.upload.IExternalToolRule;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynRule;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.util.BodyPartWrapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

/**
 * Creates or updates the external finding descriptors for the rules of Roslyn (SARIF) reports and adds the rules to
 * an analysis profile, which also updates the findings schemas of the projects using the profile.
 */
@Path("api/custom-roslyn-findings")
public class CustomRoslynFindingDescriptorCreationService extends ApiBase {

	/** Adds the rules of the given reports to the given analysis profile. */
	@POST
	@Operation(summary = "Create or update external finding descriptors from a Roslyn report.", description = "Creates or updates external finding descriptors for the rules of the uploaded Roslyn reports and adds the rules to the analysis profile.", tags = "Analysis Profiles")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.EDIT }, entityQueryParameter = "analysis-profile")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void createCustomRoslynFindingDescriptor(
			@Parameter(description = "The name of the analysis profile to be updated.", required = true) @QueryParam("analysis-profile") String analysisProfileName,
			@Parameter(description = "The Roslyn reports whose rules are added.") @FormDataParam("report") List<FormDataBodyPart> reports)
			throws SolmeRioException, ProjectConfigurationException, IOException {
		// The profile is checked before any report is read, so a missing profile fails with not
		// found even when the reports are invalid.
		AnalysisProfile profile = openGlobalIndex(AnalysisProfileIndex.class).getProfile(analysisProfileName);
		if (profile == null) {
			throw new NotFoundException("Analysis profile " + analysisProfileName + " does not exist.");
		}
		// The LinkedHashMap keeps rules in first-seen order. Because putIfAbsent is used, the
		// first report that defines an ID wins: if reports A and B both define rule X, A's
		// definition of X is used.
		Map<String, IExternalToolRule> rulesById = new LinkedHashMap<>();
		for (BodyPartWrapper report : readFormDataBodyParts(reports)) {
			RoslynReport roslynReport = JsonUtils.deserializeFromJson(report.getBodyPart(), RoslynReport.class);
			for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
				Map<String, RoslynRule> rules = run.getRules();
				// A run whose rules are null contributes nothing.
				if (rules != null) {
					rules.forEach(rulesById::putIfAbsent);
				}
			}
		}
		// Reports without any rule are rejected before the profile is touched, so the updater
		// never gets an empty rule list.
		if (rulesById.isEmpty()) {
			throw new BadRequestException("The reports contain no rules.");
		}
		// Only the profile named in the request is passed to the updater.
		new AnalysisProfileUpdater(getIndexLayer()).updateAnalysisProfiles(EAnalysisTool.ROSLYN,
				new ArrayList<>(rulesById.values()), List.of(profile));
	}
}
