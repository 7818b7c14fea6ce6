package com.melnevo.ide.commons.client.services;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.index.precommit.PreCommitUploadData;
import com.melnevo.service.ide.ProjectMapping;
import com.melnevo.service.precommit.PreCommitServerLimits;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Talks to the configured Melnevo servers, whatever API version they speak, and keeps their states up to date with
 * the outcome of each call.
 */
public interface IMelnevoConnectorService extends IPluginService {

	/** Checks the server, publishes its state and returns it. */
	EMelnevoServerState getAndBroadcastServerState(NamedServerDetails server);

	/** Returns the findings at the path (and below it if asked) at the commit. */
	FindingsWithCount getFindings(NamedServerDetails server, PublicProjectId melnevoProject, UniformPath uniformPath,
			boolean caseInsensitivePath, CommitDescriptor commit, boolean includeSubpaths, String baseline)
			throws ServiceCallException, ProjectNotFoundException;

	/** Returns how the given local paths map into the project. */
	List<ProjectMapping> getProjectMappings(NamedServerDetails server, PublicProjectId melnevoProject,
			String branchName, List<String> relativePaths) throws ServiceCallException;

	/** Returns the languages analysed in the project. */
	Set<ELanguage> getLanguagesForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException;

	/** Returns the file extensions analysed in the project. */
	Set<String> getFileExtensionsForProject(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException;

	/** Blacklists a finding on the branch. */
	String addFindingBlacklistInfo(NamedServerDetails server, PublicProjectId melnevoProject, String branchName,
			FindingBlacklistInfo blacklistInfo) throws ServiceCallException;

	/** Returns the public IDs of the projects visible to the user. */
	Set<PublicProjectId> getProjects(NamedServerDetails server) throws ServiceCallException;

	/** Returns the names of the project's active branches. */
	Set<String> getBranches(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException;

	/** Returns the project's default branch. */
	String getDefaultBranch(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException;

	/** Returns the source code of the file at the commit. */
	String getSourceCode(NamedServerDetails server, PublicProjectId melnevoProject, String uniformPath,
			CommitDescriptor commit) throws ServiceCallException;

	/** Returns the commits of the project that belong to the revision. */
	List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, PublicProjectId melnevoProject,
			RevisionDescriptor revisionDescriptor) throws ServiceCallException, ProjectNotFoundException;

	/** Returns the server's limits for pre-commit uploads. */
	PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException;

	/** Uploads changed and removed files for a pre-commit analysis on the base commit. */
	String uploadPreCommitData(NamedServerDetails server, PublicProjectId melnevoProject, CommitDescriptor baseCommit,
			Map<UniformPath, String> updatedUniformPaths, Set<UniformPath> removedUniformPaths)
			throws ServiceCallException;

	/** Returns the result of the last pre-commit analysis, or empty while it runs. */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException;

	/** Requests a pre-commit (3.0) analysis of the uploaded changes on the branch. */
	PreCommit3Result requestPreCommit3Result(NamedServerDetails server, PublicProjectId projectId, String branch,
			PreCommitUploadData uploadData) throws ServiceCallException;

	/** Polls the result of a pre-commit (3.0) analysis with the token of its request. */
	PreCommit3Result pollPreCommit3Result(NamedServerDetails server, PublicProjectId projectId, String token)
			throws ServiceCallException;

	/** Returns the names of the project's baselines. */
	List<String> getBaselines(NamedServerDetails server, PublicProjectId melnevoProject) throws ServiceCallException;

	/** Returns the tests impacted by the commit. */
	List<PrioritizableTestPre80> getTestsImpactedByCommit(NamedServerDetails server, PublicProjectId melnevoProject,
			CommitDescriptor commit, String... partitions) throws ServiceCallException;

	/** Returns the test coverage of the file at the commit. */
	LineCoverageInfo getTestCoverage(NamedServerDetails server, PublicProjectId melnevoProject, String uniformPath,
			CommitDescriptor commit) throws ServiceCallException;

	/** Returns the SAP system ID the project analyses. */
	String resolveMelnevoIdToSapSystemID(NamedServerDetails server, PublicProjectId melnevoProject)
			throws ServiceCallException;

	/** Starts updating the projects of the SAP system and returns the update's ID. */
	String updateSapSystem(NamedServerDetails server, String sapSystemId) throws ServiceCallException;

	/** Returns whether the update of the SAP system's projects still runs. */
	boolean isUpdatingSapSystem(NamedServerDetails server, String sapSystemId, String updateId)
			throws ServiceCallException;
}
