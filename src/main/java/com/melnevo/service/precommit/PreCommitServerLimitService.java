/*
 * Serves the pre-commit limits from the server option to any caller, with no permission check. The
 * option is read through the option registry from the global server option index on every request.
 */
package com.melnevo.service.precommit;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

/** Provides the limits the server enforces on pre-commit analyses (from the server option of the limits). */
@Path("api/pre-commit/server-limits")
public class PreCommitServerLimitService extends ApiBase {

	/** Returns the limits the server enforces on pre-commit analyses. */
	@GET
	@Operation(summary = "Get pre-commit server limits", description = "Returns the configured limits for pre-commit analysis (file count, file size, etc.).", tags = {
			"Pre-Commit" })
	@RequiresNoPermission
	public PreCommitServerLimits getPreCommitServerLimits() throws StorageException {
		PreCommitLimitsOption limits = ServerOptionRegistry.getInstance().getServerOption(
				PreCommitLimitsOption.OPTION_ID, PreCommitLimitsOption.class,
				openGlobalIndex(ServerOptionIndex.class));
		// fileSize goes through FileSystemUtils.parseDataSize, so the answer carries the parsed
		// size, not the option's stored form. The file count and time limit pass through
		// unchanged.
		return new PreCommitServerLimits(limits.fileCount, FileSystemUtils.parseDataSize(limits.fileSize),
				limits.timeLimit);
	}
}
