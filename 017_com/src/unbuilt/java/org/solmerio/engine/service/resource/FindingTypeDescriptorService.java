/*
 * Looks up finding type descriptions for a list of type ids in the project's findings schema. Each
 * description found is passed through the global finding-description override cache. The result is
 * built in request order with one entry per requested id, and ids without a schema entry get a
 * placeholder built from the id alone.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;

/** Implementation of endpoint for retrieving a list of finding type descriptions. */
@Path("api/projects/{project}/finding-type-descriptors")
public class FindingTypeDescriptorService extends ApiBase implements IFindingTypeDescriptorService {

	@Override
	public List<FindingTypeDescription> getFindingTypeDescriptions(
			@RequestBody(required = true) List<String> findingTypeIds) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = openProjectIndex(FindingsSchemaIndex.class, null);
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(FindingsDescriptionOverrideCache.class);

		List<FindingTypeDescription> result = new ArrayList<>();
		List<FindingTypeDescription> values = findingsSchemaIndex.getFindingTypeDescriptions(findingTypeIds);
		// values is indexed by the position of each requested id, so the schema index must return
		// a list aligned with, and at least as long as, findingTypeIds.
		for (int i = 0; i < findingTypeIds.size(); i++) {
			FindingTypeDescription findingTypeDescription = values.get(i);

			result.add(getFindingTypeDescriptionNullSafe(
					findingTypeIds.get(i), findingTypeDescription, cacheAccess));
		}

		return result;
	}

	private static FindingTypeDescription getFindingTypeDescriptionNullSafe(
			String typeId, FindingTypeDescription findingTypeDescription,
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess) throws StorageException {
		if (findingTypeDescription == null) {
			return new FindingTypeDescription(typeId, "", null);
		}
		// getOrUpdate applies the adjustment to the shared cache through SynchronizedCacheAccess.
		// This is the same cache the debug reset endpoint invalidates.
		return
				cacheAccess.getOrUpdate(cache -> ((FindingsDescriptionOverrideCache) cache).adjustDescription(findingTypeDescription));
	}
}
