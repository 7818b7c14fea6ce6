package com.melnevo.ide.commons.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.service.ide.ProjectMapping;
import com.melnevo.service.precommit.PreCommitServerLimits;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** The calls the IDE plug-ins make to one Melnevo server, in the API version the server speaks. */
public interface IIdeServiceClient {

	/** Returns the projects visible to the user. */
	Set<ProjectInfo> getProjects() throws ServiceCallException;

	/** Returns the names of the project's active branches. */
	Set<String> getActiveBranches(String projectId) throws ServiceCallException;

	/** Returns the project's default branch. */
	String getDefaultBranch(String projectId) throws ServiceCallException;

	/** Returns the source code of the file at the commit. */
	String getSourceCode(String projectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException;

	/** Returns the findings in the file or folder (not below) at the commit. */
	FindingsWithCount getFindings(String projectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, ProjectNotFoundException;

	/** Returns the findings in and below the path at the commit. */
	FindingsWithCount getFindingsRecursive(String projectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, ProjectNotFoundException;

	/** Blacklists a finding on the branch. */
	String addFindingBlacklistInfo(String projectId, FindingBlacklistInfo findingBlacklistInfo, String branchName)
			throws ServiceCallException;

	/** Returns how the given local paths map into the project. */
	List<ProjectMapping> calculateProjectMappings(String projectId, List<String> paths, String branchName)
			throws ServiceCallException;

	/** Returns the file extensions analysed in the project. */
	Set<String> getFileExtensionsForProject(String projectId) throws ServiceCallException;

	/** Returns the languages analysed in the project. */
	Set<ELanguage> getLanguagesForProject(String projectId) throws ServiceCallException;

	/** Returns the commits of the project that belong to the revision. */
	List<CommitDescriptor> getCommitsForRevision(String projectId, String revision)
			throws ServiceCallException, ProjectNotFoundException;

	/** Returns the server's limits for pre-commit uploads. */
	PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException;

	/** Uploads changes for a pre-commit analysis on the base commit. */
	String uploadPreCommitData(String projectId, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException;

	/** Returns the result of the last pre-commit analysis, or empty while it runs. */
	Optional<FindingDelta> getPreCommitResult(String projectId) throws ServiceCallException;

	/** Returns the names of the project's baselines. */
	List<String> getBaselines(String projectId) throws ServiceCallException;

	/** Returns the tests impacted by the commit. */
	List<PrioritizableTestPre80> getTestsImpactedByCommit(String projectId, CommitDescriptor commit,
			String... partitions) throws ServiceCallException;

	/** Returns the test coverage of the file at the commit. */
	LineCoverageInfo getTestCoverage(String projectId, String uniformPath, CommitDescriptor commit)
			throws ServiceCallException;

	/** Returns whether the server's license is valid. */
	boolean hasValidLicense() throws ServiceCallException;

	/** Returns the SAP system ID the project analyses. */
	String resolveMelnevoIdToSapSystemID(String projectId) throws ServiceCallException;

	/** Starts updating the projects of the SAP system and returns the update's ID. */
	String updateSapSystem(String sapSystemId) throws ServiceCallException;

	/** Returns whether the update of the SAP system's projects still runs. */
	boolean isUpdatingSapSystem(String sapSystemId, String updateId) throws ServiceCallException;

	/** Requests a pre-commit (3.0) analysis of the uploaded changes on the branch. */
	PreCommit3Result requestPreCommit3Result(String projectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException;

	/** Polls the result of a pre-commit (3.0) analysis with the token of its request. */
	PreCommit3Result pollPreCommit3Result(String projectId, String token) throws ServiceCallException;
}
