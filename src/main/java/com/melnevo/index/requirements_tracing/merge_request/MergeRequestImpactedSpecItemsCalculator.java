/*
 * Finds which spec items a merge request changes by comparing their code references at the merge
 * base and at the source head, file by file. Spec item IDs from both indexes are walked in sorted
 * order. On each side the references are grouped by path, and every path seen on either side is
 * classified by addDiff.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.index.requirements_tracing.merge_request.SpecItemReferenceDiff.ESpecItemCodeReferenceChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Calculates the specification items whose code references a merge request changes: the references of each spec item
 * at the merge base and at the source branch head are compared per file.
 */
public class MergeRequestImpactedSpecItemsCalculator {

	private final MergeRequestImpactedSpecItemsCalculatorIndexes indexes;

	/** The connector whose merge request is analyzed. */
	private final String repositoryIdentifier;

	public MergeRequestImpactedSpecItemsCalculator(MergeRequestImpactedSpecItemsCalculatorIndexes indexes,
			String repositoryIdentifier) {
		this.indexes = indexes;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Returns the spec item references added, modified or removed between the merge base and the source head. */
	public ImpactedSpecItemsDelta calculateImpactedSpecItems() throws StorageException {
		List<SpecItemReferenceDiff> diffs = new ArrayList<>();
		// With no spec item references in the code base there is nothing to compare, so an empty
		// delta is returned and neither index is read.
		if (!indexes.specItemReferencesPresentInCodeBase()) {
			return new ImpactedSpecItemsDelta(diffs, Collections.emptyList());
		}
		SpecItemCodeReferenceIndex atSource = indexes.getSpecItemCodeReferenceIndexAtSourceHead();
		SpecItemCodeReferenceIndex atMergeBase = indexes.getSpecItemCodeReferenceIndexAtMergeBase();
		Set<String> specItemIds = new TreeSet<>(atSource.getAllKeys());
		specItemIds.addAll(atMergeBase.getAllKeys());
		// The union keeps items referenced on only one side, and dropping the marker key stops it
		// from being turned into an issue ID.
		specItemIds.remove(SpecItemCodeReferenceIndex.NON_EMPTY_MARKER_KEY);
		for (String specItemId : specItemIds) {
			Map<String, List<SpecItemCodeReference>> sourceReferences = byPath(atSource.getSpecItemCodeReferences(specItemId));
			Map<String, List<SpecItemCodeReference>> mergeBaseReferences = byPath(
					atMergeBase.getSpecItemCodeReferences(specItemId));
			Set<String> paths = new TreeSet<>(sourceReferences.keySet());
			paths.addAll(mergeBaseReferences.keySet());
			for (String path : paths) {
				addDiff(diffs, MelnevoIssueId.fromInternalId(specItemId), path, sourceReferences.get(path),
						mergeBaseReferences.get(path));
			}
		}
		return new ImpactedSpecItemsDelta(diffs, Collections.emptyList());
	}

	/** Adds the diff of the references of a spec item in one file, if they changed. */
	private void addDiff(List<SpecItemReferenceDiff> diffs, MelnevoIssueId specItemId, String path,
			@Nullable List<SpecItemCodeReference> atSource, @Nullable List<SpecItemCodeReference> atMergeBase) {
		ESpecItemCodeReferenceChangeType changeType;
		// A path with no merge-base references is ADDED, one with no source references is REMOVED,
		// and one whose sorted lists differ is MODIFIED. Equal lists add no diff. E.g. references
		// to Foo.java only at the source head give ADDED with a null merge-base line number.
		if (atMergeBase == null) {
			changeType = ESpecItemCodeReferenceChangeType.ADDED;
		} else if (atSource == null) {
			changeType = ESpecItemCodeReferenceChangeType.REMOVED;
		} else if (!atSource.equals(atMergeBase)) {
			changeType = ESpecItemCodeReferenceChangeType.MODIFIED;
		} else {
			return;
		}
		// Only the first reference per side after sorting supplies the line number and entity. At
		// least one list is non-null and grouped lists are never empty, so any is not null.
		SpecItemCodeReference source = atSource == null ? null : atSource.getFirst();
		SpecItemCodeReference mergeBase = atMergeBase == null ? null : atMergeBase.getFirst();
		SpecItemCodeReference any = source != null ? source : mergeBase;
		diffs.add(new SpecItemReferenceDiff(path, specItemId, source == null ? null : source.getCommentLineNumber(),
				mergeBase == null ? null : mergeBase.getCommentLineNumber(), indexes.getSourceBranchHead(),
				indexes.getMergeBase(), source == null ? null : source.getReferencedShallowEntity(),
				mergeBase == null ? null : mergeBase.getReferencedShallowEntity(),
				any.getTestImplementationUniformPath(), changeType, null));
	}

	/** Groups the references by file (sorted within each file). */
	private static Map<String, List<SpecItemCodeReference>> byPath(@Nullable List<SpecItemCodeReference> references) {
		// A spec item missing from one index yields an empty map, so all its paths on the other
		// side count as added or removed.
		if (references == null) {
			return Collections.emptyMap();
		}
		// Each file's list is sorted by natural order so that the equality check in addDiff does
		// not depend on the order the index returns.
		return references.stream().collect(Collectors.groupingBy(SpecItemCodeReference::getUniformPath, TreeMap::new,
				Collectors.collectingAndThen(Collectors.toList(), list -> {
					list.sort(null);
					return list;
				})));
	}

	@Override
	public String toString() {
		return "Impacted spec items of " + repositoryIdentifier + " between " + indexes.getMergeBase() + " and "
				+ indexes.getSourceBranchHead();
	}
}
