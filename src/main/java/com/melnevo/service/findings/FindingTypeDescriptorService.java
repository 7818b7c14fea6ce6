/*
 * Resolves finding type descriptions from the project's findings schema index, either for a list
 * of ids across all code scopes or for ids given per code scope. The list variant asks every
 * configured code scope for all ids and takes the first hit, searching from the last scope
 * backwards. Both variants finish each entry through getFindingTypeDescriptionNullSafe, which puts
 * an empty description in place of an unknown id and otherwise passes the found one through the
 * global description override cache.
 */
package com.melnevo.service.findings;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.service.base.ApiBase;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/finding-type-descriptors")
public class FindingTypeDescriptorService extends ApiBase implements IFindingTypeDescriptorService {

	@Override
	public List<FindingTypeDescription> getFindingTypeDescriptions(
			@RequestBody(required = true) List<String> findingTypeIds) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = this.getFindingsSchemaIndex();
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = this.getCacheAccess();
		List<FindingTypeDescription> result = new ArrayList<>();

		SequencedSet<CodeScopeName> codeScopeNames = ProjectConfigurationUtils
				.getProjectConfiguration(getProjectStorageSystem(), false).getCodeScopeNames();
		// Each configured code scope is mapped to the same full id list, so a single index call
		// covers every scope.
		CodeScopeAware<List<String>> codeScopes = CodeScopeAware.fromMap(
				codeScopeNames.stream().collect(Collectors.toMap(Function.identity(), ignored -> findingTypeIds)));
		CodeScopeAware<Map<String, FindingTypeDescription>> values = findingsSchemaIndex
				.getFindingTypeDescriptions(codeScopes);
		for (String findingTypeId : findingTypeIds) {
			// Scopes are searched in reverse configuration order, so later scopes win; with scopes
			// [A, B] and an id known to both, B's description is used. An id found nowhere yields
			// null and becomes an empty description.
			FindingTypeDescription findingTypeDescription = codeScopeNames.reversed().stream()
					.map(values::getValue)
					.map(v -> v.get(findingTypeId))
					.filter(Objects::nonNull)
					.findFirst()
					.orElse(null);
			// The result keeps the order of the requested ids, and duplicate ids yield duplicate
			// entries.
			result.add(getFindingTypeDescriptionNullSafe(findingTypeId, findingTypeDescription, cacheAccess));
		}

		return result;
	}

	private FindingsSchemaIndex getFindingsSchemaIndex() throws StorageException {
		return this.openProjectIndex(FindingsSchemaIndex.class, null);
	}

	private SynchronizedCacheAccess<FindingsDescriptionOverrideCache> getCacheAccess() {
		// The override cache is taken from the global cache provider, not from one scoped to this
		// project.
		return getIndexLayer().getStorageCacheProvider().getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class);
	}

	@Override
	public Map<CodeScopeName, Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			Map<CodeScopeName, Set<String>> findingTypeIds) throws StorageException {
		Map<CodeScopeName, Map<String, FindingTypeDescription>> result = new HashMap<>();
		FindingsSchemaIndex findingsSchemaIndex = getFindingsSchemaIndex();
		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions = findingsSchemaIndex
				.getFindingTypeDescriptions(CodeScopeAware.fromMap(findingTypeIds));

		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getCacheAccess();
		for (Map.Entry<CodeScopeName, Set<String>> entry : findingTypeIds.entrySet()) {
			CodeScopeName codeScopeName = entry.getKey();
			Set<String> findingTypeIdSet = entry.getValue();
			// Every requested id gets an entry in its scope's map, even when the index holds no
			// description for it.
			Map<String, FindingTypeDescription> codeScopeResult = new HashMap<>();

			for (String findingTypeId : findingTypeIdSet) {
				FindingTypeDescription findingTypeDescription = findingTypeDescriptions.getValue(codeScopeName)
						.get(findingTypeId);
				codeScopeResult.put(findingTypeId, getFindingTypeDescriptionNullSafe(findingTypeId,
						findingTypeDescription, cacheAccess));
			}

			// Each requested scope appears in the result, even if its id set is empty.
			result.put(codeScopeName, codeScopeResult);
		}

		return result;
	}

	/**
	 * If the {@link FindingTypeDescription} is null, returns an empty description.
	 * Adjusts its description based on the given description override cache
	 */
	public static FindingTypeDescription getFindingTypeDescriptionNullSafe(String typeId,
			FindingTypeDescription findingTypeDescription,
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess) throws StorageException {
		if (findingTypeDescription == null) {
			// The empty text keeps callers from having to handle null for unknown ids.
			return new FindingTypeDescription(typeId, "", null);
		} else {
			// getOrUpdate runs the adjustment through the synchronized cache access, so the
			// override cache can rewrite the description text.
			return cacheAccess.getOrUpdate(cache -> cache.adjustDescription(findingTypeDescription));
		}
	}
}
