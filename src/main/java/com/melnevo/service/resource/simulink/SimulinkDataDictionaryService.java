/*
 * Lists the entries of one Simulink data dictionary at a given commit. The dictionary is read from
 * SimulinkDataDictionaryIndex by its uniform path. The response is a list of (entry type, name)
 * pairs sorted by entry name.
 */
package com.melnevo.service.resource.simulink;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/** Returns the content for the specified view in a simulink data dictionary (.sldd) */
@Path(
		"api/projects/{project}/simulink/dictionary/{uniformPath: .*}"
)
public class SimulinkDataDictionaryService extends ApiBase {

	/**
	 * The ETag combines analysis state, the request itself and the opaque-libraries option. A
	 * change in any of these yields a new tag, so cached responses are not reused across such
	 * changes.
	 */
	@GET
	@Operation(
			summary = "Get simulink data dictionary entries",
			description = "Returns the content for the specified view in a simulink data dictionary (.sldd). ",
			tags = {"Simulink"}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(
			maxAge = 1,
			eTagContributors = {AnalysisStateContributor.class, RequestContributor.class,
					SimulinkOpaqueLibrariesOptionContributor.class}
	)
	public PairList<String, String> getSimulinkDataDictionaryEntries(@PathParam("uniformPath") String uniformPath,
			@Parameter(
					description = "Commit for which the data should be provided."
			)
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		SimulinkDataDictionaryIndex index = openProjectIndex(SimulinkDataDictionaryIndex.class, historyAccessOption);
		PairList<String, String> result = new PairList<>();
		// The path arrives as a plain string; the ".*" template lets it contain slashes.
		SimulinkDataDictionary dictionary = index.getDataDictionaryByUniformPath(uniformPath);
		for (ISimulinkDataDictionaryEntry entry : dictionary.getEntries()) {
			result.add(entry.getEntryType(), entry.getName());
		}
		// Sorting uses the second pair element, the entry name, so the entry type plays no part in
		// the order.
		result.sort(Comparator.comparing(ImmutablePair::getSecond));
		return result;
	}

}
