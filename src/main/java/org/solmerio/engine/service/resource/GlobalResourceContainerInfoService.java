package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.resource.ContainerInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Service to obtain container info (list of folders in path). */
@Path("api/directories")
public class GlobalResourceContainerInfoService extends ApiBase {

	/**
	 * This method uses the resource resolution strategies to obtain the folder structure for all code resources, issue
	 * resources and test resources of all visible projects. The output is the result of the folder structures of all
	 * those strategies merged into one.
	 *
	 * If the given path does not exist, we navigate upwards in the tree of the paths until we find an already existing
	 * one.
	 */
	@GET
	@Operation(summary = "Get all project's directories", description = "Returns global container info by merging container info from all projects.", tags = {
			"Project",
			"Metrics" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
	public ContainerInfo getGlobalContainerInfo(
			@Parameter(description = "The uniform path of the parent directory.") @QueryParam("uniform-path") UniformPath path)
			throws StorageException {
		// An empty path is the root; the loop below stops there even if nothing was found.
		String pathOfParentDirectory = path == null ? "" : path.toString();
		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);

		// Walk up to the nearest parent path that has content in any of the projects.
		while (!pathOfParentDirectory.isEmpty() && resultContainerInfo.isEmpty()) {
			pathOfParentDirectory = UniformPathUtils.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);
		}

		return resultContainerInfo;
	}

	/**
	 * Each project is read at the head of its own default branch, so projects with different
	 * branch names are still merged.
	 */
	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		String defaultBranchName = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
		return HistoryAccessOption.readHead(defaultBranchName);
	}

	/**
	 * See {@link #getGlobalContainerInfo} for details on this one.
	 */
	private ContainerInfo getMergedContainerInfoOfAllProjects(String uniformPath) throws StorageException {
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);

		// Only projects visible to the caller contribute, so callers with different permissions
		// can get different trees for the same path.
		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath, getIndexLayer(), resultContainerInfo, project);

		}
		return resultContainerInfo;
	}

	private static void mergeContainerInfoOfCurrentProjectIntoResult(String uniformPath, IndexLayer indexLayer,
			ContainerInfo resultContainerInfo, ProjectInfo project) throws StorageException {
		ContainerInfo projectContainerInfo = getContainerInfoOfProject(indexLayer, project, uniformPath, uniformPath);

		mergeContainerInfo(projectContainerInfo, resultContainerInfo);

		// At the root, add the containers of the special uniform path types.
		if (StringUtils.isEmpty(uniformPath)) {
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.NON_CODE);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.ISSUE_QUERY);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_IMPLEMENTATION);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_EXECUTION);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_QUERY);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.SPEC_ITEM_QUERY);
		}
	}

	private static void addContainerAtRoot(IndexLayer indexLayer, ContainerInfo resultContainerInfo,
			ProjectInfo project, UniformPath.EType uniformPathType) throws StorageException {
		String prefix = uniformPathType.getPrefix();
		// The prefix is used both for strategy selection and as the path, which lets each type's
		// strategy answer for its own root.
		ContainerInfo containerInfo = getContainerInfoOfProject(indexLayer, project, prefix, prefix);
		// A null container info means the project has nothing of that type; only then is the
		// prefix left out.
		if (containerInfo != null) {
			resultContainerInfo.insertOrUpdateChildContainer(prefix, prefix);
		}
	}

	private static ContainerInfo getContainerInfoOfProject(IndexLayer indexLayer, ProjectInfo project,
			String uniformPath, String uniformPathForContainerSelection) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(projectStorageSystem);
		return ResourceResolutionStrategyFactory
				.getStrategy(UniformPathCompatibilityUtil.convert(uniformPathForContainerSelection), projectStorageSystem)
				.getContainerInfoForPath(UniformPathCompatibilityUtil.convert(uniformPath), historyAccessOption);
	}

	private static void mergeContainerInfo(ContainerInfo projectContainerInfo, ContainerInfo resultContainerInfo) {
		if (projectContainerInfo == null) {
			return;
		}

		// This is the live children set, so entries added by earlier projects count as present for
		// later ones.
		Set<String> resultContainerInfoChildren = resultContainerInfo.getChildren();
		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(projectChildEntry, projectContainerInfo, resultContainerInfoChildren,
					resultContainerInfo);
		}
	}

	private static void mergeContainerInfoEntry(String projectChildEntry, ContainerInfo projectContainerInfo,
			Set<String> resultContainerInfoChildren, ContainerInfo resultContainerInfo) {
		String projectChildEntryHash = projectContainerInfo.getHash(projectChildEntry);
		// When the same child exists in several projects and one sees it as a file, a container on
		// either side wins, so the folder stays navigable.
		if (resultContainerInfoChildren.contains(projectChildEntry) && (resultContainerInfo
				.childIsAContainer(projectChildEntry) || projectChildEntryHash.startsWith("container:"))) {
			// if the entry is already present and either side is a container, the merged entry is a container
			projectChildEntryHash = "container:";
		}
		resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry,
				projectChildEntryHash);
	}

}
