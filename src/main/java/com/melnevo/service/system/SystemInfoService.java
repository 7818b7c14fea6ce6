package com.melnevo.service.system;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * REST API for additional information about the running Melnevo instance (e.g. configuration).
 */
@Path("api/system-info")
public class SystemInfoService extends ApiBase {

	/**
	 * Retrieves the caption and key and value pairs of each {@link SystemInfoFragmentBase} in given system
	 * information model.
	 *
	 * @return system information model
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system information.", description = "Returns system information.", tags = "System")
	public List<SystemProcessInfo> getSystemInformation() throws StorageException {
		SystemInfoIndex index = openGlobalIndex(SystemInfoIndex.class);

		// Fragments are grouped by the process that wrote them, giving one result entry per
		// process.
		Map<String, List<SystemInfoFragmentBase>> byProcessId = index.getAllValidFragments().stream()
				.collect(Collectors.groupingBy(SystemInfoFragmentBase::getProcessId));

		// An empty result is an error unless test mode is on, where it returns an empty list.
		if (byProcessId.isEmpty() && !EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			throw new InternalServerErrorException(
					"Could not find any valid processes in the database, probably something went wrong "
							+ "with the system information library. Please have a look at the melnevo.log for further " + "debugging.");
		}

		List<SystemProcessInfo> result = new ArrayList<>();
		// Process IDs are sorted so the result order is the same on every call.
		for (String processId : CollectionUtils.sort(byProcessId.keySet())) {
			result.add(new SystemProcessInfo(processId, byProcessId.get(processId)));
		}

		return result;
	}

	/**
	 * System information about a single process.
	 */
	public static class SystemProcessInfo {

		/** ID of the process. */
		@JsonProperty
		private final String processId;

		/** System information entries that are relevant for this process. */
		@JsonProperty
		private final List<SystemInfoSection> sections;

		private SystemProcessInfo(String processId, List<SystemInfoFragmentBase> fragments) {
			this.processId = processId;
			// Sections are ordered by fragment order, and by caption when the order values are
			// equal.
			sections = CollectionUtils.map(
					CollectionUtils.sort(fragments, Comparator.comparing(SystemInfoFragmentBase::getFragmentOrder)
							.thenComparing(SystemInfoFragmentBase::getFragmentCaption)), SystemInfoSection::new);
		}
	}

	/**
	 * System information section with a caption and its entries.
	 */
	public static class SystemInfoSection {

		/** Caption describing this section's content. */
		@JsonProperty
		private final String caption;
		/** Key-value entries of this section. */
		@JsonProperty
		private final List<SystemInfoEntry> entries;

		private SystemInfoSection(SystemInfoFragmentBase fragment) {
			this.caption = fragment.getFragmentCaption();
			this.entries = fragment.convertToKeyValuePairs();
		}
	}

}
