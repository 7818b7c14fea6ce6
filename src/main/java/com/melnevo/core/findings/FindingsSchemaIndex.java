/*
 * Stores findings schemas keyed by code scope and finding type descriptions partitioned per code
 * scope, both inside the one store passed to the constructor. Schemas go through a CRUD index in
 * the "findings-schema" partition, while descriptions go through a value index built per request
 * for a code scope inside a "findings-type-description" partition. Description reads fall back to
 * the default code scope: exact per-scope lookups run first, then ids still missing in non-default
 * scopes are filled from the default scope in one batched lookup. Rollback leaves both kinds of
 * data untouched.
 */
package com.melnevo.core.findings;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Index for storing findings schemas per code-scope.
 */
@Index(name = FindingsSchemaIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {
	FindingTypeDescription.class,
	FindingsSchema.class
})
public class FindingsSchemaIndex implements IBranchTimestampRollbackableIndex, IProjectIndex {

	/** Index reference. */
	public static final String INDEX_NAME = "findings-schema";

	// Each apply builds a new value index over a two-level partition, first
	// "findings-type-description" and then the code scope's name, so scopes never share keys.
	private final Function<CodeScopeName, ValueIndex<FindingTypeDescription>> typeDescriptionDelegate;

	private final SimpleCrudIndex<CodeScopeName, FindingsSchema> schemaDelegate;

	/** The constructor. */
	public FindingsSchemaIndex(IStore store) {
		typeDescriptionDelegate = codeScope -> ValueIndex.forSerializable(
				new DelegatingPartitionStore(new DelegatingPartitionStore(store, "findings-type-description"),
						codeScope.name()));
		// Keys are stored as the code scope's name string, and schemas use Java serialization,
		// which is why the schema classes are Serializable.
		schemaDelegate = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, INDEX_NAME),
				ISerializer.of(CodeScopeName::name, CodeScopeName::new).andThen(ISerializer.forString()),
				ISerializer.forSerializable());
	}

	/** Persist the finding schema for the given code-scope. */
	public void setFindingsSchema(FindingsSchema findingsSchema, CodeScopeName codeScopeName) throws StorageException {
		CCSMAssert.isNotNull(findingsSchema);
		// Putting under an existing code scope replaces the schema stored there.
		schemaDelegate.put(codeScopeName, findingsSchema);
	}

	/** Return findings schema for the master code scope. */
	@Deprecated
	public @Nullable FindingsSchema getFindingsSchema() throws StorageException {
		return getFindingsSchema(CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/** Return findings schema for the given code-scope. */
	public @Nullable FindingsSchema getFindingsSchema(CodeScopeName codeScopeName) throws StorageException {
		// An absent entry becomes null rather than an empty schema, so callers must check for
		// null.
		return schemaDelegate.get(codeScopeName).orElse(null);
	}

	/** Return findings schemas per code scope. */
	public CodeScopeAware<FindingsSchema> getFindingSchemasPerCodeScope(
			SequencedCollection<CodeScopeName> codeScopeNames) throws StorageException {
		SequencedCollection<FindingsSchema> findingsSchemas = schemaDelegate.get(codeScopeNames);
		// The zip below pairs by position, so it relies on the batch get returning exactly one
		// element per requested name in request order.
		CCSMAssert.isTrue(findingsSchemas.size() == codeScopeNames.size(), "Inconsistent number of schemas");

		// The linked map keeps the caller's scope order in the result.
		LinkedHashMap<CodeScopeName, FindingsSchema> findingsSchemasMap = new LinkedHashMap<>();
		for (Pair<CodeScopeName, FindingsSchema> pair : CollectionUtils.zip(codeScopeNames, findingsSchemas)) {
			findingsSchemasMap.put(pair.getFirst(), pair.getSecond());
		}
		return new CodeScopeAware<>(findingsSchemasMap, null);
	}

	// Rollback is a no-op for this index, so neither schemas nor descriptions revert with branch
	// timestamps.
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) {
		// Intentionally does nothing.
	}

	/** Returns finding type descriptions for all supplied finding type names and code scopes. */
	public CodeScopeAware<Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			CodeScopeAware<? extends Collection<String>> findingTypeIds) throws StorageException {
		CodeScopeAware<Map<String, FindingTypeDescription>> result = getExactFindingTypeDescriptions(findingTypeIds);
		// Mutates result in place, adding default-scope descriptions for ids the exact lookup
		// could not resolve.
		patchWithDefaultDescriptions(findingTypeIds, result);
		return result;
	}

	private CodeScopeAware<Map<String, FindingTypeDescription>> getExactFindingTypeDescriptions(
			CodeScopeAware<? extends Collection<String>> findingTypeIds) throws StorageException {
		CodeScopeAware<Map<String, FindingTypeDescription>> result = CodeScopeAware.empty();
		for (CodeScopeName codeScopeName : findingTypeIds.getCodeScopeNames()) {
			List<String> findingTypeIdsList = CollectionUtils.asList(findingTypeIds.getValue(codeScopeName));
			// One batched read per scope, and the returned list is positionally aligned with
			// findingTypeIdsList.
			List<FindingTypeDescription> findingTypeDescriptions = typeDescriptionDelegate.apply(codeScopeName)
					.getValues(findingTypeIdsList);

			Map<String, FindingTypeDescription> resolvedDescriptions = new HashMap<>();
			for (Pair<String, FindingTypeDescription> typeAndDescription : CollectionUtils.zip(findingTypeIdsList,
					findingTypeDescriptions)) {
				FindingTypeDescription description = typeAndDescription.getSecond();
				// A null means the scope has no description of its own for that id; leaving it out
				// of the map is what marks it as unresolved for the fallback step.
				if (description != null) {
					resolvedDescriptions.put(typeAndDescription.getFirst(), description);
				}
			}

			// Every requested scope gets a map, possibly empty, so later getValue calls on result
			// find one.
			result.setValue(codeScopeName, resolvedDescriptions);
		}
		return result;
	}

	/**
	 * Takes the result inplace and replaces unresolved descriptions with descriptions from the master code scope, if one
	 * exists.
	 */
	private void patchWithDefaultDescriptions(CodeScopeAware<? extends Collection<String>> findingTypeIds,
			CodeScopeAware<Map<String, FindingTypeDescription>> result) throws StorageException {
		// For example, if scope A asks for x and y but only x is stored in A, this yields {y ->
		// {A}}.
		Map<String, Set<CodeScopeName>> unresolvedDescriptions = determineUnresolvedDescriptions(findingTypeIds, result);
		if (!unresolvedDescriptions.isEmpty()) {
			List<String> unresolvedTypeIds = new ArrayList<>(unresolvedDescriptions.keySet());
			// A single default-scope read covers every unresolved id from all scopes, instead of
			// one read per scope.
			List<FindingTypeDescription> defaultDescriptions = typeDescriptionDelegate.apply(
					CodeScopeAware.DEFAULT_CODE_SCOPE).getValues(unresolvedTypeIds);

			CollectionUtils.forEach(unresolvedTypeIds, defaultDescriptions, (typeId, description) -> {
				// The same default description is copied into every scope that lacked that id.
				for (CodeScopeName codeScope : unresolvedDescriptions.get(typeId)) {
					result.getValue(codeScope).put(typeId, description);
				}
			});
		}
	}

	private static Map<String, Set<CodeScopeName>> determineUnresolvedDescriptions(
			CodeScopeAware<? extends Collection<String>> findingTypeIds,
			CodeScopeAware<Map<String, FindingTypeDescription>> result) {
		Map<String, Set<CodeScopeName>> unresolvedDescriptions = new HashMap<>();

		for (CodeScopeName codeScopeName : findingTypeIds.getCodeScopeNames()) {
			// The default scope is skipped because its exact lookup already read from the default
			// partition, so a fallback would find nothing new.
			if (CodeScopeAware.DEFAULT_CODE_SCOPE.equals(codeScopeName)) {
				continue;
			}

			Set<String> resolvedIds = result.getValue(codeScopeName).keySet();
			// Inverts the data into id to scopes, so each id appears once in the batched default
			// lookup even when several scopes miss it.
			findingTypeIds.getValue(codeScopeName).stream().filter(Predicate.not(resolvedIds::contains))
					.forEach(findingTypeId -> unresolvedDescriptions.computeIfAbsent(findingTypeId,
							ignored -> new HashSet<>()).add(codeScopeName));
		}
		return unresolvedDescriptions;
	}

	/** Returns finding type descriptions for all supplied finding type names. */
	public Map<String, FindingTypeDescription> getFindingTypeDescriptions(Collection<String> findingTypeIds,
			CodeScopeName codeScopeName) throws StorageException {
		// Wraps the single scope, so the default-scope fallback applies here too.
		return getFindingTypeDescriptions(CodeScopeAware.from(codeScopeName, findingTypeIds))
				.getValue(codeScopeName);
	}

	/** Returns all finding type descriptions for a code scope. */
	public PairList<String, FindingTypeDescription> getCodeScopeSpecificFindingTypeDescriptions(
			CodeScopeName codeScope) throws StorageException {
		// Returns only entries stored under this scope, without any default-scope fallback.
		return typeDescriptionDelegate.apply(codeScope).getAllEntries();
	}

	/** Get all finding type descriptions available in the given code scopes. */
	public CodeScopeAware<Map<String, FindingTypeDescription>> getAllFindingTypeDescriptions(
			Collection<CodeScopeName> codeScopes) throws StorageException {
		// Read once and reused for every requested scope.
		Map<String, FindingTypeDescription> defaultValues = typeDescriptionDelegate.apply(
				CodeScopeAware.DEFAULT_CODE_SCOPE).getAllEntries().toMap();

		CodeScopeAware<Map<String, FindingTypeDescription>> result = CodeScopeAware.empty();
		for (CodeScopeName codeScope : codeScopes) {
			if (codeScope.equals(CodeScopeAware.DEFAULT_CODE_SCOPE)) {
				// The default scope gets the default entries directly, with no overlay.
				result.setValue(codeScope, defaultValues);
				continue;
			}

			// Copy the defaults first, then overlay the scope's own entries so they win; default
			// {x:d1, y:d2} with scope {y:s2} gives {x:d1, y:s2}.
			Map<String, FindingTypeDescription> codeScopeValues = new HashMap<>(defaultValues);
			codeScopeValues.putAll(typeDescriptionDelegate.apply(codeScope).getAllEntries().toMap());
			result.setValue(codeScope, codeScopeValues);
		}
		return result;
	}

	/** Persists the given finding type description for the given code scope. */
	@TestOnly
	public void setFindingTypeDescription(CodeScopeName codeScope, String typeId,
			FindingTypeDescription findingTypeDescription) throws StorageException {
		typeDescriptionDelegate.apply(codeScope).setValue(typeId, findingTypeDescription);
	}

	/** Stores the type descriptions for a given code scope. */
	public void setFindingTypeDescriptions(CodeScopeName codeScope,
			PairList<String, FindingTypeDescription> value) throws StorageException {
		// Writes into this scope's partition only; the default scope is untouched unless it is the
		// one passed.
		typeDescriptionDelegate.apply(codeScope).setValues(value);
	}

}
