package com.melnevo.service.reports.slides;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.resource.TokenElementServiceUtils;

/** Helpers shared by the slide services: project storage, branch, path and commits of a slide. */
public final class ReportUtils {

	private ReportUtils() {
		// utility class
	}

	/** Returns the storage access of the given (already resolved) project. */
	public static IStorageInfo createLocalStorageInfo(ProjectInfo projectInfo, ProjectStorageSystem projectStorage,
			GlobalStorageSystem globalStorage) {
		return IStorageInfo.create(projectInfo, projectStorage, globalStorage);
	}

	/** Returns the branch of the slide's path, or the project's default branch if the path names none. */
	public static String determineBranch(IStorageInfo storageInfo, ProjectBranchPath projectBranchPath)
			throws StorageException {
		String branch = projectBranchPath.getBranch();
		if (StringUtils.isEmpty(branch)) {
			return ApiBase.getDefaultBranchName(storageInfo.getProjectStorageSystem());
		}
		return branch;
	}

	/** Returns the path of the slide's project, branch and path. */
	public static UniformPath determineUniformPath(ProjectBranchPath projectBranchPath) {
		return projectBranchPath.getPath();
	}

	/** Returns the commit at the given time on the given branch (the default branch if it is <code>null</code>). */
	public static UnresolvedCommitDescriptor buildCommit(@Nullable String branch, long timestamp) {
		return new UnresolvedCommitDescriptor(branch, timestamp);
	}

	/** Loads the formatted source code of the given path, or <code>null</code> if it has none at that time. */
	public static @Nullable FormattedTokenElementInfo loadSourceCodeForPath(String uniformPath,
			IStorageInfo storageInfo, HistoryAccessOption historyAccessOption) throws StorageException {
		return TokenElementServiceUtils.getFormattedTokenElementInfo(
				storageInfo.getProjectStorageSystem(), historyAccessOption,
				UniformPath.parse(uniformPath));
	}
}
