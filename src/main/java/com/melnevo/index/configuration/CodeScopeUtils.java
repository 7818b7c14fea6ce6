package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Utility class for code scope related operations.
 */
public final class CodeScopeUtils {

	/** Groups the given elements by code scope */
	public static <T extends BasicTokenElementInfo> CodeScopeAware<List<@NonNull T>> groupElementsByCodeScope(
			List<T> elements) {
		// Lists keep every element in encounter order, so each scope's list follows the order of
		// the input.
		return groupElementsByCodeScope(elements, ArrayList::new);
	}

	/** Groups the given elements by code scope */
	public static <T extends BasicTokenElementInfo> CodeScopeAware<Set<@NonNull T>> groupElementsByCodeScope(
			Set<T> elements) {
		// Sets collapse elements that are equal, and the order within a scope is not kept.
		return groupElementsByCodeScope(elements, HashSet::new);
	}

	/** Groups the given elements by code scope */
	public static <T extends BasicTokenElementInfo, I extends Collection<T>, O extends Collection<T>> CodeScopeAware<O> groupElementsByCodeScope(
			I elements,
			Supplier<O> emptyCollectionSupplier) {
		// Only scopes that occur in the input get an entry; an empty input yields an empty
		// mapping.
		CodeScopeAware<O> elementsPerCodeScope = CodeScopeAware.empty();
		for (T element : elements) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			// A scope's collection is created lazily on its first element, so the supplier is
			// called once per distinct scope, never per element.
			if (!elementsPerCodeScope.contains(codeScopeName)) {
				elementsPerCodeScope.setValue(codeScopeName, emptyCollectionSupplier.get());
			}
			// The element is added through the stored reference, so the supplier has to return a
			// mutable collection.
			elementsPerCodeScope.getValue(codeScopeName).add(element);
		}
		return elementsPerCodeScope;
	}

	/** Return a set of all code scope names that appear within the {@code elementInfos} list */
	public static @NonNull Set<CodeScopeName> determineRelevantCodeScopeNames(List<? extends BasicTokenElementInfo> elementInfos) {
		// Duplicates fold into one entry, so the result size equals the number of distinct scopes;
		// empty input gives an empty set.
		Set<CodeScopeName> set = new HashSet<>();
		for (var elementInfo : elementInfos) {
			set.add(CodeScopeDetail.getCodeScopeNameFromTokenElement(elementInfo));
		}
		return set;
	}

	/** Maps the uniform paths of a list of {@code BasicTokenElementInfo}s to their code scope names */
	public static @NonNull Map<String, CodeScopeName> mapUniformPathToCodeScope(
			Collection<? extends BasicTokenElementInfo> elementInfos) {
		// Presized to the input size. If two elements share a uniform path, the later one's scope
		// overwrites the earlier.
		Map<String, CodeScopeName> codeScopeNameByUniformPath = HashMap.newHashMap(elementInfos.size());
		for (var elementInfo : elementInfos) {
			codeScopeNameByUniformPath.put(elementInfo.getUniformPath(),
					CodeScopeDetail.getCodeScopeNameFromTokenElement(elementInfo));
		}
		return codeScopeNameByUniformPath;
	}

	/** Automatically determines the code scope name from the given element and assigns it to all findings. */
	public static void assignCodeScopeOfElement(Collection<IndexFinding> findings, BasicTokenElementInfo elementInfo) {
		assignCodeScope(findings, CodeScopeDetail.getCodeScopeNameFromTokenElement(elementInfo));
	}

	/** Assigns the given code scope name to all given findings. */
	public static void assignCodeScope(Collection<IndexFinding> findings, CodeScopeName codeScopeName) {
		for (IndexFinding finding : findings) {
			// Every finding receives the same scope name, overwriting any scope it had before; an
			// empty collection is a no-op.
			finding.setCodeScopeName(codeScopeName);
		}
	}

	/** Returns {@code true} if the given metric is enabled for at least one code scope. */
	public static boolean isMetricEnabled(CodeScopeAware<MetricDescriptor> metricPerCodeScope) {
		// An empty mapping yields false, since anyMatch on an empty stream is false.
		return metricPerCodeScope.getValues().stream().anyMatch(MetricDescriptor::isMetricEnabled);
	}

	/**
	 * Returns a set of code scope names for which the given metric is disabled.
	 */
	@SuppressWarnings("NullAway")
	public static @NonNull Set<CodeScopeName> getCodeScopesWithDisabledMetric(
			CodeScopeAware<MetricDescriptor> metricDescriptor) {
		Set<CodeScopeName> codeScopesWithDisabledMetric = new HashSet<>();
		// Scopes whose metric is enabled are skipped, so an empty result means either none
		// disabled or no scopes at all.
		metricDescriptor.forEach(metricDescriptorByCodeScopeName -> {
			if (!metricDescriptorByCodeScopeName.getValue().isMetricEnabled()) {
				codeScopesWithDisabledMetric.add(metricDescriptorByCodeScopeName.getKey());
			}
		});
		return codeScopesWithDisabledMetric;
	}

	/** Returns {@code true} if the given option is enabled for at least one code scope. */
	public static boolean isOptionEnabled(CodeScopeAware<Boolean> optionPerCodeScope) {
		// Unboxes each value, so a null value in the mapping would throw rather than count as
		// disabled.
		return optionPerCodeScope.getValues().stream().anyMatch(Boolean::booleanValue);
	}

	/**
	 * Returns a map of all given paths with the values according to the respective code scope.
	 */
	public static <T> Map<UniformPath, T> getValuesForPaths(Collection<UniformPath> uniformPaths,
			CodeScopesMappingIndex codeScopesMappingIndex, CodeScopeAware<T> valuesPerCodeScope)
			throws StorageException {
		// Paths the mapping index does not return are absent from the result map.
		Map<UniformPath, CodeScopeName> codeScopeMappings = codeScopesMappingIndex.getMappings(uniformPaths);
		return codeScopeMappings.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, entry -> valuesPerCodeScope.getValue(entry.getValue())));
	}

	private CodeScopeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
