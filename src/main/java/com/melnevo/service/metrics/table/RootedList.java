package com.melnevo.service.metrics.table;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * The rows of a table: the root, the meta rows (e.g. summaries) and the children.
 *
 * @param root         the root row
 * @param metaChildren the meta rows
 * @param children     the child rows
 * @param <T>          the type of the rows
 */
public record RootedList<T>(T root, List<T> metaChildren, List<T> children) {

	/**
	 * Computes data for all rows in one call: the function gets the root, the meta rows and the children (in this
	 * order) and returns the data of each, in the same order.
	 */
	public <D, E extends Exception> RootedData<T, D> bulkMap(FunctionWithException<List<T>, List<D>, E> function)
			throws E {
		List<T> all = new ArrayList<>();
		all.add(root);
		all.addAll(metaChildren);
		all.addAll(children);
		List<D> data = function.apply(all);
		List<Map.Entry<T, D>> metaChildEntries = new ArrayList<>();
		for (int i = 0; i < metaChildren.size(); i++) {
			metaChildEntries.add(new AbstractMap.SimpleImmutableEntry<>(metaChildren.get(i), data.get(1 + i)));
		}
		List<Map.Entry<T, D>> childEntries = new ArrayList<>();
		for (int i = 0; i < children.size(); i++) {
			childEntries.add(new AbstractMap.SimpleImmutableEntry<>(children.get(i), data.get(1 + metaChildren.size() + i)));
		}
		return new RootedData<>(data.getFirst(), metaChildEntries, childEntries);
	}

	/**
	 * The data computed for the rows of a {@link RootedList}.
	 *
	 * @param rootData         the data of the root
	 * @param metaChildEntryList the meta rows with their data
	 * @param childEntryList     the child rows with their data
	 * @param <T>              the type of the rows
	 * @param <D>              the type of the data
	 */
	public record RootedData<T, D>(D rootData, List<Map.Entry<T, D>> metaChildEntryList,
			List<Map.Entry<T, D>> childEntryList) {

		/** Returns the meta rows with their data. */
		public Stream<Map.Entry<T, D>> metaChildEntries() {
			return metaChildEntryList.stream();
		}

		/** Returns the child rows with their data. */
		public Stream<Map.Entry<T, D>> childEntries() {
			return childEntryList.stream();
		}
	}
}
