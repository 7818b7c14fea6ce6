/*
 * Exposes create, read, update and delete of a project's baselines, all stored in the project's
 * baseline index. Writes are validated first: the path name must equal the entity name ignoring
 * case, the reserved name is refused, and the timestamp must be in range. A rename deletes the old
 * baseline before the new one is stored.
 */
package com.melnevo.service.findings;

import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.baseline.BaselineInfo;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/baselines")
public class BaselineService extends ApiBase implements IBaselineServiceApi {

	/**
	 * Exclusive upper bound for baseline timestamps; the lower bound is zero.
	 */
	private static final long MAX_TIMESTAMP = 8_640_000_000_000_000L;

	@Override
	public List<BaselineInfo> getAllBaselines() throws StorageException {
		return getIndex().getAllBaselines();
	}

	@Override
	public BaselineInfo getBaseline(String baseline) throws StorageException {
		BaselineInfo element = getIndex().getBaseline(baseline);
		if (element == null) {
			throw new NotFoundException("Baseline '" + baseline + "' doesn't exist.");
		}
		return element;
	}

	@Override
	public void createOrUpdateBaseline(String baseline, String oldBaselineName, BaselineInfo newBaselineInfo)
			throws StorageException {
		// The comparison ignores case, so "Release" in the path accepts an entity named "RELEASE".
		if (!baseline.equalsIgnoreCase(newBaselineInfo.getName())) {
			throw new BadRequestException("Baseline given in path and entity must match!");
		}

		if (baseline.equalsIgnoreCase("start revision")) {
			throw new BadRequestException("The name 'Start Revision' is reserved and cannot be used.");
		}

		if (!isValidTimestamp(newBaselineInfo)) {
			throw new BadRequestException("The given baseline timestamp is not valid. Please select a valid date.");
		}

		// A differently spelled old name is deleted first; if it does not exist, the
		// NotFoundException aborts before anything is written.
		if (oldBaselineName != null && !baseline.equals(oldBaselineName)) {
			deleteBaseline(oldBaselineName);
		}

		getIndex().setBaseline(baseline, newBaselineInfo);
	}

	@Override
	public void deleteBaseline(String baseline) throws StorageException {
		BaselineInfo currentBaseline = getIndex().getBaseline(baseline);
		if (currentBaseline == null) {
			throw new NotFoundException("Element doesn't exist: " + baseline);
		}
		// Removes by the name stored in the index rather than the name passed in.
		getIndex().removeBaseline(currentBaseline.getName());
	}

	private BaselineIndex getIndex() throws StorageException {
		return openProjectIndex(BaselineIndex.class, null);
	}

	private static boolean isValidTimestamp(BaselineInfo baseline) {
		long timestamp = baseline.getTimestamp();
		// For example, 0 is accepted while -1 and MAX_TIMESTAMP itself are rejected.
		return timestamp >= 0L && timestamp < MAX_TIMESTAMP;
	}

}
